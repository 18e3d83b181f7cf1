/*
 * Drives the reading screens under Robolectric. Each test launches the home activity through Host,
 * then walks from the home grid to a book's chapter grid and on to the verse list, checking
 * titles, row counts and row contents. The static helpers at the end are shared by the tests.
 * reader chains chapterGrid and verses, and each of those idles the main looper until its adapter
 * has rows. verse and cells build adapter views directly, so rows that are off screen can still be
 * read. Host.nextStarted is read as a queue of started intents, so several tests drain it first; a
 * later null then means the gesture started nothing.
 */
package obrilix.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.view.WindowManagerGlobal;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adapters.VerseAdapter;
import app.bible.db.AppSettings;
import app.bible.db.BibleDatabase;
import obrilix.bible.vhpfimrquy.CommaMerci;
import obrilix.bible.vhpfimrquy.TwelveEstabli;

/** Reading: home grid books and tabs, a book's chapters, a chapter's verses, the Remember verse. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Verses 1 and 3 of the chapter the Psalms tests open. PS23_3 also seeds the saved Remember
     * verse, so that test can compare the selected row's text with it.
     */
    static final String PS23_1 = "The LORD is my shepherd; I shall not want.";
    static final String PS23_3 = "He restoreth my soul: he leadeth me in the paths of righteousness for his name's sake.";

    /**
     * Runs before each test, so every test starts from the same install state and does not depend
     * on the order the tests run in.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void bookTapOnHomeShowsItsChapters() {
        GridView grid = Host.launch().findViewById(R.id.dveryBarnaba);
        // On the starting tab, position 1 of the home grid is Psalms. The click needs the laid-out
        // child at that position and the item id, as a real tap would pass them.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // The click only queues an intent. chapterGrid opens it and waits until the grid has
        // cells.
        GridView chapters = chapterGrid(Host.nextStarted());
        // The chapter screen's title is read through the grid's context, which is the activity
        // holding the grid.
        assertEquals("Psalms", ((Activity) chapters.getContext()).getTitle());
        // The grid lists only the chapters this data holds for the book, joined by cells with
        // single spaces.
        assertEquals("1 23", cells(chapters));
    }

    @Test
    public void chapterTapShowsItsVerses() {
        // Position 1 of the Psalms chapter grid is chapter 23, as the cells checked in the test
        // above show.
        ListView list = reader(19, "Psalms", 1);
        assertEquals("Psalms 23", title(list));
        // Position 0 holds the title header, and verse n sits at position n. Five rows are
        // therefore the header plus four verses.
        assertEquals(5, list.getCount());
        assertEquals(PS23_1, verse(list, 1).verseText.getText().toString());
        assertEquals("4", verse(list, 4).verseNumberText.getText().toString());
    }

    @Test
    public void subheadingShowsAboveItsVerseOnly() {
        // Position 0 of the Genesis chapter grid is chapter 1, whose first verse carries a
        // subheading.
        ListView list = reader(1, "Genesis", 0);
        assertEquals(View.VISIBLE, verse(list, 1).subheadingText.getVisibility());
        assertEquals("The creation", verse(list, 1).subheadingText.getText().toString());
        assertEquals(View.GONE, verse(list, 2).subheadingText.getVisibility());
    }

    @Test
    public void searchLeavesTheMatchingVersesHighlightedAndClosingItBringsTheChapterBack() {
        // The search filters this same list in place. Here there are four rows: the header plus
        // three verses.
        ListView list = reader(43, "John", 1);
        assertEquals(4, list.getCount());
        // The search item is reached through the toolbar's ActionMenuView, found by walking the
        // window's view tree from the list's root view.
        MenuItem item = ((ActionMenuView) find(list.getRootView(), ActionMenuView.class)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("god", true);
        // setQuery with submit true runs the search. The filtered rows arrive later, so the test
        // idles until there are 3: the header plus verses 2 and 3.
        Host.idleUntil(() -> list.getCount() == 3);
        assertEquals("2 3", verse(list, 1).verseNumberText.getText() + " " + verse(list, 2).verseNumberText.getText());
        Spanned text = (Spanned) verse(list, 1).verseText.getText();
        // Matches are marked with BackgroundColorSpan. Two marks in one verse show that each
        // occurrence is marked. The first mark covering "God" for the query "god" shows that
        // matching ignores case.
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(2, marks.length);
        assertEquals("God", text.subSequence(text.getSpanStart(marks[0]), text.getSpanEnd(marks[0])).toString());
        ((SearchView) item.getActionView()).setQuery("world", true);
        Host.idleUntil(() -> list.getCount() == 1); // no verse row, only the title
        // Collapsing the search action view brings back the unfiltered chapter, so the count
        // returns to four.
        item.collapseActionView();
        Host.idleUntil(() -> list.getCount() == 4);
    }

    @Test
    public void longPressOnAReaderRowOpensTheRowMenu() {
        ListView list = reader(19, "Psalms", 1);
        View row = list.getChildAt(1);
        while (Host.nextStarted() != null) ;
        // The drain above removes the intent that opened the reader. The null check below can then
        // only see what the long press itself started.
        long t = SystemClock.uptimeMillis();
        // A DOWN, then a second of looper time, then an UP at the same point passes the long-press
        // timeout without moving. The row therefore gets a long press and not a click.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.nextStarted());
        // The long press starts no activity. The row menu is a popup window, taken here as the
        // last window view registered with WindowManagerGlobal.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = (ListView) find(windows.get(windows.size() - 1), ListView.class); // the popup
        // The first entry is compared with the favourites string resource, so the check follows
        // whatever text the resource holds.
        assertEquals(list.getContext().getString(R.string.item_fav), String.valueOf(menu.getItemAtPosition(0)));
    }

    @Test
    public void swipeOnGridChangesTab() {
        GridView grid = Host.launch().findViewById(R.id.dveryBarnaba);
        // A 200-pixel leftward fling moves to the next tab. That tab's grid is reloaded
        // asynchronously, so the test idles until it has its two cells.
        swipe(grid, -200);
        Host.idleUntil(() -> grid.getCount() == 2);
        assertEquals("Genesis Psalms", cells(grid));
    }

    @Test
    public void rememberOpensTheReaderAtTheSavedVerse() throws Exception {
        // ExtraData set to Remember makes the home launch start the reader at once, as the
        // lhastiShovel extra checked below shows.
        AppSettings.INSTANCE.getSharedPrefs(RuntimeEnvironment.getApplication()).edit().putString("ExtraData", "Remember").apply();
        // The list is stored as strings in a fixed order. The assertions expect it to open Psalms
        // 23 with position 3 selected and that row's text equal to PS23_3.
        AppSettings.INSTANCE.saveList(RuntimeEnvironment.getApplication(), "rememberVerse",
                new ArrayList<>(Arrays.asList("2", PS23_3, "19", "Psalms", "3", "23")));
        GospelsDaugh home = Host.launch();
        Intent started = Host.nextStarted();
        assertEquals("Remember", started.getStringExtra("lhastiShovel"));
        // The verses come after the first layout, as on a slow device: the database is held busy.
        SQLiteDatabase busy = (SQLiteDatabase) field(BibleDatabase.getInstance(home), "database");
        Activity reader;
        // The transaction starts before the reader is created and ends in finally. The reader's
        // first layout therefore happens without verses, and a failing open still releases the
        // database.
        busy.beginTransaction();
        try {
            reader = Host.open(started);
        } finally {
            busy.endTransaction();
        }
        // verses waits for the rows that load once the transaction has ended. The selection must
        // still land on the saved verse afterwards.
        ListView list = verses(reader);
        assertEquals("Psalms 23", title(list));
        assertEquals(3, list.getSelectedItemPosition());
        assertEquals(PS23_3, ((VerseAdapter.ViewHolder) list.getSelectedView().getTag()).verseText.getText().toString());
    }

    @Test
    public void swipeLeftIsNextRightIsPreviousAndShortMovesDoNothing() {
        GridView grid = Host.launch().findViewById(R.id.dveryBarnaba);
        // Each swipe returns the tab saved while its gesture was handled. Starting at
        // jeatingEdomi, the trace runs as follows: -60 is too short and changes nothing; +200 goes
        // back to the previous tab, wrapping from the first tab to nhypocriUtterly; then three
        // moves of -200 go forward through jeatingEdomi, eparentsSpeeche and nhypocriUtterly;
        // finally +200 goes back to eparentsSpeeche.
        String[] tabs = {swipe(grid, -60), swipe(grid, 200), swipe(grid, -200), swipe(grid, -200), swipe(grid, -200),
                swipe(grid, 200)};
        assertEquals("[jeatingEdomi, nhypocriUtterly, jeatingEdomi, eparentsSpeeche, nhypocriUtterly, eparentsSpeeche]",
                Arrays.toString(tabs));
    }

    @Test
    public void tapsPassTheSwipeListenerButNotWithinASecondOfATabClick() {
        GospelsDaugh home = Host.launch();
        GridView grid = home.findViewById(R.id.dveryBarnaba);
        // A plain tap passes through the grid's touch listener and starts the book's chapter
        // screen, with the book name as an extra.
        assertEquals("Genesis", tap(grid, 0).getStringExtra("BookName"));
        home.findViewById(R.id.jeatingEdomi).performClick();
        // Right after a tab click, taps are dropped for a second. After 1000 ms of looper time the
        // same tap works again.
        assertNull(tap(grid, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Genesis", tap(grid, 0).getStringExtra("BookName"));
    }

    @Test
    public void readerStartsAtTheTopForVer0AndScrollsToAVerseTappedInIt() {
        GospelsDaugh home = Host.launch();
        // The reader is built directly rather than through the chapter grid. The test then holds
        // the controller and can deliver the next intent to this same activity. Ver 0 asks for no
        // verse, so the list stays at the top.
        ActivityController<CommaMerci> controller = Robolectric.buildActivity(CommaMerci.class, new Intent(home, CommaMerci.class)
                .putExtra("Book", 19).putExtra("Chap", 23).putExtra("Ver", 0).putExtra("BookName", "Psalms")).setup();
        ListView list = verses(controller.get());
        assertEquals(0, list.getFirstVisiblePosition());
        // Clicking verse 4's row starts an intent for this reader. newIntent below hands it back,
        // as a singleTop launch would.
        list.getAdapter().getView(4, null, list).performClick();
        // The cursor is kept so the wait below can tell when a reload has replaced it.
        Cursor shown = cursor(list);
        controller.newIntent(Host.nextStarted()); // singleTop: the same reader, scrolled
        Host.idleUntil(() -> cursor(list) != shown);
        // A further idle pass lets work queued after the cursor swap finish before the selection
        // is read.
        Host.idleUntil(() -> true);
        assertEquals(4, list.getSelectedItemPosition());
        assertEquals("4", ((VerseAdapter.ViewHolder) list.getSelectedView().getTag()).verseNumberText.getText().toString());
    }

    /** The reader as a tap on the chapter at a position of the book's chapter grid opens it. */
    static ListView reader(int book, String name, int position) {
        GridView chapters = chapterGrid(new Intent(Host.launch(), TwelveEstabli.class).putExtra("Book", book).putExtra("BookName", name));
        // The click queues the reader's intent. Host.open starts it, and verses waits for its
        // rows.
        chapters.performItemClick(chapters.getChildAt(position), position, chapters.getItemIdAtPosition(position));
        return verses(Host.open(Host.nextStarted()));
    }

    /**
     * Depth-first search, in child index order, that returns the first view, the root included,
     * that is an instance of type. It returns null if none matches.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static GridView chapterGrid(Intent intent) {
        Activity chapters = Host.open(intent);
        // The grid is taken as the first child of the content frame, so the chapter screen must
        // keep it there. The wait ends as soon as the asynchronous load gives any cell.
        GridView grid = (GridView) ((ViewGroup) chapters.findViewById(android.R.id.content)).getChildAt(0);
        Host.idleUntil(() -> grid.getCount() > 0);
        return grid;
    }

    static ListView verses(Activity reader) {
        ListView list = reader.findViewById(R.id.bmagnifiHideth);
        // More than one row is required because the header is present at position 0 before any
        // verse loads.
        Host.idleUntil(() -> list.getCount() > 1);
        return list;
    }

    static String title(ListView list) {
        // The title is a view of the activity, outside the list, so it is looked up through the
        // list's context.
        return ((TextView) ((Activity) list.getContext()).findViewById(R.id.elevitesXasje)).getText().toString();
    }

    static Cursor cursor(ListView list) {
        // With a header added, the ListView's adapter is a HeaderViewListAdapter. The cursor comes
        // from the CursorAdapter it wraps.
        return ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
    }

    static VerseAdapter.ViewHolder verse(ListView list, int position) {
        // Builds a new row with no convertView and reads its ViewHolder tag, so it works for
        // positions that are not on screen.
        return (VerseAdapter.ViewHolder) list.getAdapter().getView(position, null, list).getTag();
    }

    static String cells(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++)
            s.append(i == 0 ? "" : " ").append(((TextView) grid.getAdapter().getView(i, null, grid)).getText());
        return s.toString();
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared in the object's own class, not inherited
        // ones. Otherwise it throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A finger tap on a grid cell; returns the activity it started, if any. */
    static Intent tap(GridView grid, int position) {
        while (Host.nextStarted() != null) ;
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the cell's centre, 50 ms apart, make a tap rather than a long press. The
        // 300 ms idle lets delayed handling run before the queue is read.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Host.nextStarted();
    }

    /** A fling of dx pixels across the grid in 60 ms; returns the saved tab, after the 1 s block. */
    static String swipe(GridView grid, float dx) {
        long t = SystemClock.uptimeMillis();
        // Seven events 10 ms apart: a DOWN at x 260, five MOVEs and an UP, each a sixth of dx
        // further along. For example, dx -200 ends at x 60 after 60 ms.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, 100, 0));
        for (int i = 1; i <= 6; i++)
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    260 + dx * i / 6, 100, 0));
        // The tab is read before idling, so this is the value saved while the gesture was handled.
        // When lastTab is absent it reads as jeatingEdomi, the starting tab.
        String tab = AppSettings.INSTANCE.getSharedPrefs(grid.getContext()).getString("lastTab", "jeatingEdomi");
        // 1100 ms of looper time outlasts the one-second block, so the next swipe is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return tab;
    }
}
