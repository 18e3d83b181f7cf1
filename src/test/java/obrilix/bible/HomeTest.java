/*
 * Robolectric tests for the home screen GospelsDaugh: its book tabs, menu, night mode, back-key
 * exit dialog, promo dialog and pending ExtraData routes, plus two AppSettings helpers. Each test
 * starts from Host.freshInstall, so the database and process flags are reset, and notification
 * permission is granted up front. Most tests reach home through Host.launch, which walks the
 * launcher and intro. They then act on views, menu items, keys or touches, and read back the
 * intents the app started (Host.nextStarted) and the values it wrote to "BiblePreferences".
 * Reopening home with Host.open or Robolectric.buildActivity makes state kept in preferences be
 * read again.
 */
package obrilix.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.time.Duration;
import java.time.LocalDate;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.bible.db.AppSettings;
import obrilix.bible.turnethshuna.JezebelIncreas;
import obrilix.bible.vhpfimrquy.*;

/** The home screen (GospelsDaugh): tabs, menu, night mode, exit and promo dialogs, pending actions. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The rate-us item must open exactly this address, and the generic share text and the "Other"
     * share text must end with it.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=obrilix.bible";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The AppSettings singleton, used directly by shareTexts and markColourTable without any
     * screen.
     */
    private final AppSettings utils = AppSettings.INSTANCE;
    /**
     * Bound in setUp after freshInstall has deleted the data directory, so every test reads the
     * store the assertions below expect home to write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Must run before any launch; otherwise one test's books, tab choice or run counters would
        // carry into the next.
        Host.freshInstall();
        prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // Granted before launch so home has no notification permission to ask for; LaunchTest
        // shows that with this grant no request is made.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // The default night mode is static for the whole process and
        // nightModeTogglesAndHoldsAfterRestartWithTheFontSize changes it, so it is put back here
        // or later tests would inflate their screens in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void tabsListTheirBooksAndTheLastTabAndBookAreKept() {
        GospelsDaugh home = Host.launch();
        // On the default tab a fresh database lists these three books; assertBooks polls the
        // looper until the grid matches rather than reading it once.
        assertBooks(home, "Genesis", "Psalms", "John");
        // The eparentsSpeeche tab keeps Genesis and Psalms and the nhypocriUtterly tab keeps only
        // John, so the two tabs split the default tab's books.
        home.findViewById(R.id.eparentsSpeeche).performClick();
        assertBooks(home, "Genesis", "Psalms");
        home.findViewById(R.id.nhypocriUtterly).performClick();
        assertBooks(home, "John");
        GridView grid = home.findViewById(R.id.dveryBarnaba);
        // Tapping position 0 of the current tab, which is John, must start TwelveEstabli with Book
        // 43 and BookName John.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent book = assertScreen(Host.nextStarted(), TwelveEstabli.class);
        assertEquals(43, book.getIntExtra("Book", 0));
        assertEquals("John", book.getStringExtra("BookName"));

        // A new home reads its tab back from preferences, so it shows only John again; the tapped
        // book was stored as lastBook 43.
        home = Host.open(new Intent(app, GospelsDaugh.class));
        assertBooks(home, "John");
        assertEquals(43, prefs.getInt("lastBook", 0));
    }

    @Test
    public void eachMenuItemOpensItsScreenOrIntent() {
        GospelsDaugh home = Host.launch();
        Toolbar bar = home.findViewById(androidx.appcompat.R.id.action_bar);
        // The action bar menu may not exist yet when launch returns, so the test waits until the
        // store item is there before checking visibility.
        Host.idleUntil(() -> bar.getMenu().findItem(R.id.menu_store) != null);
        assertTrue(bar.getMenu().findItem(R.id.menu_store).isVisible() && bar.getMenu().findItem(R.id.menu_video).isVisible());

        // Each click call clicks one item and pops the next started intent, so each assertion sees
        // only the intent of its own item.
        assertScreen(click(home, R.id.menu_fav), RejoiceFlowing.class);
        assertScreen(click(home, R.id.menu_notes), ChristChariot.class);
        assertScreen(click(home, R.id.menu_high), EitherAbira.class);
        assertScreen(click(home, R.id.menu_settings), JezebelIncreas.class);
        assertScreen(click(home, R.id.menu_ads), PersonsSamari.class);
        // With no daily verse stored, both the random and the daily items open SaintsRememb in
        // "Random" mode.
        assertEquals("Random", assertScreen(click(home, R.id.menu_random), SaintsRememb.class).getStringExtra("lhastiShovel"));
        assertEquals("Random", assertScreen(click(home, R.id.menu_daily), SaintsRememb.class).getStringExtra("lhastiShovel"));
        // A daily verse stored with today's date changes the daily item: it now opens SaintsRememb
        // in "Main" mode at v_number 4. commit() writes synchronously, so the next click already
        // sees the entry.
        prefs.edit().putString("dailyVerse", "[\"50\",\"Light\",\"1\",\"Genesis\",\"4\",\"1\",\"" + LocalDate.now() + "\",\"2\"]").commit();
        Intent daily = assertScreen(click(home, R.id.menu_daily), SaintsRememb.class);
        assertEquals("Main", daily.getStringExtra("lhastiShovel"));
        assertEquals(4, daily.getIntExtra("v_number", 0));
        // The store and video items both open TravaiBecaus and are told apart only by whoUrl,
        // "str" or "vid".
        assertEquals("str", assertScreen(click(home, R.id.menu_store), TravaiBecaus.class).getStringExtra("whoUrl"));
        assertEquals("vid", assertScreen(click(home, R.id.menu_video), TravaiBecaus.class).getStringExtra("whoUrl"));

        // Rate-us and more-apps are plain ACTION_VIEW intents, one to STORE and one to the address
        // in the bwouldHeard string.
        assertView(click(home, R.id.menu_rateus), STORE);
        assertView(click(home, R.id.menu_more), app.getString(R.string.bwouldHeard));
        // Feedback and share start a wrapper whose EXTRA_INTENT holds the real intent. Action and
        // type are joined into one string so that one assertion checks both.
        Intent mail = click(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        assertEquals("feedback@obrilix.bible", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = click(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    @Test
    public void nightModeTogglesAndHoldsAfterRestartWithTheFontSize() {
        // The first launch passes the intro; after that the controller below drives a home of its
        // own.
        Host.launch();
        ActivityController<GospelsDaugh> home = Robolectric.buildActivity(GospelsDaugh.class).setup();
        GospelsDaugh first = home.get();
        shadowOf(first).clickMenuItem(R.id.menu_night);
        // Clicking night mode recreates the activity, so the test waits until the controller
        // returns a new instance before reading the stored mode.
        Host.idleUntil(() -> home.get() != first);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        home.pause().stop().destroy();
        // Home is destroyed and the global mode is reset, so the next home can only get night mode
        // from the stored modType, not from memory.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // A stored fontSize of 15 must give the reopened screen a fontScale of 2.5.
        prefs.edit().putInt("fontSize", 15).apply();
        GospelsDaugh again = Host.open(new Intent(app, GospelsDaugh.class));
        assertEquals(2.5f, again.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, again.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        Toolbar bar = again.findViewById(androidx.appcompat.R.id.action_bar);
        Host.idleUntil(() -> bar.getMenu().findItem(R.id.menu_night) != null);
        // In night mode the menu item's title is the sbaruchSycomor string.
        assertEquals(app.getString(R.string.sbaruchSycomor), bar.getMenu().findItem(R.id.menu_night).getTitle().toString());

        // A second click toggles back: modType and the global default both become MODE_NIGHT_NO.
        shadowOf(again).clickMenuItem(R.id.menu_night);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void exitDialogButtons() {
        GospelsDaugh home = Host.launch();
        // The no button and the xthrusFnpyr view each close the dialog without finishing home;
        // exitDialog opens the dialog again on each pass with a back press.
        for (int id : new int[]{R.id.no, R.id.xthrusFnpyr}) {
            exitDialog(home).findViewById(id).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(home.isFinishing());
        // The more button opens the bwouldHeard address, finishes home and stores isRunning false.
        // The default of true makes a missing key fail.
        exitDialog(home).findViewById(R.id.more).performClick();
        assertView(Host.nextStarted(), app.getString(R.string.bwouldHeard));
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("isRunning", true));

        // A new launch is needed because the first home is already finishing. The yes button
        // finishes home and clears isRunning but starts nothing.
        home = Host.launch();
        exitDialog(home).findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("isRunning", true));
        assertNull(Host.nextStarted());
    }

    @Test
    public void titleTapOpensThePromoDialog() {
        GospelsDaugh home = Host.launch();
        // Tapping the elevitesXasje view shows an AlertDialog whose message is promo_text.
        home.findViewById(R.id.elevitesXasje).performClick();
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        assertEquals(app.getString(R.string.promo_text), ((TextView) promo.findViewById(android.R.id.message)).getText().toString());
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start from the positive button is only queued after the main looper runs, so the
        // looper is idled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertView(Host.nextStarted(), app.getString(R.string.bwouldHeard));
    }

    @Test
    public void pendingExtraDataIsRoutedOnce() {
        // The first launch creates the database and passes the intro, so the homes built in the
        // loop open directly.
        Host.launch();
        // rememberVerse and dailyVerse give the Remember and Daily routes something to open.
        // dailyVerse carries today's date.
        prefs.edit().putString("rememberVerse", "[\"50\",\"x\",\"1\",\"Genesis\",\"3\",\"2\"]")
                .putString("dailyVerse", "[\"150\",\"Blessed\",\"19\",\"Psalms\",\"2\",\"1\",\"" + LocalDate.now() + "\",\"1\"]").commit();
        // Each pair holds a value of ExtraData and the screen a newly created home must start when
        // it finds that value.
        Object[][] routes = {{"Remember", CommaMerci.class}, {"Daily", SaintsRememb.class},
                {"Favorites", RejoiceFlowing.class}, {"Notes", ChristChariot.class},
                {"Settings", JezebelIncreas.class}, {"Random", SaintsRememb.class}};
        for (Object[] route : routes) {
            // Committed before setup so the new home sees the route while it is being created.
            prefs.edit().putString("ExtraData", (String) route[0]).commit();
            ActivityController<GospelsDaugh> home = Robolectric.buildActivity(GospelsDaugh.class).setup();
            Intent started = assertScreen(Host.nextStarted(), (Class<?>) route[1]);
            // The Remember route must carry Book 1, Chap 2 and Ver 3 taken from the stored entry.
            if (route[0].equals("Remember")) assertEquals("1 2 3", started.getIntExtra("Book", 0) + " "
                    + started.getIntExtra("Chap", 0) + " " + started.getIntExtra("Ver", 0));
            if (route[0].equals("Daily")) assertEquals(19, started.getIntExtra("b_id", 0));
            // Home sets ExtraData to the empty string once it has routed it.
            assertEquals("", prefs.getString("ExtraData", null));
            // A pause and resume must not route again: no new start proves each value is used only
            // once.
            home.pause().resume();
            assertNull(Host.nextStarted());
            home.pause().stop().destroy();
        }
    }

    @Test
    public void oldTestamentEndsAtBook39() {
        Host.launch();
        // Opens the app's database at the path freshInstall deletes and adds libros rows with ids
        // 39 and 40.
        SQLiteDatabase db = SQLiteDatabase.openDatabase("data/data/obrilix.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO libros (_id, nombre, book_number) VALUES (39, 'Malachi', 460), (40, 'Matthew', 470)");
        db.close();
        // A new home reads the added rows. Malachi (39) joins the first tab and Matthew (40) joins
        // the second, so the split between the tabs falls after id 39.
        GospelsDaugh home = Host.open(new Intent(app, GospelsDaugh.class));
        home.findViewById(R.id.eparentsSpeeche).performClick();
        assertBooks(home, "Genesis", "Psalms", "Malachi");
        home.findViewById(R.id.nhypocriUtterly).performClick();
        assertBooks(home, "Matthew", "John");
    }

    @Test
    public void swipesCycleTheTabs() {
        GospelsDaugh home = Host.launch();
        GridView grid = home.findViewById(R.id.dveryBarnaba);
        // From the default tab jeatingEdomi, three left swipes (dx -300) step through
        // eparentsSpeeche and nhypocriUtterly and back to jeatingEdomi, storing lastTab after each
        // swipe.
        for (String tab : new String[]{"eparentsSpeeche", "nhypocriUtterly", "jeatingEdomi"}) {
            swipe(grid, -300, 0);
            assertEquals(tab, prefs.getString("lastTab", null));
        }
        // Right swipes step through the same three tabs the other way round.
        for (String tab : new String[]{"nhypocriUtterly", "eparentsSpeeche", "jeatingEdomi"}) {
            swipe(grid, 300, 0);
            assertEquals(tab, prefs.getString("lastTab", null));
        }
        // A move of -150 across and 400 down is mostly vertical, so the tab stays jeatingEdomi and
        // all three books remain listed.
        swipe(grid, -150, 400);
        assertEquals("jeatingEdomi", prefs.getString("lastTab", null));
        assertBooks(home, "Genesis", "Psalms", "John");
    }

    @Test
    public void shareTexts() {
        String text = "For God so loved";
        // "FB" quotes the text and then gives the reference. "WA" puts the bolded reference on its
        // own line. Any other channel adds STORE on a third line.
        assertEquals("\"" + text + "\" John 3:16", utils.buildShareText(app, "FB", "John", "3", "16", text));
        assertEquals("*John 3:16*\n" + text, utils.buildShareText(app, "WA", "John", "3", "16", text));
        assertEquals("John 3:16\n" + text + "\n" + STORE, utils.buildShareText(app, "Other", "John", "3", "16", text));
    }

    @Test
    public void markColourTable() {
        // Ten mark keys in code order: key i must have code i + 1 and map back to the same key.
        String[] keys = {"useparaAsideit", "ptookNames", "yjerusKriwc", "astrifBep", "lwisehAmazia",
                "hhvmbrNebat", "pdisguisKifyt", "kchrisJoshua", "tstonesYours", "dcitieTheew"};
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            int code = utils.getMarkCode(keys[i]);
            assertEquals(i + 1, code);
            assertEquals(keys[i], utils.getMarkColorName(code));
            int colour = utils.getMarkColor(app, keys[i]);
            // Each key's colour must be the color resource with the same name, found through
            // getIdentifier.
            assertEquals(app.getColor(app.getResources().getIdentifier(keys[i], "color", app.getPackageName())), colour);
            colours.add(colour);
        }
        // Ten entries in the set prove that no two keys share a colour.
        assertEquals(10, colours.size());
    }

    private static List<String> books(GospelsDaugh home) {
        GridView grid = home.findViewById(R.id.dveryBarnaba);
        List<String> names = new ArrayList<>();
        // Reads column 1 of each cursor row through the adapter, so it counts every item, not only
        // the rows that are laid out.
        for (int i = 0; i < grid.getCount(); i++) names.add(((Cursor) grid.getItemAtPosition(i)).getString(1));
        return names;
    }

    private static void assertBooks(GospelsDaugh home, String... names) {
        List<String> want = Arrays.asList(names);
        try {
            // Polls until the grid lists exactly these names in this order. The finally block
            // still runs assertEquals after a timeout, so a failure shows both lists rather than
            // only "timed out".
            Host.idleUntil(() -> books(home).equals(want));
        } finally {
            assertEquals(want, books(home));
        }
    }

    private static Intent click(Activity screen, int item) {
        // Returns the next started intent, or null when the item started nothing.
        shadowOf(screen).clickMenuItem(item);
        return Host.nextStarted();
    }

    private static Intent assertScreen(Intent intent, Class<?> screen) {
        // Matches by component class name and returns the intent so callers can check its extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private static Dialog exitDialog(Activity home) {
        // Sends a full back press, down and then up, and returns the dialog that home shows in
        // answer, after checking that it is showing.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            home.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A quick move over the grid, once the tab's 1 s click block is over. */
    private static void swipe(GridView grid, int dx, int dy) {
        // 1100 ms of looper time clears the 1 s block with 100 ms to spare; a swipe inside the
        // block could be ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 300;
        // Down, halfway move and up at 20 ms steps form one quick straight gesture; for dx -300, x
        // goes 400, 250, 100.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs posted work so the tab change and the lastTab write are done before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
