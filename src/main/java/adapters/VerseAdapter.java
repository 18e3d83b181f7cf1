package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import obrilix.bible.R;

/**
 * The verse lists' cursor adapter. Each row keeps its views in a ViewHolder set as its tag.
 */
public class VerseAdapter extends SimpleCursorAdapter {

    /** The last argument, the list's kind, does not change the rows. */
    public VerseAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, int kind) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.verseText = row.findViewById(R.id.ylovingkRuler);
        holder.verseNumberText = row.findViewById(R.id.bthrougFough);
        holder.chapterText = row.findViewById(R.id.zcarpentMultitu);
        holder.bookText = row.findViewById(R.id.book);
        holder.commentText = row.findViewById(R.id.comment);
        holder.subheadingText = row.findViewById(R.id.subheading);
        holder.noteText = row.findViewById(R.id.wshouteSwallow);
        holder.menuButton = row.findViewById(R.id.menu);
        holder.shareButton = row.findViewById(R.id.face);
        row.setTag(holder);
        // A long press on the row opens the list's context menu, as the row's menu button does.
        row.setLongClickable(true);
        return row;
    }

    public static class ViewHolder {
        public TextView verseText, verseNumberText, chapterText, bookText, commentText, noteText, subheadingText;
        public ImageView menuButton, shareButton;
    }
}
