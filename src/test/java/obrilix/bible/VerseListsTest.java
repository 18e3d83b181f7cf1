/*
 * Exercises the favourites, notes and marked verse lists through each row's menu button and the
 * dialog it opens. It checks both what the screens show and what BibleDatabase stores. setUp opens
 * the database directly and waits for VisionsHimself.databaseReady, so a test can seed bookmarks,
 * notes and marks before any screen starts. show builds a screen from an intent and waits until
 * the header and the expected rows exist in the adapter and as laid-out children. row, holder and
 * background need those laid-out children. shown and choose open a row's menu, find an item by id
 * and click it, then idle the main looper so the resulting work runs.
 */
package obrilix.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import adapters.VerseAdapter;
import app.bible.db.BibleDatabase;
import notes.NoteEditor;
import obrilix.bible.vhpfimrquy.ChristChariot;
import obrilix.bible.vhpfimrquy.RejoiceFlowing;

/** The favourites, notes and marked lists, the note editor and the verse actions of their rows. */
@RunWith(RobolectricTestRunner.class)
public class VerseListsTest {
    /**
     * The copy and share checks expect the text to begin with the reference line, then the verse.
     */
    private static final String GEN_1_2 = "Genesis 1:2\nAnd the earth was without form, and void;";
    /**
     * Opened in setUp and used both to seed data and to check what the screens wrote.
     */
    private BibleDatabase db;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
        db = BibleDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.initDatabase();
        // initDatabase completes asynchronously. The test idles until databaseReady is set, then
        // acquireDatabase makes the seed calls run against a ready database.
        Host.idleUntil(() -> VisionsHimself.databaseReady);
        db.acquireDatabase();
    }

    @Test
    public void favouriteFromTheNotesListIsInFavouritesUntilRemoved() {
        // The favourites row later has id 2 for this same noted verse, and isBookmarked("2") is
        // checked at the end.
        db.saveNote(10, 1, 2, "Deep");
        shadowOf(Host.launch()).clickMenuItem(R.id.menu_notes);
        Activity notes = show(Host.nextStarted(), 1).get();
        choose(notes, 1, R.id.fav);
        shadowOf(notes).clickMenuItem(R.id.menu_fav);
        Activity favs = show(Host.nextStarted(), 1).get();
        // Position 1 is the first row after the header, and its item id is the verse id.
        assertEquals(2, list(favs).getItemIdAtPosition(1));
        assertEquals("Remove from favorites", shown(favs, 1, R.id.fav).getTitle().toString());
        choose(favs, 1, R.id.fav);
        // Choosing the item again removes it. The list shrinks to the header alone once it
        // reloads.
        Host.idleUntil(() -> list(favs).getCount() == 1);
        assertFalse(db.isBookmarked("2"));
    }

    @Test
    public void noteAddedToAFavouriteIsListedWithItsDateThenEditedAndDeleted() throws Exception {
        // toggleBookmark("2") favours the verse whose reference the editor shows below as Genesis
        // 1:2.
        db.toggleBookmark("2");
        Activity favs = show(intent(RejoiceFlowing.class), 1).get();
        choose(favs, 1, R.id.note);
        NoteEditor editor = Host.open(Host.nextStarted());
        assertEquals("Genesis 1:2", ((TextView) editor.findViewById(R.id.note_verse)).getText().toString());
        ((EditText) editor.findViewById(R.id.note_input)).setText("Deep");
        editor.findViewById(R.id.note_save).performClick();
        assertTrue(editor.isFinishing());
        assertNull("from favourites the editor just closes", Host.nextStarted());

        shadowOf(favs).clickMenuItem(R.id.menu_notes);
        ActivityController<ChristChariot> notes = show(Host.nextStarted(), 1);
        // The notes row shows the note text in double quotes.
        assertEquals("\"Deep\"", holder(notes.get(), 1).noteText.getText().toString());
        String date = ((TextView) row(notes.get(), 1).findViewById(R.id.nwomenTaberna)).getText().toString();
        // The date is shown in brackets, in the default locale's medium date and short time
        // format. The inside is parsed and must be within two minutes of now, which ties it to the
        // save just made.
        long written = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .parse(date.substring(1, date.length() - 1)).getTime();
        assertTrue(date, date.startsWith("(") && Math.abs(System.currentTimeMillis() - written) < 120_000);

        // Opened from the notes list, the editor hands a result back through a new intent. Opened
        // from favourites, it only closes.
        editor = editFromNotes(notes.get());
        assertEquals("Deep", ((EditText) editor.findViewById(R.id.note_input)).getText().toString());
        ((EditText) editor.findViewById(R.id.note_input)).setText("Still");
        editor.findViewById(R.id.note_save).performClick();
        // The result is 1 for a save and 2 for a delete, each with its own message.
        handBack(notes, 1, "Note saved");
        Host.idleUntil(() -> holder(notes.get(), 1).noteText.getText().toString().equals("\"Still\""));

        editFromNotes(notes.get()).findViewById(R.id.note_delete).performClick();
        handBack(notes, 2, "Note deleted");
        Host.idleUntil(() -> list(notes.get()).getCount() == 1);
        // Deleting removes the stored note, so getNote returns null.
        assertNull(db.getNote(10, 1, 2));
    }

    @Test
    public void verseMarkedWithAColourIsInMarkedUntilUnmarked() {
        db.toggleBookmark("1");
        Activity favs = show(intent(RejoiceFlowing.class), 1).get();
        choose(favs, 1, R.id.mark);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        // For an unmarked verse, Mark opens a bottom sheet of colours. Tapping yellow dismisses
        // the sheet.
        sheet.findViewById(R.id.yellow).performClick();
        assertFalse(sheet.isShowing());
        int yellow = color(R.color.hhvmbrNebat);
        // The row background changes only after the list reloads, so the test idles until it is
        // yellow.
        Host.idleUntil(() -> background(favs, 1) == yellow);

        shadowOf(favs).clickMenuItem(R.id.menu_high);
        Activity marked = show(Host.nextStarted(), 1).get();
        // The marked list holds verse id 1 in the same colour, and its menu offers Unmark.
        assertEquals(1, list(marked).getItemIdAtPosition(1));
        assertEquals(yellow, background(marked, 1));
        assertEquals("Unmark", shown(marked, 1, R.id.mark).getTitle().toString());
        choose(marked, 1, R.id.mark);
        Host.idleUntil(() -> list(marked).getCount() == 1);
        // Unmarking removes the row and leaves no marked verse stored.
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void copyPutsTheVerseOnTheClipboard() {
        db.toggleBookmark("2");
        Activity favs = show(intent(RejoiceFlowing.class), 1).get();
        choose(favs, 1, R.id.copy);
        // The row menu's copy puts the reference line and then the verse on the clipboard, and
        // shows the Copied message.
        assertTrue(clip(favs), clip(favs).startsWith(GEN_1_2));
        assertTrue(shows(favs, "Copied"));
        // The colour sheet's copy takes the verse text alone.
        choose(favs, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.semurPcdbv).performClick();
        assertTrue(clip(favs), clip(favs).startsWith("And the earth was without form"));
    }

    @Test
    public void shareStartsAChooserWithTheShareText() {
        db.saveNote(10, 1, 2, "Deep");
        Activity notes = show(intent(ChristChariot.class), 1).get();
        choose(notes, 1, R.id.share);
        // The row menu's share starts a chooser, checked by assertShared.
        assertShared(Host.nextStarted());
        // The colour sheet's share, from the verse the sheet stored.
        choose(notes, 1, R.id.mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.myieqrKing).performClick();
        assertShared(Host.nextStarted());
    }

    @Test
    public void rowsTakeTheColourOfTheirMarkCode() {
        for (String id : new String[] {"1", "2", "3"}) db.toggleBookmark(id);
        // Mark code 1 and mark code 10 give two different colours, and the unmarked verse id 3 a
        // third. For example, row 2 (code 10) is dcitieTheew and offers Unmark, while row 3 is
        // gcalvesJerem and offers Mark.
        db.toggleMark("1", 1);
        db.toggleMark("2", 10);
        Activity favs = show(intent(RejoiceFlowing.class), 3).get();
        assertEquals(color(R.color.useparaAsideit), background(favs, 1));
        assertEquals(color(R.color.dcitieTheew), background(favs, 2));
        assertEquals(color(R.color.gcalvesJerem), background(favs, 3));
        assertEquals("Unmark", shown(favs, 2, R.id.mark).getTitle().toString());
        assertEquals("Mark", shown(favs, 3, R.id.mark).getTitle().toString());
    }

    @Test
    public void theHeaderTakesListPositionZero() {
        db.toggleBookmark("1");
        db.toggleBookmark("2");
        db.toggleMark("2", 1);
        Activity favs = show(intent(RejoiceFlowing.class), 2).get();
        // Position 2 is the second verse (marked): it is unmarked at once, with no sheet.
        choose(favs, 2, R.id.mark);
        // The latest dialog is still the row menu's AlertDialog, since no bottom sheet opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        // The background returns to the unmarked colour once the list reloads.
        Host.idleUntil(() -> background(favs, 2) == color(R.color.gcalvesJerem));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    @Test
    public void theRowMenuOffersCommentaryAndNoteOnlyWhereTheyExist() {
        db.toggleBookmark("1");
        db.toggleBookmark("2");
        // Only verse id 1 has a note. The test also expects it alone to have a commentary, since
        // item copycom is absent for verse 2.
        db.saveNote(10, 1, 1, "Light");
        Activity favs = show(intent(RejoiceFlowing.class), 2).get();
        // Item 7777, which copies the note, appears only on a row whose verse has a note.
        assertNull(shown(favs, 2, R.id.copycom));
        assertNull(shown(favs, 2, 7777));
        assertEquals("Add a note", shown(favs, 2, R.id.note).getTitle().toString());
        // The note item's title tells adding a note apart from editing one.
        assertEquals("Edit the note", shown(favs, 1, R.id.note).getTitle().toString());
        choose(favs, 1, R.id.copycom);
        assertEquals("God is the maker of all that is: the heavens and the earth come from him.", clip(favs));
        choose(favs, 1, 7777);
        assertEquals("Light", clip(favs));
        // Unfavoured, the noted verse leaves; its row is reused for verse 2, which has no note.
        choose(favs, 1, R.id.fav);
        // Both conditions are waited on, so the check runs only after the reused row has been
        // rebound: two rows left and verse 2's note text empty.
        Host.idleUntil(() -> list(favs).getCount() == 2 && holder(favs, 1).noteText.getText().length() == 0);
        assertNull(shown(favs, 1, 7777));
    }

    @Test
    public void anOpenNoteIsKeptWhenTheListThatOpenedItCloses() {
        db.toggleBookmark("2");
        ActivityController<RejoiceFlowing> favs = show(intent(RejoiceFlowing.class), 1);
        choose(favs.get(), 1, R.id.note);
        NoteEditor editor = Host.open(Host.nextStarted());
        ((EditText) editor.findViewById(R.id.note_input)).setText("Unsaved");
        favs.pause().stop().destroy();
        // Destroying the list while the editor holds unsaved text still stores it. The stored
        // note's string starts with the text followed by a bar.
        assertTrue(String.valueOf(db.getNote(10, 1, 2)).startsWith("Unsaved|"));
    }

    private static void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is checked as literal text, and the wrapped plain-text SEND intent
        // must start with the same reference and verse as the copy.
        assertEquals("Share the verse with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(GEN_1_2));
    }

    /** Opens the notes row's editor, as "Edit the note" in its menu does. */
    private static NoteEditor editFromNotes(Activity notes) {
        // Position 1 is the only notes row in these tests.
        choose(notes, 1, R.id.note);
        return Host.open(Host.nextStarted());
    }

    /** The editor hands back to the notes list, whose message shows 300 ms later. */
    private static void handBack(ActivityController<ChristChariot> notes, int result, String message) {
        Intent back = Host.nextStarted();
        assertEquals(ChristChariot.class.getName(), back.getComponent().getClassName());
        assertEquals(result, back.getIntExtra("lhastiShovel", 0));
        // The time is taken before newIntent. The last scheduled task must fall at least 300 ms
        // later, so the message is posted with a delay rather than shown at once.
        long sent = SystemClock.uptimeMillis();
        notes.newIntent(back);
        assertTrue("the message waits 300 ms",
                shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - sent >= 300);
        // Idling then runs that delayed task until the message appears.
        Host.idleUntil(() -> shows(notes.get(), message));
    }

    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts the screen an intent names and waits for its rows (the header not counted). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> show(Intent intent, int rows) {
        ActivityController<T> screen;
        try {
            // The activity class is loaded from the intent's component name, so one helper serves
            // every list screen.
            screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ListView list = list(screen.setup().get());
        // rows + 1 counts the header. The adapter count and the child count must both match, so
        // every row is laid out for row to read.
        Host.idleUntil(() -> list.getCount() == rows + 1 && list.getChildCount() == rows + 1);
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.bmagnifiHideth);
    }

    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // A list position becomes a child index by subtracting the first visible position, so this
        // works only for rows on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static VerseAdapter.ViewHolder holder(Activity screen, int position) {
        return (VerseAdapter.ViewHolder) row(screen, position).getTag();
    }

    private static int background(Activity screen, int position) {
        // The cast requires the row background to be a ColorDrawable.
        return ((ColorDrawable) row(screen, position).getBackground()).getColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static String clip(Activity screen) {
        // Reads the text of the first item of the primary clip.
        return ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }

    /** Opens the row's menu with its menu button, as the user does; the item it shows, or null. */
    private static MenuItem shown(Activity screen, int position, int itemId) {
        // Clicking the menu button opens an AlertDialog whose list items are the MenuItems. The
        // latest dialog is taken as that menu.
        holder(screen, position).menuButton.performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItemAtPosition(i);
            if (item.getItemId() == itemId) return item;
        }
        return null;
    }

    /** Chooses an item in the row's menu. */
    private static void choose(Activity screen, int position, int itemId) {
        // shown opens a fresh menu each time. The item it found is matched by identity in the same
        // dialog, then clicked with position and id i.
        MenuItem item = shown(screen, position, itemId);
        assertNotNull("menu item " + itemId, item);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i) == item) items.performItemClick(null, i, i);
        }
        // Idling lets the click's work, such as a database change or a started intent, run before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A message on screen with this text (a snackbar). */
    private static boolean shows(Activity screen, String text) {
        // Searches the whole window, since the message is not inside the list.
        return find(screen.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        boolean found = view instanceof TextView && ((TextView) view).getText().toString().equals(text);
        // Depth-first search that stops at the first TextView whose text equals the given text
        // exactly.
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
