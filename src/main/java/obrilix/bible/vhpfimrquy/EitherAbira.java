/*
 * Reuses the chapter reader's screen and row actions, but fills it from every row of highUri, with
 * no selection or sort order, and titles it with a fixed string.
 */
package obrilix.bible.vhpfimrquy;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import obrilix.bible.R;
import obrilix.bible.turnethshuna.NathanJustic;

/**
 * The marked verses, in the verse lists' rows with all their actions.
 */
public class EitherAbira extends CommaMerci {

    @Override
    protected String getListTitle() {
        return getString(R.string.marked_title);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, NathanJustic.getInstance().highUri, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_high).setVisible(false);
        // This loader ignores the query, so a search could not narrow the list; search is hidden
        // along with menu_high.
        menu.findItem(R.id.menu_search).setVisible(false);
        return true;
    }
}
