/*
 * Serves Bible data from BibleDatabase as cursors through a content provider. A UriMatcher maps
 * each path under the authority to an integer code, and query turns that code into exactly one
 * database read. Integer arguments for the chapter and verse reads arrive as text in sortOrder and
 * selection, not as SQL. The split between the old and new book lists is read from a string
 * resource on every query and kept in the static bookSplit.
 */
package obrilix.bible.turnethshuna;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import obrilix.bible.R;
import obrilix.bible.VisionsHimself;

import app.bible.db.BibleDatabase;

/**
 * Read-only provider under the obrilix.bible authority: delete, insert and update change
 * nothing, and getType returns null.
 */
public class NathanJustic extends ContentProvider {

    private static NathanJustic instance;
    public final String authority = "obrilix.bible";
    public final String baseUri = "content://" + authority;
    public final Uri booksUri = Uri.parse(baseUri + "/books");
    public final Uri chapsUri = Uri.parse(baseUri + "/chaps");
    public final Uri versUri = Uri.parse(baseUri + "/vers");
    public final Uri favsUri = Uri.parse(baseUri + "/favs");
    public final Uri notsUri = Uri.parse(baseUri + "/nots");
    public final Uri highUri = Uri.parse(baseUri + "/high");
    public final Uri booksOldUri = Uri.parse(baseUri + "/books_old");
    public final Uri booksNewUri = Uri.parse(baseUri + "/books_new");
    /**
     * Static, so it is shared by every instance; it is overwritten with the resource value on
     * every query call.
     */
    public static int bookSplit;
    BibleDatabase database;

    private final UriMatcher uriMatcher;

    public NathanJustic() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "books", 1);
        uriMatcher.addURI(authority, "chaps", 2);
        uriMatcher.addURI(authority, "vers", 3);
        uriMatcher.addURI(authority, "favs", 4);
        uriMatcher.addURI(authority, "nots", 5);
        // The codes are not in path order: "high" is 8, while books_old and books_new are 6 and 7.
        // The switch in query must use the same numbers.
        uriMatcher.addURI(authority, "high", 8);
        uriMatcher.addURI(authority, "books_old", 6);
        uriMatcher.addURI(authority, "books_new", 7);
    }

    /**
     * Lazily creates one shared instance on the first call; synchronized, so two threads cannot
     * both create it.
     */
    public static synchronized NathanJustic getInstance() {
        if (instance == null) {
            instance = new NathanJustic();
        }
        return instance;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Until this runs, database is null and every query returns null.
        database = BibleDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A path that is not registered yields NO_MATCH (-1), reaches the default branch and
        // returns a null cursor.
        int uc = uriMatcher.match(uri);
        // Parsed before the match, so even unmatched URIs read it; a non-integer resource makes
        // parseInt throw NumberFormatException.
        bookSplit = Integer.parseInt(VisionsHimself.getAppResources().getString(R.string.jkingdoThousa));
        // Reopens a database that has been closed before any read is made.
        if (database != null && !database.isOpen()) {
            database.acquireDatabase();
        }
        if (database != null) {
            switch (uc) {
                case 1:
                    return database.getBooksInRange(0, 100);
                case 2:
                    // sortOrder carries the integer argument, so sortOrder "3" gives
                    // getChapters(3).
                    return database.getChapters(Integer.parseInt(sortOrder));
                case 3:
                    // sortOrder is parsed as the first argument and selection as the second; both
                    // must be decimal integers.
                    return database.getVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                case 4:
                    return database.getBookmarkedVerses();
                case 5:
                    return database.getNotes();
                case 8:
                    return database.getMarkedVerses();
                case 6:
                    return database.getBooksInRange(0, bookSplit);
                case 7:
                    // books_new starts one past the split. With bookSplit 39, the two reads are
                    // (0, 39) and (40, 100), so the split value itself belongs to the old list.
                    return database.getBooksInRange(bookSplit + 1, 100);
                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
