/*
 * Fills the screen entirely from the intent extras or, when v_text is absent, from
 * db.getVerseOfDay plus a chapter count and a background style. It then wires the share and read
 * buttons to pass these values on.
 */
package obrilix.bible.vhpfimrquy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;

/**
 * A verse over a background picture (extra imgBg): the verse of the day, or a random one. Opened
 * without a verse, it shows the next one from the database, which becomes the verse of the day
 * while none is saved.
 */
public class SaintsRememb extends BaseActivity {
    private int chapQuant, verse, chapter, bookId, background;
    private String text, bookName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saints_rememb);
        Bundle extras = getIntent().getExtras();
        // Only v_text decides the source; any other missing extra then reads as null or 0.
        if (extras != null && extras.containsKey("v_text")) {
            chapQuant = extras.getInt("ChapQuant");
            text = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verse = extras.getInt("v_number");
            chapter = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            background = extras.getInt("imgBg");
        } else {
            // numero, libro, capitulo, book name, text
            ArrayList<String> next = db.getVerseOfDay();
            // An empty result finishes the screen before any view is filled.
            if (next.isEmpty()) {
                finish();
                return;
            }
            // For example, "1", "19", "23" and "Psalms" give verse 1, book 19, chapter 23 and the
            // reference Psalms 23:1; parseInt throws on a non-number.
            verse = Integer.parseInt(next.get(0));
            bookId = Integer.parseInt(next.get(1));
            chapter = Integer.parseInt(next.get(2));
            bookName = next.get(3);
            text = next.get(4);
            chapQuant = db.getChapterCount(bookId);
            // getBackground maps this style to one of the bg_verse drawables.
            background = utils.getShareImageStyle(context);
            // The picked verse is saved as the day's verse only while no verse is saved; a saved
            // list is never overwritten here.
            if (utils.getSavedList(context, "dailyVerse").isEmpty()) {
                utils.saveDailyVerse(context, next, chapQuant, background);
            }
        }
        ((ImageView) findViewById(R.id.verse_background)).setImageResource(utils.getBackground(background));
        ((TextView) findViewById(R.id.verse_text)).setText(text);
        ((TextView) findViewById(R.id.verse_reference)).setText(bookName + " " + chapter + ":" + verse);
        findViewById(R.id.verse_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.shareAsImage(context, "Verse", chapQuant, text, bookName, String.valueOf(verse), chapter, bookId, background);
            }
        });
        findViewById(R.id.verse_read).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reader receives the verse as its Ver extra and scrolls to it once its rows
                // have loaded.
                utils.openChapter(context, bookName, chapter, bookId, verse, chapQuant, 0, "Daily");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.edit().putString("ExtraData", "").apply();
    }
}
