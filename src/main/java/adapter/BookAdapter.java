package adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.bible.db.AppSettings;
import obrilix.bible.VisionsHimself;

/**
 * The home grid: one book name per cell, decoded from the cursor's raw "nombre".
 */
public class BookAdapter extends SimpleCursorAdapter {

    /** Declares nothing; the home screen keeps a field of this type that is never set. */
    public interface Listener {
    }

    public BookAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public void setViewText(TextView view, String text) {
        super.setViewText(view, AppSettings.INSTANCE.decodeText(text, VisionsHimself.textEncoding));
    }
}
