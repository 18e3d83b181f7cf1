package obrilix.bible.vhpfimrquy;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import obrilix.bible.R;
import obrilix.bible.turnethshuna.NathanJustic;

/**
 * The chapter reader: the verses of chapter Chap of book Book (libros._id), titled with BookName
 * and the chapter and scrolled to verse Ver, in the verse lists' rows with all their actions. Its
 * search shows only the chapter's verses that match, highlighted.
 */
public class CommaMerci extends RejoiceFlowing {
    /** The verse to scroll to once its rows are in (0: none); a scroll before the load is lost. */
    private int pendingVerse;
    /** The search shown (null: the whole chapter). */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingVerse = getIntent().getIntExtra("Ver", 0);
        retitle();
    }

    protected String getListTitle() {
        return getIntent().getStringExtra("BookName") + " " + getIntent().getIntExtra("Chap", 1);
    }

    /** The title bar and the list's header show this list's title. */
    private void retitle() {
        ((TextView) findViewById(R.id.elevitesXasje)).setText(getListTitle());
        ListView list = findViewById(R.id.bmagnifiHideth);
        ((TextView) list.getAdapter().getView(0, null, list)).setText(getListTitle());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final int book = getIntent().getIntExtra("Book", 1), chapter = getIntent().getIntExtra("Chap", 1);
        final String search = query;
        if (search != null) {
            return new CursorLoader(this) {
                @Override
                public Cursor loadInBackground() {
                    // No match comes back closed: an empty cursor shows the list empty instead.
                    Cursor found = db.searchVerses(book, chapter, search);
                    return found.isClosed() ? new MatrixCursor(found.getColumnNames()) : found;
                }
            };
        }
        return new CursorLoader(this, NathanJustic.getInstance().versUri, null, String.valueOf(chapter), null, String.valueOf(book));
    }

    private void search(String text) {
        query = text;
        LoaderManager.getInstance(this).restartLoader(112, null, this);
    }

    /** A verse tapped in the reader opens its chapter here (singleTop), not in a new reader; a search ends. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        retitle();
        pendingVerse = intent.getIntExtra("Ver", 0);
        invalidateOptionsMenu();
        search(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (pendingVerse != 0 && data != null && !data.isClosed()) {
            ((ListView) findViewById(R.id.bmagnifiHideth)).setSelection(pendingVerse);
            pendingVerse = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_fav).setVisible(true);
        ((SearchView) menu.findItem(R.id.menu_search).setVisible(true).getActionView())
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        search(text);
                        return true;
                    }

                    /** Clearing the search, or closing it, shows the whole chapter again. */
                    @Override
                    public boolean onQueryTextChange(String text) {
                        if (text.isEmpty() && query != null) search(null);
                        return false;
                    }
                });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_fav) {
            startActivity(new Intent(this, RejoiceFlowing.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
