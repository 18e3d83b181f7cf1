/*
 * Shows a list of verse rows loaded by a CursorLoader from NathanJustic's notsUri and lets the
 * user act on each verse. onCreate builds the screen: a loading overlay, a header row and an
 * anonymous VerseAdapter whose getView rebinds each row with decoded text, mark colors, commentary
 * and notes. The context menu (onCreateContextMenu, then onContextItemSelected) and a color bottom
 * sheet (saveAndShowSheet, then xwithhoHonored) change bookmarks, marks and notes, or share and
 * copy verse text. After most changes, loader id 112 is restarted, so the list reloads through
 * onCreateLoader and onLoadFinished. The verse chosen for the sheet is handed to the sheet's click
 * handler through SharedPreferences, so saveAndShowSheet must run before xwithhoHonored.
 */
package obrilix.bible.vhpfimrquy;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

import adapters.VerseAdapter;
import obrilix.bible.BaseActivity;
import obrilix.bible.GospelsDaugh;
import obrilix.bible.R;
import obrilix.bible.VisionsHimself;
import obrilix.bible.turnethshuna.JezebelIncreas;
import obrilix.bible.turnethshuna.NathanJustic;
import notes.NoteEditor;

/**
 * The activity is its own LoaderCallbacks for loader id 112, so it creates, receives and resets
 * the cursor behind the list.
 */
public class ChristChariot extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView listView;
    private TextView loadingText;
    private int fontSize;
    private BottomSheetDialog bottomSheet;
    /**
     * Holds the last cursor taken from the adapter; getView and onContextItemSelected both
     * reassign it, and onDestroy closes whatever it holds at that point.
     */
    private Cursor cursor;
    /**
     * List position to scroll to, read from the "Ver" extra; 0 (also the value when the extra is
     * absent) means no scroll. The header row takes position 0, so this position counts the
     * header.
     */
    private int startVerse;
    /**
     * Set to this activity in onCreate; used for LoaderManager lookups and for the isFinishing
     * check before the sheet is shown.
     */
    private AppCompatActivity host;
    /**
     * Background of unmarked rows. onCreateContextMenu compares a row's background against it to
     * choose the mark item title, and xwithhoHonored uses it as the fallback prior color.
     */
    private int defaultColor;
    private VerseAdapter adapter;
    /**
     * Holder of the row most recently bound in getView; onDestroy drops the reference.
     */
    private VerseAdapter.ViewHolder currentHolder;
    /**
     * Set whenever the note editor is opened from this screen, so that onDestroy calls
     * NoteEditor.saveChanges only in that case.
     */
    private boolean notesChanged;
    /**
     * Full-screen overlay with a spinner, laid over the content until the first onLoadFinished
     * hides it.
     */
    private RelativeLayout loadingLayout;
    /**
     * Delayed snackbar posted by onNewIntent; kept so onPause and onDestroy can remove it before
     * it runs.
     */
    private Runnable pendingToast;

    /**
     * Paired by index with viewIds: column i of the cursor is bound to view i by the adapter, so
     * both arrays must keep the same length and order.
     */
    String[] columnNames = new String[] {"texto", "numero", "capitulo", "notas", "date"};
    int[] viewIds = new int[]{R.id.ylovingkRuler, R.id.bthrougFough, R.id.zcarpentMultitu, R.id.wshouteSwallow, R.id.nwomenTaberna};
    /**
     * The android.R.id.content view; it hosts the loading overlay and is the anchor for every
     * snackbar.
     */
    private ViewGroup contentRoot;
    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private final ChariotHandler uiHandler = new ChariotHandler(this);

    /**
     * Handler that overrides no message handling and is used only for postDelayed and
     * removeCallbacks. It keeps the activity through a weak reference, so a pending post does not
     * hold the activity itself.
     */
    private static class ChariotHandler extends Handler {

        private final WeakReference<ChristChariot> chariotRef;

        public ChariotHandler(ChristChariot activity) {

            this.chariotRef = new WeakReference<>(activity);
        }
    }


    /**
     * Ignores id and args and queries the whole notsUri with no projection, selection or sort
     * order. getView and onContextItemSelected read the "mark", "bis" and "libro" columns, so the
     * provider must return them.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = NathanJustic.getInstance().notsUri;
        return new CursorLoader(context, uri, null, null, null, null);
    }

    /**
     * Only delegates to the default behavior; the action bar home button reaches it through
     * onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Acts on the long-pressed verse. Display strings come from the row's ViewHolder, while mark
     * and book number come from the cursor moved to that row. For example, tapping list position 3
     * reads cursor row 2, because position 0 is the header.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int pos = info.position;
        // The cursor is taken fresh from the adapter, because a reload since the row was bound may
        // have swapped it.
        cursor = adapter.getCursor();
        // The list has a header view, so the cursor row is one position earlier.
        cursor.moveToPosition(pos - 1);
        if (cursor.getCount() != 0 && cursor != null) {
            LinearLayout currentLayout = (LinearLayout) info.targetView;
            VerseAdapter.ViewHolder holder = (VerseAdapter.ViewHolder) currentLayout.getTag();
            TextView vers = holder.verseNumberText;
            TextView text = holder.verseText;
            TextView comment = holder.commentText;
            TextView note = holder.noteText;
            TextView capit = holder.chapterText;
            TextView book = holder.bookText;
            // For a CursorAdapter, info.id is the row id of the cursor row, and it serves as the
            // verse id for every db call below.
            String id = String.valueOf(info.id);
            String scripVerse = String.valueOf(vers.getText());
            // getView shows the chapter as "N:", so the colon is removed here before the
            // Integer.parseInt calls in the mark and image cases. For example, "3:" becomes "3".
            String chapt = String.valueOf(capit.getText()).replace(":", "");
            String verseText = String.valueOf(text.getText());
            String libro = String.valueOf(book.getText());
            String commentary = String.valueOf(comment.getText());
            String authorNote = String.valueOf(note.getText());
            // All three share texts are built before the switch, whichever item was picked. Each
            // differs only in the style tag passed to buildShareText.
            String intent_text = utils.buildShareText(context, "FB", libro, chapt, scripVerse, verseText);
            String other = utils.buildShareText(context, "Other", libro, chapt, scripVerse, verseText);
            String wa = utils.buildShareText(context, "WA", libro, chapt, scripVerse, verseText);

            switch (item.getItemId()) {
                case R.id.fav:
                    // toggleBookmark's boolean result chooses which of the two snackbar messages
                    // is shown.
                    if (db.toggleBookmark(id)) {
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.wgentiGreek)), "SHORT", 1);

                    } else {
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.domerfuGwtxd)), "SHORT", 1);
                    }

                    // Reloads the list so the row reflects the new bookmark state.
                    LoaderManager.getInstance(host).restartLoader(112, null, this);


                    return true;
                case R.id.share:
                    // Plain-text share of the "Other" text through the system chooser.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.udraughElimel));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, other);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.hstreeFvsgb)));
                    return true;
                case R.id.whats:
                    // The share is attempted only when the package check passes. If the target
                    // activity cannot be started anyway, the exception is swallowed and the item
                    // still counts as handled.
                    if (utils.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null) {
                                analytics.logEvent(context,"Chapter", "Menu", "Whatsapp");
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, wa);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException ex) {
                            return true;
                        }
                    }
                    return true;
                case R.id.face:
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Facebook");
                    }
                    // The share dialog gets the verse as its quote and a store listing link built
                    // from this package name, which is also passed as the referrer term.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setQuote(intent_text)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + this.getPackageName()))
                            .build();
                    new ShareDialog(this).show(content);
                    return true;

                case R.id.note:
                    // Opens the note editor for this verse id; notesChanged makes onDestroy call
                    // saveChanges later.
                    NoteEditor.Companion.open(context, Integer.parseInt(id), 2);
                    notesChanged = true;
                    return true;
                case R.id.copy:
                    // Copies the share-formatted verse text, not the raw verse. Nothing is copied
                    // or shown if the clipboard service is unavailable.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), other);
                        clipboard.setPrimaryClip(clip);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                    }
                    return true;
                case R.id.copycom:

                    // An empty commentary is never copied; the item is still reported as handled.
                    if (!commentary.equals("")) {
                        ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                        if (clipBoard != null) {
                            ClipData clp = ClipData.newPlainText(getResources().getText(R.string.app_name), commentary);
                            clipBoard.setPrimaryClip(clp);
                            utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                        }
                    }
                    return true;
                // Item 7777 is not in the menu resource. onCreateContextMenu adds it only when the
                // row shows a note, and here it copies that note text.
                case 7777:
                    ClipboardManager clip1 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    if (clip1 != null) {
                        ClipData clip2 = ClipData.newPlainText(getResources().getText(R.string.app_name), authorNote);
                        clip1.setPrimaryClip(clip2);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                    }
                    return true;
                case R.id.mark:


                    // The cast holds because getView always sets the row background with
                    // setBackgroundColor, which produces a ColorDrawable.
                    int bColor = ((ColorDrawable) currentLayout.getBackground()).getColor();
                    String marc = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    int libNo = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    // A mark of "0" means the verse is unmarked, so the color sheet opens with the
                    // current background as the prior color. Any other mark is cleared with code
                    // 0, and the row fades back to the default color over 300 ms.
                    if (marc.equals("0")) {
                        saveAndShowSheet(id, pos, bColor, scripVerse, verseText, libro, Integer.parseInt(chapt), libNo);
                    } else {
                        db.toggleMark(id, 0);
                        utils.animateBackgroundColor(context, currentLayout, bColor, defaultColor, 300, 0);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.mwkasrBinnui)), "SHORT", 3);
                    }
                    // Reload after either branch. For the sheet branch, xwithhoHonored restarts
                    // the loader again once a color is picked.
                    LoaderManager.getInstance(host).restartLoader(112, null, this);

                    return true;
                case R.id.share_as_img:
                    if (analytics != null) {
                        analytics.logEvent(context,"Chapter", "Menu", "Share with img");
                    }
                    // The book number comes from the cursor's "libro" column and is used both for
                    // the chapter count and for the image.
                    int libro_num = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

                    utils.shareAsImage(context, "Verse", db.getChapterCount(libro_num), verseText, libro, scripVerse, Integer.parseInt(chapt), libro_num, utils.getShareImageStyle(context));

                    return true;

            }

        }
        // Reached for ids not handled above, and when the cursor is empty.
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.genera_broug);
        host = this;
        utils.setupWindow(context, getWindow());
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            // The action bar gets a custom view that replaces the title. Its text view,
            // loadingText, shows the screen label.
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.furna_strengt, null);

            loadingText = v.findViewById(R.id.elevitesXasje);
            bar.setCustomView(v);

            bar.setDisplayShowCustomEnabled(true);
        }

        // Resets the shared static counter to 0 each time this activity is created.
        VisionsHimself.counter = 0;

        if (analytics != null) {
            analytics.logScreen(this, "Notes");
        }
        loadingText.setText(getResources().getString(R.string.lexceptSirah));
        // The default comes from a string resource, which must hold an integer or parseInt throws.
        // onResume turns this value into the font scale.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.tinhabPedah)));
        // Stored in a static field so that getView's decodeText calls use the encoding saved in
        // preferences.
        VisionsHimself.textEncoding = prefs.getString("ishillStretch", "DEFAULT");
        // initLoader reuses an existing loader with id 112 if there is one. forceLoad starts the
        // query at once instead of waiting for the loader to start on its own.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
        defaultColor = getResources().getColor(R.color.gcalvesJerem);
        this.contentRoot = findViewById(android.R.id.content);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            startVerse = b.getInt("Ver");
        }
        listView = findViewById(R.id.bmagnifiHideth);

        // Single-choice mode lets the row clicked in onItemClick stay highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The overlay uses the same color as unmarked rows and is added on top of the content, so
        // nothing shows through until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.gcalvesJerem));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        ProgressBar progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);

        progress.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        progress.setIndeterminate(true);
        // The spinner is also the list's empty view, so it shows whenever the adapter has no rows.
        listView.setEmptyView(progress);
        // The params passed to addView replace the fill-parent params set on the spinner above, so
        // the spinner appears at 100 by 100 pixels, centered.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progress, params);
        contentRoot.addView(loadingLayout);

        // The header is a large label added as a non-selectable first row. It shifts every verse
        // down by one position, which the context menu's pos - 1 and the saved sheet position
        // account for.
        TextView txtHeader = new TextView(this);
        txtHeader.setText(this.getResources().getString(R.string.lexceptSirah));
        txtHeader.setTextSize(34);
        txtHeader.setTextColor(this.getResources().getColor(R.color.zisrfArmed));
        txtHeader.setPadding(utils.dpToPx(context, 15f), utils.dpToPx(context, 15f), 0, utils.dpToPx(context, 15f));
        txtHeader.setGravity(Gravity.START);
        // A TextView built in code has no layout params yet, so the else branch supplies list
        // params; without them the header could not size itself inside the ListView.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) txtHeader.getLayoutParams();
        if (lp != null) {
            lp.width = AbsListView.LayoutParams.MATCH_PARENT;
            lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        txtHeader.setLayoutParams(lp);

        listView.addHeaderView(txtHeader, null, false);
        // The adapter starts with no cursor and receives one in onLoadFinished. The
        // content-observer flag lets it react to changes in the cursor it holds.
        adapter = new VerseAdapter(
                this,
                R.layout.melteth_shaken,
                null,
                columnNames,
                viewIds,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 2) {
            // super.getView binds the cursor columns into the holder's views first. This override
            // then reads those texts back and rewrites them, which means it depends on the cursor
            // sitting on this row.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                cursor = getCursor();


                View view = super.getView(position, convertView, parent);
                currentHolder = (VerseAdapter.ViewHolder) view.getTag();
                TextView vers = currentHolder.verseText;
                TextView num = currentHolder.verseNumberText;
                TextView capit = currentHolder.chapterText;
                TextView libro = currentHolder.bookText;
                TextView comments = currentHolder.commentText;
                TextView notes = currentHolder.noteText;
                ImageView menu_button = currentHolder.menuButton;
                ImageView share_button = currentHolder.shareButton;
                // capt and number are read before the colon is appended further down, so parseInt
                // sees digits only; "3" becomes "3:" on screen. Each bind starts again from the
                // cursor value.
                String capt = capit.getText().toString();
                String number = num.getText().toString();
                // The verse text is decoded with the encoding loaded in onCreate before being
                // rendered as HTML.
                final String verseText = utils.decodeText(vers.getText().toString(), VisionsHimself.textEncoding);
                String marc = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String mw = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                final int capNo = Integer.parseInt(capt);
                final int versNo = Integer.parseInt(number);
                final int libNo = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

                // libNo, taken from the cursor, names the book when opening a chapter. libroNo,
                // mapped through db, keys the comment and note lookups.
                final int libroNo = db.getBookNumber(libNo);
                final String nombre = db.getBookName(libNo);
                vers.setText(Html.fromHtml(verseText));
                libro.setText(nombre);

                capit.setText(String.format("%s:", capt));

                // A nonzero mark is turned into a color name and then into a color. The else
                // branch resets every color, because a recycled row may still carry the colors of
                // a marked row.
                if (!marc.equals("0")) {
                    int bColor = utils.getMarkColor(context, utils.getMarkColorName(Integer.parseInt(marc)));

                    view.setBackgroundColor(bColor);
                    // In night mode, the icons and labels on a marked row switch to the alternate
                    // colors.
                    if (prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
                        share_button.setColorFilter(context.getResources().getColor(R.color.ngalileYibdj));
                        menu_button.setColorFilter(context.getResources().getColor(R.color.fboardFaintin));
                        capit.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                        num.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                        libro.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                    }

                } else {
                    view.setBackgroundColor(defaultColor);
                    share_button.setColorFilter(context.getResources().getColor(R.color.nonesbUhmjv));
                    menu_button.setColorFilter(context.getResources().getColor(R.color.zisrfArmed));
                    capit.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                    num.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                    libro.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                }
                // A "bis" value of "1" makes the verse italic; any other value sets it back to
                // normal, which also resets recycled rows.
                int negrita = Typeface.NORMAL;
                if (mw.equals("1")) {
                    negrita = Typeface.ITALIC;
                }
                vers.setTypeface(null, negrita);

                // A string resource equal to "1" turns commentary on. When it is off or there is
                // no comment, the text is also cleared, because onCreateContextMenu hides the
                // copy-commentary item by checking for empty text.
                String note_priv = getResources().getString(R.string.znetherScrib);

                if (note_priv.equals("1")) {
                    String nota = db.getComment(libroNo, capNo, versNo);
                    if (nota != null) {
                        comments.setVisibility(View.VISIBLE);
                        comments.setText(Html.fromHtml(nota));
                    } else {
                        comments.setVisibility(View.GONE);
                        comments.setText("");
                    }
                } else {
                    comments.setVisibility(View.GONE);
                    comments.setText("");
                }
                String note_com = getResources().getString(R.string.apersiDefil);

                if (note_com.equals("1")) {
                    String text_au = db.getNote(libroNo, capNo, versNo);
                    if (text_au != null) {
                        // Notes are stored as "|"-separated parts, and only the first part is
                        // shown, in quotes. For example, "abc|xyz" shows as "abc" in quotes. The
                        // bar is escaped because split takes a regex.
                        String[] coms = text_au.split("\\|");
                        notes.setVisibility(View.VISIBLE);
                        notes.setText(String.format("\"%s\"", coms[0]));
                    } else {
                        notes.setVisibility(View.GONE);
                    }
                } else {
                    notes.setVisibility(View.GONE);
                }

                // Tapping a row opens its chapter at this verse, with "Note" passed as the source
                // label.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utils.openChapter(context, nombre, capNo, libNo, versNo, db.getChapterCount(libNo), 0, "Note");
                    }
                });
                menu_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the same context menu that a long press shows.
                        openContextMenu(v);
                    }
                });
                share_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the values captured during this bind, so the share matches the row
                        // even after it is recycled.
                        String intent_text = utils.buildShareText(context, "FB", nombre, capt, number, verseText);
                        analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(intent_text)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        new ShareDialog(ChristChariot.this).show(content);

                    }
                });

                return view;
            }

        };
        // Registering the list makes long presses produce the AdapterContextMenuInfo that both
        // context-menu methods cast to.
        registerForContextMenu(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                view.setSelected(true);

            }
        });

        // Posted so that setSelection runs after the list has been laid out.
        if (startVerse != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(startVerse);
                }
            });

        }

    }

    /**
     * Tailors the inflated menu to the pressed row: it hides items whose feature or data is
     * missing and retitles the bookmark, mark and note items to match the row's state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.earth_confide, menu);

        MenuItem menuItem_fav = menu.findItem(R.id.fav);
        MenuItem menuItem_mark = menu.findItem(R.id.mark);
        MenuItem menuItem_whats = menu.findItem(R.id.whats);

        MenuItem menuItem_note = menu.findItem(R.id.note);
        MenuItem menuItem_copycom = menu.findItem(R.id.copycom);
        MenuItem menuItem_listen = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout currentLayout = (LinearLayout) info.targetView;
        VerseAdapter.ViewHolder holds = (VerseAdapter.ViewHolder) currentLayout.getTag();
        TextView comment = holds.commentText;
        TextView note = holds.noteText;
        String idm = String.valueOf(info.id);
        String commentary = String.valueOf(comment.getText());
        String noteText = String.valueOf(note.getText());
        // The listen item is always hidden on this screen.
        menuItem_listen.setVisible(false);
        String note_priv = getResources().getString(R.string.znetherScrib);

        if (note_priv.equals("0")) {
            menuItem_copycom.setVisible(false);
        }
        // Copy-commentary is hidden when the comment text is empty or equals the
        // copied-confirmation string.
        if (commentary.equals("") || commentary.contentEquals(context.getResources().getText(R.string.dtouchiSitting))) {
            menuItem_copycom.setVisible(false);
        }
        String note_com = getResources().getString(R.string.apersiDefil);

        // When notes are enabled and the row already shows one, the note item is retitled and item
        // 7777 is added at order 9 to copy that note; onContextItemSelected handles it.
        if (note_com.equals("0")) {
            menuItem_note.setVisible(false);
        } else if (!noteText.equals("")) {
            menuItem_note.setTitle(getResources().getText(R.string.ivestureOffered));
            menu.add(0, 7777, 9, context.getResources().getText(R.string.zreproMetho));
        }
        // Visible only when the package check in utils passes, the same check
        // onContextItemSelected makes.
        menuItem_whats.setVisible(utils.isWhatsAppInstalled(context));

        if (db.isBookmarked(idm)) {
            menuItem_fav.setTitle(getResources().getText(R.string.heunucAston));
        }
        // A row is treated as unmarked exactly when its background equals defaultColor. This
        // decides which title the mark item gets; the action itself follows the cursor's mark
        // value.
        int bColor = ((ColorDrawable) currentLayout.getBackground()).getColor();

        if (bColor == defaultColor) {
            menuItem_mark.setTitle(getResources().getText(R.string.eobtainPeradve));
        } else {
            menuItem_mark.setTitle(getResources().getText(R.string.lcastinComin));

        }


    }


    /**
     * Inflates the options menu and hides the store and video items when their features are off;
     * the notes item is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.knowest_killed, menu);

        MenuItem menu_notes = menu.findItem(R.id.menu_notes);
        MenuItem menu_store = menu.findItem(R.id.menu_store);
        MenuItem menu_video = menu.findItem(R.id.menu_video);
        if (!utils.isFeatureEnabled(context, "str")) {
            menu_store.setVisible(false);
        }
        if (!utils.isFeatureEnabled(context, "vid")) {
            menu_video.setVisible(false);
        }

        menu_notes.setVisible(false);
        return true;
    }


    /**
     * Removes the pending snackbar, detaches the cursor from the adapter, closes the last cursor
     * held in the field, clears the adapter, and saves notes if the editor was opened. Finally it
     * dismisses any open sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHandler != null && pendingToast != null) {
            uiHandler.removeCallbacks(pendingToast);
        }
        if (adapter != null) {
            // swapCursor returns the old cursor without closing it; closing is left to the line
            // below.
            adapter.swapCursor(null);
        }

        if (cursor != null) {
            cursor.close();
        }

        if (listView != null) {
            listView.setAdapter(null); // Clear the adapter from the ListView
        }
        if (currentHolder != null) {
            currentHolder = null;
        }
        if (notesChanged) {
            NoteEditor.Companion.saveChanges();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent. A nonzero "lhastiShovel" extra
     * reloads the list and posts a snackbar 300 ms later: value 1 picks one message, and any other
     * nonzero value, such as 2, picks the other. A value of 0 or a missing extra does nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int req = extras.getInt("lhastiShovel");
            if (req != 0) {
                LoaderManager.getInstance(host).restartLoader(112, null, this);

                final int messageId = (req == 1) ? R.string.shearinEnemi : R.string.cquencheCouncil;
                pendingToast = new Runnable() {
                    @Override
                    public void run() {
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(messageId)), "LONG", 0);

                    }
                };
                // Kept in pendingToast so onPause and onDestroy can cancel it if the screen goes
                // away within the delay.
                uiHandler.postDelayed(pendingToast, 300);


            }

        }

    }

    /**
     * Each case either builds an intent and breaks to the shared startActivity call at the end, or
     * handles the item itself and returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_home:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Home");
                }
                intent = new Intent(this, GospelsDaugh.class);
                break;
            case R.id.menu_feedback:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Feedback");
                }
                // Feedback goes out as an email intent with one recipient and a subject that
                // includes the package name, shown through a chooser.
                intent = new Intent(Intent.ACTION_SEND);
                String[] recipients = {getResources().getString(R.string.rmzecoQuymr)};
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.btcgnqSlept) + ": " + getPackageName());
                intent.setType("message/rfc822");
                intent = Intent.createChooser(intent, getResources().getString(R.string.dmenahePnsy));
                break;
            case R.id.menu_settings:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Settings");
                }
                intent = new Intent(this, JezebelIncreas.class);
                break;
            case R.id.menu_store:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Store");
                }
                utils.openFeature(context, "str");
                return true;
            case R.id.menu_video:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Video");
                }
                utils.openFeature(context, "vid");
                return true;
            case R.id.menu_ads:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Remove ads");
                }
                String billing_id = context.getResources().getString(R.string.qflightThron);
                String google_id = context.getResources().getString(R.string.rjoyanHearken);
                // The purchase screen opens only when both billing strings are non-empty;
                // otherwise the click is consumed and nothing happens.
                if (billing_id.equals("") || google_id.equals("")) {
                    return true;
                }
                intent = new Intent(this, PersonsSamari.class);
                break;
            case R.id.menu_high:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Marked");
                }

                intent = new Intent(this, EitherAbira.class);
                break;
            case R.id.menu_fav:
                if (analytics != null) {
                    analytics.logEvent(context, "Note menu", "Click", "Favorites");
                }

                intent = new Intent(this, RejoiceFlowing.class);
                break;
            // The up button behaves like back and then is also passed to the default handler.
            case android.R.id.home:
                onBackPressed();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Cancels the delayed snackbar and tears down the sheet so neither outlives the visible
     * screen. A sheet closed here loses its pending choice, though the saved preferences stay.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (uiHandler != null && pendingToast != null) {
            uiHandler.removeCallbacks(pendingToast);
        }
        if (bottomSheet != null) {

            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Builds a scale from the setting, a tenth a step: fontSize 2 gives 1.2; 15 gives 2.5.
        utils.applyFontScale(this, this.getResources().getConfiguration(), 1 + fontSize / 10f);
        prefs.edit().putString("ExtraData", "").apply();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Saves the chosen verse's id, list position, prior background, chapter, book number, verse
     * number, text and book name to preferences, then shows the color sheet. xwithhoHonored reads
     * these keys back when a sheet button is pressed.
     */
    public void saveAndShowSheet(final String idver, final int pos, final int bcolor, final String vers, final String text, final String libro, final int cap, final int libNo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", idver);
                editor.putInt("ver_position_color", pos);
                editor.putInt("ver_prior_color", bcolor);
                editor.putInt("ver_capitulo", cap);
                editor.putInt("ver_id_libro", libNo);
                editor.putString("bthrougFoughber", vers);
                editor.putString("ver_text", text);
                editor.putString("ver_nombre_libro", libro);
                editor.apply();


                // Devices at Lollipop or later get one sheet layout, and older devices get the
                // other.
                int layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                        R.layout.covenan_spirit :
                        R.layout.witness_teache;
                View dialogView = getLayoutInflater().inflate(layout, null);

                bottomSheet = new BottomSheetDialog(ChristChariot.this);
                bottomSheet.setContentView(dialogView);
                // The sheet is shown only while the activity is not finishing; otherwise it is
                // built but never shown.
                if (host != null && !host.isFinishing()) {
                    bottomSheet.show();
                }

            }
        });
    }


    /**
     * Hides the loading overlay on every delivery. The adapter takes the cursor only when it is
     * not null and still open, and an empty result shows a long snackbar.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        if (data != null) {
            if (!data.isClosed()) {
                // The old cursor is not closed here; the loader owns the cursors it delivers.
                adapter.swapCursor(data);

                if (data.getCount() == 0) {
                    utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.igardeFortre)), "LONG", 0);

                }
            }
        }
    }


    /**
     * Detaches the cursor and closes the one the adapter returns, so the list never reads a cursor
     * the loader is dropping.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            final Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Handles a press on one of the sheet's buttons, identified by the view id. It first closes
     * the sheet, then works from the verse values saved by saveAndShowSheet.
     */
    public void xwithhoHonored(View view) {

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Defaults apply only if saveAndShowSheet never ran: id "1", position 0 and the default
        // color as the prior background.
        String idm = prefs.getString("ver_id_color", "1");
        String vers = prefs.getString("bthrougFoughber", "1");
        String text = prefs.getString("ver_text", "");
        String nombre = prefs.getString("ver_nombre_libro", "");
        int pos = prefs.getInt("ver_position_color", 0);
        int bColor = prefs.getInt("ver_prior_color", defaultColor);
        int cap = prefs.getInt("ver_capitulo", 0);
        int libNo = prefs.getInt("ver_id_libro", 0);
        // The saved position includes the header row, so it addresses the same list child that was
        // long-pressed, provided that row is still on screen.
        View vista = utils.getViewByPosition(pos, listView);
        String other = utils.buildShareText(context, "Other", nombre, String.valueOf(cap), vers, text);
        int btnId = view.getId();

        // A color button marks the verse; when the mark was stored, fade into the new color and confirm it.
        if (btnId == R.id.gray) {
            // When toggleMark returns true, the row fades from its prior background to the chosen
            // color and a snackbar confirms. When it returns false, the row fades from the chosen
            // color back to the prior one. Every color branch below follows this pattern with its
            // own color name.
            if (db.toggleMark(idm, utils.getMarkCode("useparaAsideit"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "useparaAsideit"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "useparaAsideit"), bColor, 300, 0);

            }
        } else if (btnId == R.id.blue) {
            if (db.toggleMark(idm, utils.getMarkCode("ptookNames"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "ptookNames"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);

            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "ptookNames"), bColor, 300, 0);

            }
        } else if (btnId == R.id.pink) {
            if (db.toggleMark(idm, utils.getMarkCode("yjerusKriwc"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "yjerusKriwc"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "yjerusKriwc"), bColor, 300, 0);

            }
        } else if (btnId == R.id.skyblue) {
            if (db.toggleMark(idm, utils.getMarkCode("astrifBep"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "astrifBep"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "astrifBep"), bColor, 300, 0);

            }
        } else if (btnId == R.id.marineblue) {
            if (db.toggleMark(idm, utils.getMarkCode("lwisehAmazia"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "lwisehAmazia"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "lwisehAmazia"), bColor, 300, 0);
            }
        } else if (btnId == R.id.yellow) {
            if (db.toggleMark(idm, utils.getMarkCode("hhvmbrNebat"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "hhvmbrNebat"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "hhvmbrNebat"), bColor, 300, 0);
            }
        } else if (btnId == R.id.orange) {
            if (db.toggleMark(idm, utils.getMarkCode("pdisguisKifyt"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "pdisguisKifyt"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "pdisguisKifyt"), bColor, 300, 0);
            }
        } else if (btnId == R.id.violet) {
            if (db.toggleMark(idm, utils.getMarkCode("kchrisJoshua"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "kchrisJoshua"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "kchrisJoshua"), bColor, 300, 0);
            }
        } else if (btnId == R.id.green) {
            if (db.toggleMark(idm, utils.getMarkCode("tstonesYours"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "tstonesYours"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "tstonesYours"), bColor, 300, 0);
            }
        } else if (btnId == R.id.brown) {
            if (db.toggleMark(idm, utils.getMarkCode("dcitieTheew"))) {
                utils.animateBackgroundColor(context, vista, bColor, utils.getMarkColor(context, "dcitieTheew"), 300, 0);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);
            } else {
                utils.animateBackgroundColor(context, vista, utils.getMarkColor(context, "dcitieTheew"), bColor, 300, 0);
            }
        } else if (btnId == R.id.bfastiFurther) {
            // Same bookmark toggle as the context menu, with the same two messages.
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            if (db.toggleBookmark(idm)) {
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.wgentiGreek)), "SHORT", 1);

            } else {
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.domerfuGwtxd)), "SHORT", 1);
            }
        } else if (btnId == R.id.cqubhaWait) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            // Opens the note editor for the saved verse id and flags notesChanged for onDestroy.
            NoteEditor.Companion.open(context, Integer.parseInt(idm), 2);
            notesChanged = true;
        } else if (btnId == R.id.semurPcdbv) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the raw verse text, unlike the context menu's copy item, which copies the
                // share-formatted text.
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), text);
                clipboard.setPrimaryClip(clip);
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
            }
        } else if (btnId == R.id.myieqrKing) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.udraughElimel));
            sendIntent.putExtra(Intent.EXTRA_TEXT, other);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.hstreeFvsgb)));
        } else if (btnId == R.id.xnsgctFlying) {
            if (analytics != null) {
                analytics.logEvent(context,"Chapter", "Menu", "Share as img");
            }
            // The chapter count is looked up from the saved book number before the image is built.
            utils.shareAsImage(context, "Verse", db.getChapterCount(libNo), text, nombre, vers, cap, libNo, utils.getShareImageStyle(context));
        }


        view.setSelected(true);
        // Reloads the list after any button, so row colors and states come from the database
        // rather than the animation.
        LoaderManager.getInstance(host).restartLoader(112, null, this);


    }


}
