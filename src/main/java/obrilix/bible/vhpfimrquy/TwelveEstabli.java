/*
 * Shows one book's chapters in a grid that a CursorLoader fills from chapsUri. A tap opens the
 * tapped chapter in the reader with verse 0, so the reader does not scroll.
 */
package obrilix.bible.vhpfimrquy;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;
import obrilix.bible.turnethshuna.NathanJustic;

/**
 * The chapters of book Book (libros._id), titled BookName. A tap opens the chapter in the reader.
 */
public class TwelveEstabli extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private SimpleCursorAdapter adapter;
    private int book;
    private String bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getIntent().getIntExtra("Book", 0);
        bookName = getIntent().getStringExtra("BookName");
        setTitle(bookName);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        // AUTO_FIT with a 72 dp column width fits as many columns as the width allows, for example
        // about five on a screen 360 dp wide.
        grid.setColumnWidth(utils.dpToPx(context, 72));
        setContentView(grid);
        // The adapter starts with no cursor and shows the capitulo column in each cell;
        // SimpleCursorAdapter also needs an _id column in any cursor it is given.
        adapter = new SimpleCursorAdapter(this, R.layout.parable_pharaoh, null, new String[]{"capitulo"},
                new int[]{R.id.iithamarAdversa}, 0);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped row and returns that cursor.
                Cursor row = (Cursor) adapter.getItem(position);
                int chapter = row.getInt(row.getColumnIndexOrThrow("capitulo"));
                utils.openChapter(context, bookName, chapter, book, 0, db.getChapterCount(book), 0, "Main");
            }
        });
        LoaderManager.getInstance(this).initLoader(112, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The book id goes in the sort-order argument, which the provider reads as the book for
        // this path.
        return new CursorLoader(this, NathanJustic.getInstance().chapsUri, null, null, null, String.valueOf(book));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here keeps the adapter from reading a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }
}
