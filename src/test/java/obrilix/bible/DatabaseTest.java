/*
 * Most tests work through BibleDatabase.getInstance or the content resolver. The sql and count
 * helpers open their own connections on the file, so their changes bypass BibleDatabase.
 * VisionsHimself.databaseReady is a static flag that the setup test resets by hand to act as a new
 * process. The sample database holds three books, with ids 1, 19 and 43, and four rows in bless;
 * most assertions rest on these numbers.
 */
package obrilix.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.bible.db.AppSettings;
import app.bible.db.BibleDatabase;
import obrilix.bible.vhpfimrquy.ForsakeBeelzeb;

/** The shipped database, its setup at launch, the provider and BibleDatabase's public calls. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static final String FILE = "data/data/obrilix.bible/databases/bible.db";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void firstRunCopiesAndWaitsThenLaterStartsTakeTheFastPathOrTheUpgrade() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued in held instead of being run, so the test decides when each
        // background copy or upgrade runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the copy runs when the test says
        Robolectric.buildActivity(ForsakeBeelzeb.class).setup();
        // One second of main-looper time lets the launcher's 100 ms poll run about ten times; with
        // the copy still held, nothing may be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Host.nextStarted());
        held.get(0).run();
        Host.idleUntil(() -> Host.nextStarted() != null);
        assertTrue(VisionsHimself.databaseReady);
        assertTrue(new File(FILE).isFile());
        // The stored book total, 3, matches the sample database's three books.
        assertEquals(3, AppSettings.INSTANCE.getSharedPrefs(app).getInt("bookTotal", 0));

        VisionsHimself.databaseReady = false; // a new process: the file and the upgrade are there
        // With the file and the upgrade record present, a new BibleDatabase sets the flag inside
        // initDatabase itself and queues no task.
        new BibleDatabase(app).initDatabase();
        assertTrue(VisionsHimself.databaseReady);

        // the file is there but the upgrade is not recorded: bless.sql refills bless in the background
        sql("DELETE FROM bless");
        AppSettings.INSTANCE.getSharedPrefs(app).edit().putBoolean("isUpgraded", false).apply();
        VisionsHimself.databaseReady = false;
        new BibleDatabase(app).initDatabase();
        // Without the upgrade record, the flag stays false until the queued task runs; that task
        // sits at index 1 because the fast path queued nothing.
        assertFalse(VisionsHimself.databaseReady);
        held.get(1).run();
        Host.idleUntil(() -> VisionsHimself.databaseReady);
        assertEquals(4, count("bless"));
    }

    @Test
    public void providerAnswersItsEightUrisAndChangesNothing() {
        BibleDatabase db = ready();
        // One bookmark on verse 12, one mark on verse 16 and one note give favs, high and nots one
        // row each.
        db.toggleBookmark("12");
        db.toggleMark("16", 1);
        db.saveNote(10, 1, 1, "Light");
        assertEquals(List.of(1, 19, 43), ids(query("books", null, null)));
        assertEquals(List.of(1, 19), ids(query("books_old", null, null)));
        assertEquals(List.of(43), ids(query("books_new", null, null)));
        // For chaps, the sort-order argument carries the book: "19" lists Psalms' chapters 1 and
        // 23.
        assertEquals(List.of(1, 23), column(query("chaps", null, "19"), "capitulo"));
        // For vers, the selection is the chapter and the sort order is the book, so chapter 23 of
        // book 19 gives rows 12 to 15.
        Cursor vers = query("vers", "23", "19");
        assertEquals(List.of(12, 13, 14, 15), ids(vers));
        vers.moveToFirst();
        assertEquals("The LORD is my shepherd; I shall not want.", text(vers, "texto"));
        assertEquals(List.of(12), ids(query("favs", null, null)));
        assertEquals(List.of(16), ids(query("high", null, null)));
        Cursor nots = query("nots", null, null);
        assertEquals(List.of(1), ids(nots));
        nots.moveToFirst();
        assertEquals("Light", text(nots, "notas"));
        assertNull(query("other", null, null));

        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("bis", 1);
        // Writes through the provider are refused: insert gives null, update and delete report
        // zero rows, and favs is left as it was.
        assertNull(resolver.insert(uri("favs"), values));
        assertEquals(0, resolver.update(uri("favs"), values, null, null));
        assertEquals(0, resolver.delete(uri("favs"), null, null));
        assertEquals(List.of(12), ids(query("favs", null, null)));
    }

    @Test
    public void booksSplitAfterTheLastOldTestamentId() {
        ready();
        // Ids 39 and 40 pin the boundary: 39 still lists as old and 40 as new.
        sql("INSERT INTO libros VALUES (39, 'Malachi', 460), (40, 'Matthew', 470)");
        assertEquals(List.of(1, 19, 39), ids(query("books_old", null, null)));
        assertEquals(List.of(40, 43), ids(query("books_new", null, null)));
    }

    @Test
    public void bookNamesNumbersAndCountsAreReadThenCached() {
        BibleDatabase db = ready();
        assertEquals("Psalms", db.getBookName(19));
        assertEquals(230, db.getBookNumber(19));
        assertEquals(19, db.getBookId(230));
        assertEquals("John", db.getBookNameByNumber(500));
        assertEquals(2, db.getChapterCount(19));
        assertEquals(3, db.getBookCount());
        assertNull(db.getBookName(2));
        // The rows are changed behind BibleDatabase's back and a Psalms chapter 150 is added, yet
        // every answer below stays as first read, which shows the answers are cached.
        sql("UPDATE libros SET nombre = 'X', book_number = 999 WHERE _id IN (19, 43)");
        sql("INSERT INTO versiculos (_id, numero, capitulo, libro, texto) VALUES (99, 1, 150, 19, 'x')");
        assertEquals("Psalms", db.getBookName(19));
        assertEquals(230, db.getBookNumber(19));
        assertEquals(19, db.getBookId(230));
        assertEquals("John", db.getBookNameByNumber(500));
        assertEquals(2, db.getChapterCount(19));

        SQLiteDatabase own = SQLiteDatabase.openDatabase(FILE, null, SQLiteDatabase.OPEN_READWRITE);
        assertTrue(db.tableExists(own, "bless"));
        assertFalse(db.tableExists(own, "nothing"));
        own.close();
        // ready() already acquired the handle once, so after one more acquire and one release the
        // count is back at 1 and the handle stays open; the second release brings it to 0 and
        // closes it.
        db.acquireDatabase();
        db.releaseDatabase();
        assertTrue(db.isOpen());
        db.releaseDatabase();
        assertFalse(db.isOpen());
    }

    @Test
    public void versesSearchSubheadingsAndComments() {
        BibleDatabase db = ready();
        Cursor verses = db.getVerses(1, 1);
        assertEquals(List.of(1, 2, 3, 4, 5), ids(verses));
        verses.moveToFirst();
        assertEquals("In the beginning God created the heaven and the earth.", text(verses, "texto"));
        // The search ignores case: "LIGHT" finds verses 3, 4 and 5.
        Cursor found = db.searchVerses(1, 1, "LIGHT");
        assertEquals(List.of(3, 4, 5), ids(found));
        found.moveToFirst();
        String hit = text(found, "texto");
        assertTrue(hit, hit.contains("<span style='background-color: #"));
        assertEquals("And God said, Let there be light: and there was light.",
                hit.replaceAll("<span[^>]*><font[^>]*>(light)</font></span>", "$1"));
        // A search with no match returns a closed cursor rather than an empty one.
        assertTrue(db.searchVerses(1, 1, "zebra").isClosed());
        assertEquals("The creation", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));
        assertTrue(db.getComment(10, 1, 1).startsWith("God is the maker"));
        assertNull(db.getComment(10, 1, 2));
        assertTrue(text(db.getVerse(14), "texto").startsWith("He restoreth my soul"));
        // Psalms has book number 230, and its chapter 23 verses 1 to 4 are ids 12 to 15, so verse
        // 4 resolves to 15.
        assertEquals(15, db.getVerseByReference(230, 23, 4).getInt(0));
    }

    @Test
    public void searchTakesTheQueryAsPlainText() {
        BibleDatabase db = ready();
        // The dot is matched as a character, not as a pattern: only verse 3 contains "light.",
        // although verses 4 and 5 also contain "light".
        Cursor found = db.searchVerses(1, 1, "light.");
        assertEquals(List.of(3), ids(found));
        found.moveToFirst();
        assertTrue(text(found, "texto").endsWith(">light.</font></span>"));
        // An unbalanced parenthesis gives a closed cursor, not an exception.
        assertTrue(db.searchVerses(43, 1, "(life").isClosed());
    }

    @Test
    public void aNoteIsSavedAsOneRowUpdatedListedAndDeleted() {
        BibleDatabase db = ready();
        db.saveNote(230, 23, 1, "Shepherd");
        int id = db.getNoteId(230, 23, 1);
        assertTrue(id > 0);
        db.saveNote(230, 23, 1, "Still waters");
        // Saving again for the same reference updates the row in place: the id stays the same and
        // notas holds one row.
        assertEquals(id, db.getNoteId(230, 23, 1));
        assertEquals(1, count("notas"));
        // getNote joins its fields with "|": index 0 is the text and index 2 is the row id.
        String[] note = db.getNote(230, 23, 1).split("\\|");
        assertEquals("Still waters", note[0]);
        assertEquals(String.valueOf(id), note[2]);
        Cursor notes = db.getNotes();
        // The notes list's _id column gives the verse row id, 12 for Psalms 23:1.
        assertEquals(List.of(12), ids(notes));
        notes.moveToFirst();
        assertEquals("Still waters", text(notes, "notas"));
        String date = text(notes, "date");
        // The list's date is wrapped in parentheses and does not contain getNote's second field as
        // it stands.
        assertTrue(date, date.startsWith("(") && date.endsWith(")") && !date.contains(note[1]));
        db.deleteNote(id);
        assertNull(db.getNote(230, 23, 1));
        assertEquals(0, db.getNoteId(230, 23, 1));
        assertEquals(0, db.getNotes().getCount());
    }

    @Test
    public void bookmarksAndMarksToggle() {
        BibleDatabase db = ready();
        // toggleBookmark returns the new state: true when it adds a bookmark and false when it
        // removes one.
        assertTrue(db.toggleBookmark("12"));
        assertTrue(db.isBookmarked("12"));
        assertEquals(List.of(12), ids(db.getBookmarkedVerses()));
        assertFalse(db.toggleBookmark("12"));
        assertFalse(db.isBookmarked("12"));
        assertEquals(0, db.getBookmarkedVerses().getCount());

        assertTrue(db.toggleMark("16", 1));
        assertTrue(db.isMarked("16"));
        assertTrue(db.toggleMark("17", 5));
        Cursor marked = db.getMarkedVerses();
        assertEquals(List.of(16, 17), ids(marked));
        marked.moveToLast();
        assertEquals(5, marked.getInt(marked.getColumnIndexOrThrow("mark")));
        assertFalse(db.toggleMark("16", 1));
        assertFalse(db.isMarked("16"));
        assertEquals(List.of(17), ids(db.getMarkedVerses()));
        assertFalse(db.toggleMark("17", 5));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void verseOfTheDayTakesTheLeastSentAndEveryRowBeforeARepeat() {
        BibleDatabase db = ready();
        // Every row except id 2 gets sent = 1, so the least-sent row is 2, Psalms 23:1, returned
        // as verse, book id, chapter, name and text.
        sql("UPDATE bless SET sent = 1 WHERE id != 2");
        assertEquals(List.of("1", "19", "23", "Psalms", "The LORD is my shepherd; I shall not want."),
                db.getVerseOfDay());
        // Two rounds of four calls each must cover all four rows, so no verse comes back twice
        // within a round.
        for (int round = 0; round < 2; round++) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 4; i++) {
                List<String> verse = db.getVerseOfDay();
                seen.add(verse.get(3) + " " + verse.get(2) + ":" + verse.get(0));
            }
            assertEquals(Set.of("Genesis 1:1", "Psalms 23:1", "John 1:1", "John 3:3"), seen);
        }
    }

    /** The database set up as at launch, with the handle open as a screen holds it. */
    private BibleDatabase ready() {
        BibleDatabase db = BibleDatabase.getInstance(app);
        db.initDatabase();
        // On a first run the copy finishes in the background, and this wait covers it.
        Host.idleUntil(() -> VisionsHimself.databaseReady);
        db.acquireDatabase();
        return db;
    }

    private static Uri uri(String path) {
        return Uri.parse("content://obrilix.bible/" + path);
    }

    private Cursor query(String path, String selection, String sortOrder) {
        return app.getContentResolver().query(uri(path), null, selection, null, sortOrder);
    }

    private static List<Integer> ids(Cursor cursor) {
        return column(cursor, "_id");
    }

    private static List<Integer> column(Cursor cursor, String name) {
        List<Integer> values = new ArrayList<>();
        // Moving to position -1 first rewinds the cursor, so a cursor already moved by moveToFirst
        // is still read from its first row.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            values.add(cursor.getInt(cursor.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    private static String text(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    /** Runs a statement on a connection of its own, as another writer of the file would. */
    private static void sql(String statement) {
        SQLiteDatabase own = SQLiteDatabase.openDatabase(FILE, null, SQLiteDatabase.OPEN_READWRITE);
        own.execSQL(statement);
        own.close();
    }

    private static long count(String table) {
        SQLiteDatabase own = SQLiteDatabase.openDatabase(FILE, null, SQLiteDatabase.OPEN_READONLY);
        long rows = DatabaseUtils.queryNumEntries(own, table);
        own.close();
        return rows;
    }
}
