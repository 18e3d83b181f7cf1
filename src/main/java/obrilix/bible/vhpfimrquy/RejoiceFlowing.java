/*
 * Shows the user's bookmarked verses in a list fed by a CursorLoader on the bookmarks content URI,
 * and lets each verse be shared, copied, unbookmarked, annotated or colour-marked. The anonymous
 * VerseAdapter subclass in onCreate binds each row, formats its chapter, decodes its text, colours
 * it by its mark code and adds commentary, subheading and note lines. Long press or the row's menu
 * button opens a context menu whose handler reads the row's view holder. Colour marking is split
 * in two steps: saveVerseAndShowSheet stores the chosen verse in SharedPreferences and shows a
 * bottom sheet, and xwithhoHonored reads those values back when a sheet button is pressed. Every
 * change to bookmarks or marks restarts loader 112, which re-queries the list.
 */
package obrilix.bible.vhpfimrquy;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import obrilix.bible.BaseActivity;
import obrilix.bible.GospelsDaugh;
import obrilix.bible.R;
import obrilix.bible.VisionsHimself;
import obrilix.bible.turnethshuna.JezebelIncreas;
import obrilix.bible.turnethshuna.NathanJustic;

import adapters.VerseAdapter;
import notes.NoteEditor;

public class RejoiceFlowing extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Parallel to columnIds: the cursor column at index i is bound to the view id at index i, so
     * both arrays must keep the same order and length.
     */
    String[] columnNames = {"texto", "numero", "capitulo"};
    int[] columnIds = {R.id.ylovingkRuler, R.id.bthrougFough, R.id.zcarpentMultitu};
    /**
     * The list has one non-selectable header, so every list position is one higher than its cursor
     * row.
     */
    private ListView listView;
    private VerseAdapter adapter;
    /**
     * Shared by getView, onContextItemSelected and onDestroy; each of them reassigns or closes it,
     * so it points at whatever cursor the adapter held last.
     */
    private Cursor cursor;
    /**
     * fontSize is read in onCreate and turned into a font scale in onResume; defaultColor is the
     * background of unmarked rows and is compared against row colours to tell whether a row is
     * marked.
     */
    private int fontSize, defaultColor;
    /**
     * List position to scroll to, taken from the "Ver" extra; 0 means no scroll.
     */
    private int startVerse;
    /**
     * Set to this activity in onCreate and used for LoaderManager calls and the isFinishing check
     * before showing the sheet.
     */
    private AppCompatActivity host;
    /**
     * Colour-mark sheet; it is dismissed and nulled in onPause, onDestroy and xwithhoHonored so a
     * stale dialog is never reused.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Holder of the row bound most recently by getView.
     */
    private VerseAdapter.ViewHolder currentTag;
    /**
     * Set whenever the note editor is opened, so onDestroy knows to flush note changes.
     */
    private boolean notesChanged;
    /**
     * Full-screen overlay with a spinner, added over the content in onCreate and hidden when the
     * first load finishes.
     */
    private RelativeLayout loadingLayout;
    /**
     * The activity's content frame; it hosts the loading overlay and anchors every snackbar.
     */
    private ViewGroup contentRoot;
    private TextView titleView;

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri bookmarkUri = NathanJustic.getInstance().favsUri;
        return new CursorLoader(context, bookmarkUri, null, null, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info comes from registerForContextMenu on the list, so it carries the list
        // position, the adapter row id and the row view.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Position counts the header row: the first verse has position 1 and cursor row 0.
        int pos = info.position;
        // Taken fresh from the adapter because getView also moves the shared cursor while binding
        // rows.
        cursor = adapter.getCursor();
        // Move the cursor to the selected item
        cursor.moveToPosition(pos - 1);//Minus header offset
        //Check that we have a non-null cursor
        if (cursor.getCount() != 0) {
            if (cursor != null) {
                // Text is read from the row's view holder, so it is what getView displayed:
                // decoded verse text, and a chapter with ":" appended, which is stripped below
                // ("3:" becomes "3").
                LinearLayout row = (LinearLayout) info.targetView;
                VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) row.getTag();
                TextView textVerNumero = tag.verseNumberText;
                TextView textVer = tag.verseText;
                TextView textCom = tag.commentText;
                TextView textNote = tag.noteText;
                TextView textCapitulo = tag.chapterText;
                TextView textLibro = tag.bookText;

                // info.id is the adapter's row id for the verse and is used as the verse key for
                // bookmarks, marks and notes.
                String idverStr = String.valueOf(info.id);
                String numero = String.valueOf(textVerNumero.getText());
                String capitulo = String.valueOf(textCapitulo.getText()).replace(":", "");
                String texto = String.valueOf(textVer.getText());
                String nombreLibro = String.valueOf(textLibro.getText());
                String comment = String.valueOf(textCom.getText());
                String note = String.valueOf(textNote.getText());
                // One share text per target format is built up front, before knowing which action
                // was chosen.
                String textoParaFb = utils.buildShareText(context, "FB", nombreLibro, capitulo, numero, texto);
                String shareText = utils.buildShareText(context, "Other", nombreLibro, capitulo, numero, texto);
                String watsAppText = utils.buildShareText(context, "WA", nombreLibro, capitulo, numero, texto);
                int id = item.getItemId();
                // toggleBookmark's result picks which of the two messages is shown; the loader
                // restart re-queries, so a verse that was just unbookmarked leaves this list.
                if (id == R.id.fav) {
                    if (db.toggleBookmark(idverStr)) {
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.wgentiGreek)), "SHORT", 1);
                    } else
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.domerfuGwtxd)), "SHORT", 1);

                    //Refresh loader
                    LoaderManager.getInstance(host).restartLoader(112, null, this);
                    return true;
                } else if (id == R.id.share) {
                    // Plain-text send through a chooser, carrying the full share text with the
                    // reference.
                    Intent Result = new Intent();
                    Result.setAction(Intent.ACTION_SEND);
                    Result.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.udraughElimel));
                    Result.putExtra(Intent.EXTRA_TEXT, shareText);
                    Result.setType("text/plain");
                    startActivity(Intent.createChooser(Result, getResources().getString(R.string.hstreeFvsgb)));
                    return true;
                } else if (id == R.id.whats) {
                    // Nothing happens if the package check fails; a missing activity is swallowed,
                    // and the item counts as handled either way.
                    if (utils.isWhatsAppInstalled(context)) {
                        try {
                            if (analytics != null)
                                analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, watsAppText);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                            return true;
                        }
                    }
                    return true;
                } else if (id == R.id.face) {
                    if (analytics != null)
                        analytics.logEvent(context, "Chapter", "Menu", "Facebook");

                    // The verse goes in as the quote, and the link points to the app's store
                    // listing, built from the package name.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setQuote(textoParaFb)
                            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                            .build();

                    new ShareDialog(this).show(content);

                    return true;
                } else if (id == R.id.note) {
                    // Opens the note editor for this verse id; the flag makes onDestroy save note
                    // changes afterwards.
                    NoteEditor.Companion.open(context, Integer.parseInt(idverStr), 1);
                    notesChanged = true;
                    return true;
                } else if (id == R.id.copy) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Copies the share text, so the clipboard holds the reference as well as
                        // the verse.
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareText);
                        clipboard.setPrimaryClip(clip);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                    }

                    return true;
                } else if (id == R.id.copycom) {
                    // The comment is copied only when the row shows one; empty text means getView
                    // hid the commentary line.
                    if (!comment.equals("")) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), comment);
                            clipboard.setPrimaryClip(clip);
                            utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                        }
                    }
                    return true;
                } else if (id == 7777) {
                    // Matches the copy-note item that onCreateContextMenu adds only when the row
                    // shows a note; it copies the visible note text, which is the part before the
                    // first "|".
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), note);
                        clipboard.setPrimaryClip(clip);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                    }

                    return true;
                } else if (id == R.id.mark) {
                    //Obter cor de fundo
                    int color = ((ColorDrawable) row.getBackground()).getColor();
                    // A "mark" of "0" means unmarked: the verse is stored and the colour sheet
                    // opens. Any other code clears the mark to 0 and fades the row to defaultColor
                    // over 300 ms.
                    String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    int idLibro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    if (mark.equals("0")) {
                        saveVerseAndShowSheet(idverStr, pos, color, numero, texto, nombreLibro,
                                Integer.parseInt(capitulo), idLibro);
                    } else {
                        //Remove mark
                        db.toggleMark(idverStr, 0);
                        utils.animateBackgroundColor(context, row, color, defaultColor, 300, 0);
                        utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.mwkasrBinnui)), "SHORT", 3);
                    }
                    //Refresh loader
                    LoaderManager.getInstance(host).restartLoader(112, null, this);
                    return true;
                } else if (id == R.id.share_as_img) {
                    if (analytics != null)
                        analytics.logEvent(context, "Chapter", "Menu", "Share with img");

                    // The image share needs the book's chapter count, looked up from the book id
                    // in the "libro" column.
                    int idLibro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                    int chapterCount = db.getChapterCount(idLibro);
                    utils.shareAsImage(context, "Verse", chapterCount, texto, nombreLibro, numero,
                            Integer.parseInt(capitulo), idLibro, utils.getShareImageStyle(context));
                    return true;
                } else {
                    // Ids this screen does not handle go to the superclass.
                    return super.onContextItemSelected(item);
                }
            }
        }


        // Also reached when the adapter cursor has no rows.
        return super.onContextItemSelected(item);
    }

    //Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perisha_eastwar);
        // Resets a shared static counter each time this screen is created.
        VisionsHimself.counter = 0;
        host = this;

        utils.setupWindow(context, getWindow());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            final View customActionBarView = LayoutInflater.from(this).inflate(
                    R.layout.furna_strengt, null);

            // Kept so the title can be set below; it is only assigned when an action bar exists.
            titleView = customActionBarView.findViewById(R.id.elevitesXasje);

            actionBar.setCustomView(customActionBarView);

            actionBar.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null)
            analytics.logScreen(this, "Favorites");

        this.titleView.setText(getResources().getString(R.string.zdiscouWeight));

        // The default size comes from a string resource parsed as an int; it must be read here
        // because onResume turns it into the font scale.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.tinhabPedah)));
        // Stored statically so getView can decode each verse with the chosen encoding.
        VisionsHimself.textEncoding = prefs.getString("ishillStretch", "DEFAULT");

        //Load the data
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        // Read once here; getView paints unmarked rows with it and the context menu compares row
        // colours to it.
        defaultColor = getResources().getColor(R.color.gcalvesJerem);

        this.contentRoot = findViewById(android.R.id.content);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when "Ver" is absent, which disables the scroll below.
            startVerse = extras.getInt("Ver");
        }


        listView = findViewById(R.id.bmagnifiHideth);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The spinner serves both as the list's empty view and as the centred 100×100 px content
        // of an overlay added over the whole content; onLoadFinished hides the overlay.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.gcalvesJerem));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        listView.setEmptyView(progressBar);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT); // Centra en la vista

        loadingLayout.addView(progressBar, params);
        contentRoot.addView(loadingLayout);

        // Large title row shown above the verses.
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.zdiscouWeight));
        headerTextView.setTextSize(34);
        headerTextView.setTextColor(getResources().getColor(R.color.zisrfArmed));
        headerTextView.setPadding(utils.dpToPx(context, 15), utils.dpToPx(context, 15), 0, utils.dpToPx(context, 15));
        headerTextView.setGravity(Gravity.START);
        // Layout params of the list header
        AbsListView.LayoutParams listLayoutParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();

        if (listLayoutParams != null) {
            listLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }else
            listLayoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        headerTextView.setLayoutParams(listLayoutParams);

        // isSelectable false keeps the header out of clicks and context menus, but it still shifts
        // every item position by one.
        listView.addHeaderView(headerTextView, null, false);

        // Starts with no cursor; onLoadFinished swaps the loaded cursor in.
        adapter = new VerseAdapter(this,
                R.layout.cgrpa_strive,
                null,
                columnNames,
                columnIds,
                0, 0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView moves the adapter cursor to this position, so the getString calls
                // below read this row's "mark" and "libro".
                cursor = getCursor();
                View view = super.getView(position, convertView, parent);

                // Obtener el tag del View para evitar el uso de findViewById() en cada llamada
                final VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) view.getTag();
                // The holder is also stored in the activity field.
                currentTag = tag;
                TextView txtVer = currentTag.verseText;
                TextView txtNumero = currentTag.verseNumberText;
                TextView txtCap = currentTag.chapterText;
                TextView txtLibro = currentTag.bookText;
                TextView txtCom = currentTag.commentText;
                TextView txtNote = currentTag.noteText;
                ImageView menu = currentTag.menuButton;
                ImageView face = currentTag.shareButton;

                String capitulo = txtCap.getText().toString();
                String numero = txtNumero.getText().toString();
                // Text is decoded with the encoding preference, then rendered as HTML below.
                String texto = utils.decodeText(txtVer.getText().toString(), VisionsHimself.textEncoding);
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                // These are parsed before the ":" suffix is added to txtCap below.
                // Integer.parseInt("3:") would throw.
                final int nroCap = Integer.parseInt(capitulo);
                final int nroVer = Integer.parseInt(numero);
                // Book name and number come from the database by the "libro" id, not from a bound
                // column.
                final int idLibro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                final int bookNumber = db.getBookNumber(idLibro);
                final String libro = db.getBookName(idLibro);


                txtVer.setText(Html.fromHtml(texto));
                txtLibro.setText(libro);
                // Appends the separator, so "3" shows as "3:"; the context menu strips it again.
                txtCap.setText(String.format("%s:", capitulo));

                int markInt = Integer.parseInt(mark);
                // Marked rows take the colour for their mark code. In night mode their icons and
                // labels are also retinted, because the mark colour changes the contrast.
                if (!mark.equals("0")) {
                    view.setBackgroundColor(utils.getMarkColor(context, utils.getMarkColorName(markInt)));
                    if (prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO) == AppCompatDelegate.MODE_NIGHT_YES) {
                        face.setColorFilter(context.getResources().getColor(R.color.ngalileYibdj));
                        menu.setColorFilter(context.getResources().getColor(R.color.fboardFaintin));
                        txtCap.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                        txtNumero.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                        txtLibro.setTextColor(context.getResources().getColor(R.color.fboardFaintin));
                    }
                } else {
                    // Recycled views may still carry a marked row's colours and tints, so unmarked
                    // rows reset the background, both icons and all three labels.
                    view.setBackgroundColor(defaultColor);
                    face.setColorFilter(context.getResources().getColor(R.color.nonesbUhmjv));
                    menu.setColorFilter(context.getResources().getColor(R.color.zisrfArmed));
                    txtCap.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                    txtNumero.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                    txtLibro.setTextColor(context.getResources().getColor(R.color.ngalileYibdj));
                }

                //Commetary
                String comentario;
                // Commentary is shown only when this resource flag is "1" and the database has
                // text for this book, chapter and verse; hidden rows get empty text, which the
                // context menu reads to hide its copy-comment item.
                if (getResources().getString(R.string.znetherScrib).equals("1")) {
                    comentario = db.getComment(bookNumber, nroCap, nroVer);
                    if (comentario != null) {
                        txtCom.setVisibility(View.VISIBLE);
                        txtCom.setText(Html.fromHtml(comentario));
                    } else {
                        txtCom.setVisibility(View.GONE);
                        txtCom.setText("");
                    }
                } else {
                    txtCom.setVisibility(View.GONE);
                    txtCom.setText("");
                }

                // Hidden when the database has no subheading for the verse.
                String subheading = db.getSubheading(bookNumber, nroCap, nroVer);
                currentTag.subheadingText.setVisibility(subheading != null ? View.VISIBLE : View.GONE);
                currentTag.subheadingText.setText(subheading);

                //Note
                String note;
                // Same pattern for notes: only the part before the first "|" is shown, so
                // "abc|xyz" displays "abc".
                if (getResources().getString(R.string.apersiDefil).equals("1")) {
                    note = db.getNote(bookNumber, nroCap, nroVer);
                    if (note != null) {
                        txtNote.setVisibility(View.VISIBLE);
                        txtNote.setText(note.split("\\|")[0]);
                    } else {
                        txtNote.setVisibility(View.GONE);
                        txtNote.setText("");
                    }
                } else {
                    txtNote.setVisibility(View.GONE);
                    txtNote.setText("");
                }

                // Tapping the row opens its chapter at this verse, with "Fav" as the origin tag.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utils.openChapter(context, libro, nroCap, idLibro, nroVer, db.getChapterCount(idLibro), 0, "Fav");
                    }
                });

                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the same context menu that a long press on the row opens.
                        openContextMenu(v);
                    }
                });

                face.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the share text from the values computed for this row, as the
                        // context menu does.
                        String textoParaFb = utils.buildShareText(context, "FB", libro, capitulo, numero, texto);
                        analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(textoParaFb)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        new ShareDialog(RejoiceFlowing.this).show(content);
                    }
                });

                return view;
            }
        };

        // Long press now raises onCreateContextMenu with menu info for the pressed row.
        registerForContextMenu(listView);

        listView.setAdapter(adapter);

        // Listener para detectar clicks en los items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(host).restartLoader(112, null, RejoiceFlowing.this);
            }
        });

        if (startVerse != 0) {
            // Posted so the selection is set after the list has laid out; the value is a list
            // position, which counts the header.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(startVerse);
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The inflated menu is then adjusted to this row's state.
        getMenuInflater().inflate(R.menu.earth_confide, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem watsapp = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // As in onContextItemSelected, the row's state is read from its view holder.
        LinearLayout row = (LinearLayout) info.targetView;

        VerseAdapter.ViewHolder tag = (VerseAdapter.ViewHolder) row.getTag();
        TextView txtCom = tag.commentText;
        TextView txtNote = tag.noteText;
        String idver = String.valueOf(info.id);
        String comment = String.valueOf(txtCom.getText());
        String notestr = String.valueOf(txtNote.getText());

        // The listen item is hidden on this screen.
        listen.setVisible(false);
        // Copy-comment is hidden when commentary is disabled, when the row shows no comment, or
        // when its text equals the resource string the copy snackbar uses.
        if (getResources().getString(R.string.znetherScrib).equals("0"))
            copycom.setVisible(false);

        if (comment.equals("") || comment.contentEquals(context.getResources().getText(R.string.dtouchiSitting))) {
            copycom.setVisible(false);
        }

        // With notes enabled and a non-empty note that differs from that resource string, the note
        // item is retitled and a copy-note item with id 7777 and order 9 is added;
        // onContextItemSelected handles that id.
        if (getResources().getString(R.string.apersiDefil).equals("0"))
            note.setVisible(false);
        else if (!notestr.equals("") && !notestr.contentEquals(context.getResources().getText(R.string.uimposRtdej))) {
            note.setTitle(getResources().getText(R.string.ivestureOffered));
            menu.add(0, 7777, 9, context.getResources().getText(R.string.zreproMetho));
        }

        //Set visible watsapp on the menu if it is installed
        watsapp.setVisible(utils.isWhatsAppInstalled(context));

        // A bookmarked verse gets the other title for the bookmark item.
        if (db.isBookmarked(idver)) {
            fav.setTitle(getResources().getText(R.string.heunucAston));
        }

        // A row painted defaultColor counts as unmarked; any other colour picks the second title
        // for the mark item.
        int color = ((ColorDrawable) row.getBackground()).getColor();
        mark.setTitle((color == defaultColor ? getResources().getText(R.string.eobtainPeradve) : getResources().getText(R.string.lcastinComin)));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are enabled before inflating.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.knowest_killed, menu);

        MenuItem fav = menu.findItem(R.id.menu_fav);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        // Store and video entries are hidden unless their feature flags are enabled.
        if (!utils.isFeatureEnabled(context, "str")) {
            store.setVisible(false);
        }

        if (!utils.isFeatureEnabled(context, "vid")) {
            video.setVisible(false);
        }

        //Remove fav
        fav.setVisible(false);

        // Returning true shows the menu.
        return true;
    }

    @Override
    public void onDestroy() {
        // Resources are released in this order: detach the cursor from the adapter, close the last
        // cursor held, then drop the list's adapter.
        super.onDestroy();
        if(adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (currentTag != null)
            currentTag = null;

        // Note edits are flushed only if the editor was opened from this screen.
        if (notesChanged)
            NoteEditor.Companion.saveChanges();

        // Both dismissed and cancelled, then nulled so no later call reuses it.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Branches that set i fall through to startActivity at the end; the others return early.
        Intent i;
        int id = item.getItemId();

        if (id == R.id.menu_notes) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Notes");
            i = new Intent(this, ChristChariot.class);
        } else if (id == R.id.menu_high) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Marked");
            i = new Intent(this, EitherAbira.class);
        } else if (id == R.id.menu_feedback) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Feedback");
            // Email feedback through a chooser, addressed from a string resource with the package
            // name in the subject.
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.rmzecoQuymr)});
            Email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.btcgnqSlept) + ": " + getPackageName());
            Email.setType("message/rfc822");
            i = Intent.createChooser(Email, getResources().getString(R.string.dmenahePnsy));
        } else if (id == R.id.menu_settings) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Settings");
            i = new Intent(this, JezebelIncreas.class);
        } else if (id == R.id.menu_store) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Store");

            utils.openFeature(context, "str");

            return true;
        } else if (id == R.id.menu_video) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Video");

            utils.openFeature(context, "vid");

            return true;
        } else if (id == R.id.menu_ads) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Remove ads");
            // If either of these two string resources is empty, the item is handled without
            // opening any screen.
            if (context.getResources().getString(R.string.qflightThron).equals("") || context.getResources().getString(R.string.rjoyanHearken).equals("")) {
                return true;
            } else {
                i = new Intent(this, PersonsSamari.class);
            }
        } else if (id == R.id.menu_home) {
            if (analytics != null)
                analytics.logEvent(context, "Fav menu", "Click", "Home");
            i = new Intent(RejoiceFlowing.this, GospelsDaugh.class);
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, then the superclass handles the item too.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed when the screen leaves the foreground, so the sheet is never left attached to
        // a paused activity.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each step of fontSize adds a tenth, so 2 gives 1.2 and 15 gives 2.5.
        float size = 1 + fontSize / 10f;
        utils.applyFontScale(this, getResources().getConfiguration(), size);
        // Clears the "ExtraData" preference on every resume.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the chosen verse so xwithhoHonored can act on it after a sheet button is pressed;
     * position is the list position including the header, and color is the row's current
     * background, the start colour of the later fade.
     */
    public void saveVerseAndShowSheet(final String verseId, final int position, final int color, final String verseNumber, final String content, final String bookName, final int chapter, final int bookInt) {
        // Posted to the UI thread because it creates and shows a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Guardar los datos en SharedPreferences
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putString("ver_id_color", verseId);
                editor1.putInt("ver_position_color", position);
                editor1.putInt("ver_prior_color", color);
                // The same keys as ChristChariot's: "ver_capitulo" holds the chapter and
                // "bthrougFoughber" the verse number.
                editor1.putInt("ver_capitulo", chapter);
                editor1.putInt("ver_id_libro", bookInt);
                editor1.putString("bthrougFoughber", verseNumber);
                editor1.putString("ver_text", content);
                editor1.putString("ver_nombre_libro", bookName);
                editor1.apply();

                // The sheet layout depends on the SDK level.
                int layout = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.layout.covenan_spirit :
                        R.layout.witness_teache;

                // Inflar el BottomSheet
                View sheetView = getLayoutInflater().inflate(layout, null);

                // A new sheet is created on each call; it replaces any earlier reference.
                bottomSheet = new BottomSheetDialog(RejoiceFlowing.this);
                bottomSheet.setContentView(sheetView);

                // Mostrar el BottomSheet solo si host no es nulo y no ha sido cerrado
                if (host != null && !host.isFinishing()) {
                    // Skipped once the activity is finishing.
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Hides the spinner overlay on every load, empty or not.
        loadingLayout.setVisibility(View.INVISIBLE);
        // A closed cursor is ignored, so the adapter keeps its previous data.
        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);

            // Mostrar mensaje si no hay favoritos
            if (data.getCount() == 0) {
                // Shown on each empty load, including re-queries after the last bookmark is
                // removed.
                utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.xpowersStagger)), "LONG", 0);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Limpieza del CursorAdapter
        if (adapter != null) {
            // The cursor that swapCursor returns is closed here, once the adapter no longer uses
            // it.
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    //For Bottomsheet (Copy, Share etc)

    public void xwithhoHonored(View view) {
        // The sheet is closed before the chosen action runs.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Reads back what saveVerseAndShowSheet stored; the defaults apply only if nothing was
        // saved.
        String idver = prefs.getString("ver_id_color", "1");
        String numero = prefs.getString("bthrougFoughber", "1");
        String texto = prefs.getString("ver_text", "");
        String nombreLibro = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int color = prefs.getInt("ver_prior_color", defaultColor);
        int capitulo = prefs.getInt("ver_capitulo", 0);
        int idLibro = prefs.getInt("ver_id_libro", 0);

        // Stays false unless a colour button marks the verse, so only marking shows the snackbar
        // at the end.
        boolean marked = false;
        // The chapter was stored as an int and is turned back into text for the share format.
        String shareText = utils.buildShareText(context, "Other", nombreLibro, String.valueOf(capitulo), numero, texto);

        // Finds the on-screen row by the stored list position so its colour can be animated.
        View selectedView = utils.getViewByPosition(position, listView);

        // Dispatches on the id of the pressed sheet button.
        switch (view.getId()) {
            case R.id.cqubhaWait:
                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");

                // Opens the note editor for the stored verse and flags a save on destroy.
                NoteEditor.Companion.open(context, Integer.parseInt(idver), 1);
                notesChanged = true;
                break;
            case R.id.myieqrKing:

                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Menu", "Share");

                Intent Result = new Intent();
                Result.setAction(Intent.ACTION_SEND);
                Result.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.udraughElimel));
                Result.putExtra(Intent.EXTRA_TEXT, shareText);
                Result.setType("text/plain");
                startActivity(Intent.createChooser(Result, getResources().getString(R.string.hstreeFvsgb)));
                break;
            case R.id.semurPcdbv:

                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Menu", "Copy");

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Unlike the context menu's copy, this copies only the verse text, without the
                    // reference.
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), texto);
                    clipboard.setPrimaryClip(clip);
                    utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.dtouchiSitting)), "SHORT", 0);
                }

                break;
            case R.id.bfastiFurther:

                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
                // toggleBookmark's result picks the message, as in the context menu.
                if (db.toggleBookmark(idver)) {
                    utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.wgentiGreek)), "SHORT", 1);
                } else {
                    utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.domerfuGwtxd)), "SHORT", 1);
                }
                break;
            case R.id.xnsgctFlying:
                if (analytics != null)
                    analytics.logEvent(context, "Chapter", "Menu", "Share as img");
                // The chapter count is looked up from the stored book id.
                utils.shareAsImage(context, "Verse", db.getChapterCount(idLibro), texto, nombreLibro, numero, capitulo, idLibro, utils.getShareImageStyle(context));
                break;
            case R.id.yellow:
                // Every colour case works the same way: toggleMark gets that colour's code and
                // returns true when the verse is now marked. The row then fades over 300 ms from
                // its prior colour to the mark colour, or back from the mark colour to the prior
                // colour when the mark was removed.
                marked = db.toggleMark(idver, utils.getMarkCode("hhvmbrNebat"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "hhvmbrNebat"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "hhvmbrNebat"), color, 300, 0);
                break;
            case R.id.orange:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("pdisguisKifyt"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "pdisguisKifyt"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "pdisguisKifyt"), color, 300, 0);
                break;
            case R.id.violet:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("kchrisJoshua"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "kchrisJoshua"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "kchrisJoshua"), color, 300, 0);
                break;
            case R.id.blue:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("ptookNames"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "ptookNames"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "ptookNames"), color, 300, 0);
                break;
            case R.id.green:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("tstonesYours"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "tstonesYours"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "tstonesYours"), color, 300, 0);
                break;
            case R.id.pink:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("yjerusKriwc"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "yjerusKriwc"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "yjerusKriwc"), color, 300, 0);
                break;
            case R.id.brown:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("dcitieTheew"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "dcitieTheew"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "dcitieTheew"), color, 300, 0);
                break;
            case R.id.gray:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("useparaAsideit"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "useparaAsideit"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "useparaAsideit"), color, 300, 0);
                break;
            case R.id.skyblue:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("astrifBep"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "astrifBep"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "astrifBep"), color, 300, 0);
                break;
            case R.id.marineblue:
                // Same toggle and fade as above, with this button's colour name.
                marked = db.toggleMark(idver, utils.getMarkCode("lwisehAmazia"));
                if (marked)
                    utils.animateBackgroundColor(context, selectedView, color, utils.getMarkColor(context, "lwisehAmazia"), 300, 0);
                else
                    utils.animateBackgroundColor(context, selectedView, utils.getMarkColor(context, "lwisehAmazia"), color, 300, 0);
                break;
        }

        if (marked)
            utils.showSnackbar(context, contentRoot, String.valueOf(getResources().getText(R.string.vseashoCastl)), "SHORT", 3);


        // Marks the pressed sheet button selected.
        view.setSelected(true);

        //Recargar loader favoritos
        LoaderManager.getInstance(host).restartLoader(112, null, this);
    }


}
