/*
 * Serves one SQLite file of books, verses, notes, comments, subheadings and a rotating
 * verse-of-the-day table through a lazily created singleton. At start, initDatabase either marks
 * the data ready at once or runs DatabaseSetupTask, which copies the file from the app assets on
 * first run or else applies the bless.sql upgrade, then sets VisionsHimself.databaseReady. Every
 * query goes through one shared database handle that acquireDatabase and releaseDatabase open and
 * close by reference count; the book lookups open it themselves when it is closed, while the other
 * queries expect it open already. Book lookups are cached in SharedPreferences under per-book
 * keys, and stored text is passed through settings.decodeText with the encoding held in
 * VisionsHimself.textEncoding.
 */
package app.bible.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import obrilix.bible.R;
import obrilix.bible.VisionsHimself;

/**
 * Extends SQLiteOpenHelper only for its name, version and close; the file is copied and opened by
 * path rather than through the helper's create and upgrade callbacks.
 */
public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * The single shared object, created on the first getInstance call.
     */
    private static BibleDatabase instance;
    private Context context;
    /**
     * Handle shared by every query method; acquireDatabase replaces it and releaseDatabase closes
     * it, so it can be null or closed between those calls.
     */
    private SQLiteDatabase database;
    private SharedPreferences prefs;
    private final AppSettings settings = AppSettings.INSTANCE;
    private final Analytics logger = Analytics.INSTANCE;
    /**
     * Copy of the isUpgraded preference; applyUpgrade and getVerseOfDay read it again before using
     * it, since the background task can change the preference.
     */
    private boolean upgraded;
    /**
     * Counts acquireDatabase calls that have not yet been matched by releaseDatabase.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * The name and version 1 given to the helper match the version that databaseExists writes into
     * the file.
     */
    public BibleDatabase(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = settings.getSharedPrefs(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // Read once here; every later decodeText call in this class passes this value, so a change
        // to the ishillStretch preference takes effect only for a newly built object.
        VisionsHimself.textEncoding = prefs.getString("ishillStretch", "DEFAULT");
        File dbFile = context.getDatabasePath("bible.db");
        if (dbFile != null) {
            dbFile.toString();
        }
    }

    /**
     * Returns true only if the file is present and SQLite can open it read-write; a file that
     * exists but fails to open is logged and reported as absent, which makes the setup task copy
     * the asset over it.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;
        try {
            File file = new File("data/data/obrilix.bible/databases/bible.db");
            if (file.exists() && !file.isDirectory()) {
                checkDB = SQLiteDatabase.openDatabase("data/data/obrilix.bible/databases/bible.db",
                        null, SQLiteDatabase.OPEN_READWRITE);
                checkDB.setLocale(Locale.getDefault());
                checkDB.setLockingEnabled(true);
                // Writes user_version 1 into the file, the same version the helper constructor
                // declares.
                checkDB.setVersion(1);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        // checkDB stays null when openDatabase threw, so the result follows whether the open
        // succeeded.
        return checkDB != null;
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-char chunks and returns it as one string; the
     * stream is closed in the finally block even when a read fails.
     */
    private static String readStream(InputStream in) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return writer.toString();
    }

    /**
     * Synchronized, so two threads cannot build two objects; the context from the first call is
     * kept and the argument of any later call is ignored.
     */
    public static synchronized BibleDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabase(context);
        }
        return instance;
    }

    /**
     * Copies the bundled database asset byte for byte to the path that databaseExists and
     * acquireDatabase open.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream input = context.getAssets().open("bible.db");
            // Creates the databases directory on a first install, where it may not exist yet, so
            // the FileOutputStream can be opened.
            new File("data/data/obrilix.bible/databases").mkdirs();
            OutputStream output = new FileOutputStream("data/data/obrilix.bible/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            // Rethrown as an unchecked Error, so a failed copy ends the background task instead of
            // going on with a missing or partial file.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Runs only while the isUpgraded preference is false: creates the bless table and fills it
     * from the bless.sql asset inside one transaction, holding the shared handle between an
     * acquire and a release.
     */
    private void applyUpgrade() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                acquireDatabase();
                database.beginTransactionNonExclusive();
                // The column order id, book, chapter, verse, sent matters: getVerseOfDay reads
                // these columns by index 0 to 4.
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                // The asset is executed one line at a time, so each line of bless.sql must hold
                // exactly one complete SQL statement.
                String sql = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner s = new Scanner(sql);
                while (s.hasNextLine()) {
                    String line = s.nextLine();
                    database.execSQL(line);
                }
                s.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Expects the handle to be open already and returns 0 when it is null; counts the distinct _id
     * values in libros.
     */
    public int getBookCount() {
        int count = 0;
        Cursor cursor = null;
        if (database != null) {
            cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Builds a detached cursor that joins each note with its verse: the verse columns come first,
     * then the note text under notas and the formatted date under date.
     */
    public Cursor getNotes() {
        MatrixCursor combinedCursor = new MatrixCursor(new String[]{
                "_id", "numero", "capitulo", "libro",
                "texto", "bis", "mark", "notas",
                "date"});

        String[] columns = {"_id", "book_number", "chapter",
                "verse", "text", "date"};

        // Ordered by _id, so notes come out in the order they were inserted.
        Cursor notesCursor = database.query("notas", columns, null, null, null, null, "_id");

        Cursor verseCursor = null;

        if (notesCursor != null) {
            notesCursor.moveToFirst();
            while (!notesCursor.isAfterLast()) {
                int bookNumber = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("book_number"));
                int chapter = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("chapter"));
                int verse = notesCursor.getInt(notesCursor.getColumnIndexOrThrow("verse"));
                // The note stores a book_number; getVerseByReference turns it into the libros _id
                // that versiculos.libro uses.
                verseCursor = getVerseByReference(bookNumber, chapter, verse);
                // getVerseByReference leaves the cursor on its first row; each note must point at
                // an existing verse, because with no row these reads throw.
                int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int number = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapterNum = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int bookNum = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bookmark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int marked = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                verseCursor.close();
                // The stored date goes through settings.formatDate and is wrapped in parentheses,
                // so a formatted value D is shown as (D).
                String date = settings.formatDate(notesCursor.getString(notesCursor.getColumnIndexOrThrow("date")));
                String dateText = "(" + date + ")";
                combinedCursor.addRow(new Object[]{id, number, chapterNum, bookNum, text, bookmark, marked,
                        notesCursor.getString(notesCursor.getColumnIndexOrThrow("text")), dateText});
                notesCursor.moveToNext();
            }
            notesCursor.close();
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return combinedCursor;
    }

    /**
     * Fast path when the file opens and the upgrade flag is set: readiness is flagged at once on
     * the calling thread; otherwise the setup task copies or upgrades the file first and sets the
     * same flags when it finishes.
     */
    public void initDatabase() {
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("minstrucSafet", true).apply();
            VisionsHimself.databaseReady = true;
        } else {
            new DatabaseSetupTask(this).execute();
        }
    }

    /**
     * Returns the _id of the note on that verse, or 0 when there is none; saveNote treats 0 as the
     * signal to insert.
     */
    public int getNoteId(int bookNumber, int chapter, int verseNumber) {
        int noteId = 0;
        String query = "SELECT _id FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter +
                " AND verse = " + verseNumber;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteId = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return noteId;
    }

    /**
     * Returns the name of the libros row with this _id, decoded, or null when no row matches or
     * the database cannot be opened.
     */
    public String getBookName(int bookId) {
        // A null from the cache means no entry; names not found in the table are not cached, so
        // they are queried again on every call.
        String bookName = prefs.getString("ddisciHerdsm_" + bookId, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE _id = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = settings.decodeText(cursor.getString(0), VisionsHimself.textEncoding);
                    prefs.edit().putString("ddisciHerdsm_" + bookId, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Maps a libros _id to its book_number, caching the result under the gtwinedVmghs_ key.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = prefs.getInt("gtwinedVmghs_" + bookId, 0);
        // 0 doubles as the cache miss marker, so a stored book_number of 0 is queried again on
        // every call.
        if (bookNumber == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT book_number FROM libros WHERE _id = " + bookId;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("gtwinedVmghs_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Returns a detached copy of one chapter's verses with decoded texto, so the caller can use it
     * after the source cursor is closed; the rows keep the order the query returns.
     */
    public Cursor getVerses(int bookNumber, int chapter) {
        prefs = settings.getSharedPrefs(context);
        MatrixCursor verseCursor = new MatrixCursor(new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis",
                "mark"});
        String[] columns = {"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"};
        // Despite its name, bookNumber is matched against libro, which holds a libros _id, as
        // getVerseByReference shows.
        String query = "libro = " + bookNumber + " AND capitulo = " + chapter;
        Cursor cursor = database.query("versiculos", columns, query, null, null, null, null);
        if (cursor != null) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // Decoding happens here, so getVerses and searchVerses work on decoded text while
                // getMarkedVerses and getBookmarkedVerses return texto as stored.
                String text = settings.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), VisionsHimself.textEncoding);
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNum = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookNum = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bookmark = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int marked = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                verseCursor.addRow(new Object[]{id, number, chapterNum, bookNum, text, bookmark, marked});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return verseCursor;
    }

    /**
     * The query is matched as plain text with (?i), so case is ignored and characters such as . or
     * ( match only themselves.
     */
    public Cursor searchVerses(int bookNumber, int chapter, String query) {
        // Colors as RGB hex without the alpha channel
        String fontColor = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_text) & 0xffffff);
        // The mask keeps only the RGB bits, so a color of 0xFFFFEB3B becomes the hex string
        // ffeb3b.
        String highlightColor = Integer.toHexString(0xffffff & ContextCompat.getColor(context, R.color.search_highlight_background));
        MatrixCursor searchCursor = new MatrixCursor(new String[]{"_id", "numero",
                "capitulo", "libro", "texto", "bis",
                "mark"});
        // Searches only the one chapter that getVerses returns, on decoded text.
        Cursor cursor = getVerses(bookNumber, chapter);
        int count = 0;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // $0 puts the matched text back inside the span, so the verse keeps its own case:
                // searching lord in The LORD is gives The <span...><font...>LORD</font></span> is.
                String highlighted = verse.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + highlightColor + "'><font color='#" + fontColor + "'>$0</font></span>");
                int verseId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapterNum = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int bookNum = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bookmark = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int marked = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

                // A verse counts as a hit only if the replacement changed it; an empty query
                // matches at every position, so every verse would count.
                if (!highlighted.equals(verse)) {
                    searchCursor.addRow(new Object[]{verseId, number, chapterNum, bookNum, highlighted, bookmark, marked});
                    count++;
                }
            }
            // When nothing matched, the cursor is closed before it is returned, so callers get a
            // closed, empty cursor.
            if (count == 0) {
                searchCursor.close();
            }
        }
        return searchCursor;
    }

    /**
     * Returns the decoded comment whose range starts at this verse, or null when there is none;
     * only the chapter_number_from and verse_number_from columns are compared.
     */
    public String getComment(int bookNumber, int chapter, int verseNumber) {
        String comment = null;

        // The comentarios table is optional in the file; without it the method returns null and
        // runs no query.
        if (tableExists(database, "comentarios")) {
            String query = "SELECT text FROM comentarios WHERE book_number = " + bookNumber +
                    " AND chapter_number_from = " + chapter +
                    " AND verse_number_from = " + verseNumber;

            Cursor commentCursor = database.rawQuery(query, null);
            if (commentCursor != null && commentCursor.moveToFirst()) {
                comment = settings.decodeText(commentCursor.getString(0), VisionsHimself.textEncoding);
            }
            if (commentCursor != null) {
                commentCursor.close();
            }
        }
        return comment;
    }

    /**
     * Closes the handle opened by path as well as anything the helper opened, whatever openCount
     * holds.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Flips the verse's mark and returns the new state; a verse that is already marked is cleared
     * to 0 whatever colorCode is passed, so changing a color needs two calls.
     */
    public boolean toggleMark(String verseId, int colorCode) {
        boolean isMarked;
        ContentValues markValues = new ContentValues();

        // The current state is read first in a separate query, and the update below goes to the
        // same _id.
        if (!isMarked(verseId)) {
            markValues.put("mark", colorCode);
            isMarked = true;
        } else {
            markValues.put("mark", "0");
            isMarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", markValues, "_id = ?",
                    new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return isMarked;
    }

    /**
     * Returns a live cursor on every verse whose mark is not 0, already on its first row; the
     * caller must close it.
     */
    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"};
        String selection = "mark != 0";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a live cursor on libros rows with _id in the range, on its first row, or null when
     * the database cannot be opened.
     */
    public Cursor getBooksInRange(int minBookId, int maxBookId) {
        Cursor bookCursor = null;
        String[] columns = {"_id", "nombre"};

        if (database == null || !database.isOpen()) {
            acquireDatabase();
        }
        if (database != null && database.isOpen()) {
            // BETWEEN includes both ends, so 1 and 39 select ids 1 through 39.
            String selection = "_id BETWEEN " + minBookId + " AND " + maxBookId;
            bookCursor = database.query("libros", columns, selection, null, null, null, null);
            if (bookCursor != null) {
                bookCursor.moveToFirst();
            }
        }
        return bookCursor;
    }

    /**
     * Returns one row per chapter of the book, on its first row; the caller must close it.
     */
    public Cursor getChapters(int bookNumber) {
        Cursor chapterCursor = null;
        String[] columns = {"_id", "capitulo"};

        String selection = "libro = " + bookNumber;
        // Grouping by capitulo collapses the verses of a chapter into one row, so _id is taken
        // from one of that chapter's verse rows.
        chapterCursor = database.query("versiculos", columns, selection, null, "capitulo", null, null, null);
        if (chapterCursor != null) {
            chapterCursor.moveToFirst();
        }
        return chapterCursor;
    }

    /**
     * True only when the bis value of that verse reads as the string 1; a verse id with no row
     * gives false.
     */
    public boolean isBookmarked(String verseId) {
        boolean bookmarked = false;
        Cursor markedCursor = null;
        String[] columns = {"bis"};
        String[] selectionArgs = {verseId};

        markedCursor = database.query("versiculos", columns, "_id = ?",
                selectionArgs, null, null, null);
        if (markedCursor != null) {
            // getString on the integer 1 returns 1, so the text comparison also covers bis stored
            // as a number.
            if (markedCursor.moveToFirst() && markedCursor.getString(0).equals("1")) {
                bookmarked = true;
            }
        }
        if (markedCursor != null) {
            markedCursor.close();
        }
        return bookmarked;
    }

    /**
     * Returns the decoded subheading placed before this verse, or null when there is none.
     */
    public String getSubheading(int bookNumber, int chapter, int verseNumber) {
        String subheading = null;
        Cursor cursor = null;
        // Creates cabezales when the file lacks it, so the query below returns no row instead of
        // failing on a missing table.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String query = "SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verseNumber;
        cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = settings.decodeText(cursor.getString(0), VisionsHimself.textEncoding);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subheading;
    }

    /**
     * Left empty: the schema arrives with the copied asset file, and the bless and cabezales
     * tables are created elsewhere in this class.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts or replaces the one note for a verse, stamping it with the current local time as
     * yyyy-MM-dd HH:mm:ss.
     */
    public void saveNote(int bookNumber, int chapter, int verse, String noteText) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();
        int noteId = getNoteId(bookNumber, chapter, verse);
        ContentValues noteValues = new ContentValues();
        noteValues.put("book_number", bookNumber);
        noteValues.put("chapter", chapter);
        noteValues.put("verse", verse);
        noteValues.put("text", noteText);
        noteValues.put("date", dateFormat.format(currentDate));

        // No note exists, so a new row is inserted; otherwise the row found by getNoteId is
        // overwritten with all five fields.
        if (noteId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, noteValues);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", noteValues, "_id = " +
                        noteId, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Any stored mark other than 0 counts as marked; a verse id with no row gives false.
     */
    public boolean isMarked(String verseId) {
        String[] columns = {"mark"};
        String[] whereArgs = {verseId};
        boolean isMarked = false;
        Cursor cursor = database.query("versiculos", columns, "_id = ?",
                whereArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.getString(0).equals("0")) {
                isMarked = true;
            }
        }
        if (cursor != null) cursor.close();
        return isMarked;
    }

    /**
     * Inverse of getBookNumber: maps a book_number to the libros _id and caches it under the
     * rtherewiOverflo_ key, again treating 0 as a cache miss.
     */
    public int getBookId(int bookNumber) {
        int bookId = prefs.getInt("rtherewiOverflo_" + bookNumber, 0);
        if (bookId == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT _id FROM libros WHERE book_number = " + bookNumber;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("rtherewiOverflo_" + bookNumber, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }

    /**
     * Flips bis between 1 and 0 in one transaction and returns the new state, reading the current
     * state through isBookmarked first.
     */
    public boolean toggleBookmark(String verseId) {
        ContentValues bookmarkValues = new ContentValues();
        boolean isBookmarked;

        if (!isBookmarked(verseId)) {
            bookmarkValues.put("bis", "1");
            isBookmarked = true;
        } else {
            bookmarkValues.put("bis", "0");
            isBookmarked = false;
        }

        try {
            database.beginTransaction();
            database.update("versiculos", bookmarkValues, "_id = ?",
                    new String[]{verseId});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return isBookmarked;
    }

    /**
     * Counts the distinct chapters whose libro matches the argument and caches the count under the
     * tvckgRaiseth_ key.
     */
    public int getChapterCount(int bookNumber) {
        int chapterCount = prefs.getInt("tvckgRaiseth_" + bookNumber, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookNumber;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    chapterCount = cursor.getInt(0);
                    String key = "tvckgRaiseth_" + bookNumber;
                    prefs.edit().putInt(key, chapterCount).apply();
                }
                if (cursor != null) cursor.close();
            }
        }
        return chapterCount;
    }

    // Opens the database on the first acquire; releaseDatabase closes it after the last release
    public void acquireDatabase() {
        // Only the call that raises the count from 0 to 1 opens the file; the others reuse the
        // open handle.
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/obrilix.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                // Switches the file to write-ahead logging once per open.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Returns the note as text|date|id, or null when the verse has none; note text that itself
     * contains | adds extra fields when a caller splits on it.
     */
    public String getNote(int bookNumber, int chapter, int verse) {
        String noteData = null;
        String query = "SELECT _id,text,date FROM notas WHERE book_number = " + bookNumber + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            noteData = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) cursor.close();
        return noteData;
    }

    /**
     * Looks up one verse by book_number, chapter and verse number and returns a live cursor on its
     * first row; the caller must close it.
     */
    public Cursor getVerseByReference(int bookNumber, int chapter, int verseNumber) {
        // versiculos.libro holds the libros _id, so the book_number is mapped first: if libros
        // gives book_number 10 the _id 1, the query filters libro = 1.
        int bookId = getBookId(bookNumber);
        String[] columns = {"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"};
        String where = "libro = " + bookId + " AND " +
                "capitulo = " + chapter + " AND numero = " + verseNumber;
        Cursor cursor = database.query("versiculos", columns,
                where, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns the verse with this _id on its first row, without the mark column; the caller must
     * close it.
     */
    public Cursor getVerse(int verseId) {
        String[] columns = {"_id", "numero", "capitulo",
                "libro", "texto", "bis"};
        String selection = "_id = " + verseId;
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Deletes the note with this _id in one transaction; an id with no row deletes nothing.
     */
    public void deleteNote(int noteId) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + noteId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * False before the first acquire and after the last release.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Returns a live cursor on every verse with bis = 1, on its first row; the caller must close
     * it.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo",
                "libro", "texto", "bis", "mark"};
        String selection = "bis = 1";
        Cursor cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Looks up the decoded name by book_number instead of _id and caches it under its own key,
     * separate from getBookName's.
     */
    public String getBookNameByNumber(int bookNumber) {
        String bookName = prefs.getString("opastureVopqb_" + bookNumber, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                acquireDatabase();
            }
            if (database != null && database.isOpen()) {
                String query = "SELECT nombre FROM libros WHERE book_number = " + bookNumber;
                Cursor cursor = database.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = settings.decodeText(cursor.getString(0), VisionsHimself.textEncoding);
                    prefs.edit().putString("opastureVopqb_" + bookNumber, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Returns the verse number, libro, chapter, book name and decoded text of the
     * verse-of-the-day, in that order, or an empty list.
     */
    public ArrayList<String> getVerseOfDay() {
        ArrayList<String> verseDetails = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (database != null) {
            // With the flag set but no bless table, or the flag clear with the table present,
            // neither branch runs and the list stays empty.
            if (upgraded && tableExists(database, "bless")) {
                try {
                    // Takes a row with the lowest sent count and breaks ties at random: with
                    // counts 0, 0 and 1, one of the two 0 rows is chosen.
                    String verseOfDayQuery = "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1";
                    Cursor verseOfDayCursor = database.rawQuery(verseOfDayQuery, null);

                    Cursor verseCursor = null;
                    if (verseOfDayCursor != null && verseOfDayCursor.moveToFirst()) {
                        // Columns 1, 2 and 3 are book, chapter and verse, in the order
                        // applyUpgrade creates them.
                        verseCursor = getVerseByReference(verseOfDayCursor.getInt(1),
                                verseOfDayCursor.getInt(2), verseOfDayCursor.getInt(3));
                        if (verseCursor != null && verseCursor.moveToFirst()) {
                            verseDetails.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            verseDetails.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            verseDetails.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // libro is a libros _id here, which is the key getBookName expects.
                            verseDetails.add(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                            verseDetails.add(settings.decodeText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), VisionsHimself.textEncoding));

                            ContentValues updateValues = new ContentValues();
                            // Raises the chosen row's sent count by one, so it is picked again
                            // only after every row with a lower count.
                            updateValues.put("sent", verseOfDayCursor.getInt(4) + 1);

                            try {
                                database.beginTransaction();
                                database.update("bless", updateValues, "id=?",
                                        new String[]{String.valueOf(verseOfDayCursor.getInt(0))});
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (verseCursor != null)
                        verseCursor.close();
                    if (verseOfDayCursor != null)
                        verseOfDayCursor.close();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The counter lives on VisionsHimself and this method only increments it, so the
                // cap of 10 retries is counted across all calls, not per call.
                if (verseDetails.isEmpty() && (++VisionsHimself.verseRetryCount < 10)) {
                    verseDetails = getVerseOfDay();
                }
            } else if (!tableExists(database, "bless")) {
                applyUpgrade();
            }
        }
        return verseDetails;
    }

    /**
     * True when any sqlite_master entry names this table; the name is placed inside quotes in the
     * SQL text.
     */
    public boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }
        return false;
    }

    /**
     * Only the call that brings the count back to 0 closes the handle; each release must match an
     * earlier acquire, or the count and the open state no longer agree.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Does the file copy or upgrade off the main thread, then flags readiness on the main thread
     * when done.
     */
    private class DatabaseSetupTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabase> dbRef;

        DatabaseSetupTask(BibleDatabase db) {
            dbRef = new WeakReference<>(db);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // A missing or unopenable file is replaced from the assets; the copied file counts as
            // upgraded, so applyUpgrade is not run on it.
            if (!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyUpgrade();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prefs.edit().putBoolean("minstrucSafet", true).apply();
            VisionsHimself.databaseReady = true;
            // The book total is computed once and cached; 0 means not yet stored, so it is counted
            // again with its own acquire and release.
            if (prefs.getInt("bookTotal", 0) == 0) {
                acquireDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }

}
