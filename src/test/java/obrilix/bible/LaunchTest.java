/*
 * Robolectric tests for the launch flow, the intro pages, the settings screen, the notification
 * toolbar service and permission handling. Each test starts from Host.freshInstall. Tests drive
 * activities and services through Robolectric controllers. They read what the app did from the
 * shadow application's queues of started and stopped activities and services, and from the
 * AppSettings store and the default preference store. Queues are emptied before an action whose
 * result is read, so entries left by a launch are not taken for it. Several tests launch more than
 * once to check state kept across runs, such as the run counter numRun.
 */
package obrilix.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import adapters.IntroPagerAdapter;
import app.bible.db.AppSettings;
import obrilix.bible.foreignlevel.YoungesUnders;
import obrilix.bible.turnethshuna.AgainstJbgye;
import obrilix.bible.turnethshuna.JezebelIncreas;
import obrilix.bible.turnethshuna.TongueSunri;
import obrilix.bible.turnethshuna.YourselAccordi;
import obrilix.bible.vhpfimrquy.ChristChariot;
import obrilix.bible.vhpfimrquy.ForsakeBeelzeb;
import obrilix.bible.vhpfimrquy.IntroSlidesActivity;
import obrilix.bible.vhpfimrquy.RejoiceFlowing;
import obrilix.bible.vhpfimrquy.SaintsRememb;

/** Launch, intro, settings, the notification toolbar and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store AppSettings hands out, read for numRun and written to steer purchases, intro pages
     * and dialogs.
     */
    private final SharedPreferences prefs = AppSettings.INSTANCE.getSharedPrefs(app);
    /**
     * Class name of TongueSunri, the service that the settings switch and the run-6 offer must
     * start.
     */
    private static final String TOOLBAR = TongueSunri.class.getName();

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    @Test
    public void firstLaunchPassesTheIntroLaterLaunchGoesHome() {
        List<Activity> screens = new ArrayList<>();
        // A one-slot array lets the lambda record the intro button's label when the intro first
        // appears, before Host.launch clicks through its pages.
        String[] firstLabel = new String[1];
        GospelsDaugh home = Host.launch(s -> {
            screens.add(s);
            if (s instanceof IntroSlidesActivity) firstLabel[0] = label(s);
        });
        // The first launch goes launcher, intro, home, and both the launcher and the intro finish.
        // The button reads "Next" at first and "Finish" once launch is done with it.
        assertEquals(Arrays.asList(ForsakeBeelzeb.class, IntroSlidesActivity.class, GospelsDaugh.class), classes(screens));
        assertTrue(screens.get(0).isFinishing());
        assertEquals("Next", firstLabel[0]);
        assertEquals("Finish", label(screens.get(1)));
        assertTrue(screens.get(1).isFinishing());
        // Home is told where it came from through lhastiShovel: "IntroActivity" after the intro,
        // "Splash" on a later launch.
        assertEquals("IntroActivity", home.getIntent().getStringExtra("lhastiShovel"));

        screens.clear();
        home = Host.launch(screens::add);
        assertEquals(Arrays.asList(ForsakeBeelzeb.class, GospelsDaugh.class), classes(screens));
        assertEquals("Splash", home.getIntent().getStringExtra("lhastiShovel"));
        // Two launches leave numRun at 2.
        assertEquals(2, prefs.getInt("numRun", 0));
    }

    @Test
    public void settingsShowItsEntriesAndTheSwitchRunsTheToolbar() {
        GospelsDaugh home = Host.launch();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        JezebelIncreas settings = Host.open(Host.nextStarted());
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The list only holds rows in view, so the last row is scrolled in and read on its own,
        // then added to the texts of the first screenful.
        String shown = texts(list) + texts(row(list, list.getAdapter().getItemCount() - 1));
        for (String entry : new String[]{"Notification toolbar", "Permissions", "Location", "Phone state", "Display over other apps", "Bible", "Version 1.0"}) {
            assertTrue(entry, shown.contains(entry));
        }
        // The queues are emptied first, so the service read next comes from the click and not from
        // the launch.
        drainServices();
        row(list, 0).performClick();
        assertEquals(TOOLBAR, nextService());
        // while the switch is on, every launch starts the toolbar again
        Host.launch();
        assertEquals(TOOLBAR, nextService());
        // A second click on the switch stops TongueSunri and stores toolbar false in the default
        // store.
        row(list, 0).performClick();
        assertEquals(TOOLBAR, name(shadowOf(app).getNextStoppedService()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("toolbar", true));
        // After draining, a launch with the switch off must start no service at all.
        drainServices();
        Host.launch();
        assertNull(nextService());
    }

    @Test
    public void eachToolbarButtonOpensItsScreen() {
        Host.launch();
        // Marks the user as purchased and refreshes YoungesUnders so that each tap handled below
        // leads straight to its screen.
        prefs.edit().putBoolean("isPurchased", true).putString("purchaseInfo", "x").commit();
        YoungesUnders.getInstance().refresh(app);
        TongueSunri service = Robolectric.buildService(TongueSunri.class).create().get();
        // Inflates the RemoteViews of the service's last foreground notification into a real view
        // tree, so its buttons can be clicked.
        View bar = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        // Parallel arrays: button i must lead to targets[i]. Two buttons both lead to
        // SaintsRememb.
        int[] buttons = {R.id.oghcpsTestimo, R.id.bfastiFurther, R.id.ihanameAsher, R.id.xjpbyTeodb,
                R.id.lobscuriFcnue, R.id.oscihzDisinhe};
        Class<?>[] targets = {GospelsDaugh.class, RejoiceFlowing.class, ChristChariot.class, SaintsRememb.class,
                SaintsRememb.class, JezebelIncreas.class};
        drainServices();
        for (int i = 0; i < buttons.length; i++) {
            bar.findViewById(buttons[i]).performClick();
            // Each button sends its tap to YourselAccordi as a service start; handle then runs
            // that service to learn which screen it opens.
            Intent tap = shadowOf(app).getNextStartedService();
            assertEquals(YourselAccordi.class.getName(), name(tap));
            assertEquals(targets[i].getName(), name(handle(tap)));
        }
    }

    @Test
    public void freeUserWithInterstitialsPassesTheLauncherToTheScreen() {
        Host.launch();
        // For a free user a Favorites tap goes to the launcher ForsakeBeelzeb, with the action
        // passed in the Action extra.
        Intent next = handle(new Intent(app, YourselAccordi.class).setAction("Favorites"));
        assertEquals(ForsakeBeelzeb.class.getName(), name(next));
        assertEquals("Favorites", next.getStringExtra("Action"));
        // Opening the launcher and then the screen it starts must end at RejoiceFlowing, after
        // which ExtraData is empty.
        Host.open(next);
        Host.open(waitStarted());
        assertEquals(RejoiceFlowing.class.getName(), name(Host.nextStarted()));
        assertEquals("", prefs.getString("ExtraData", null));

        // With interstitial at 0 the launcher is skipped, and a Notes tap starts ChristChariot
        // directly.
        prefs.edit().putInt("interstitial", 0).commit();
        next = handle(new Intent(app, YourselAccordi.class).setAction("Notes"));
        assertEquals(ChristChariot.class.getName(), name(next));
    }

    @Test
    public void notificationSettingsLinkAppliesNightModeAndOpensSettings() {
        // The global default is saved so the finally block can restore it for later tests.
        int before = AppCompatDelegate.getDefaultNightMode();
        try {
            prefs.edit().putInt("modType", AppCompatDelegate.MODE_NIGHT_YES).commit();
            // The platform's intent for an app's notification settings; resolving it checks that
            // the manifest routes it to AgainstJbgye.
            Intent link = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
                    .setPackage(app.getPackageName());
            String target = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
            assertEquals(AgainstJbgye.class.getName(), target);
            // AgainstJbgye finishes at once, after applying the stored modType as the default
            // night mode.
            assertTrue(Host.open(link.setClassName(app, target)).isFinishing());
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // a change of night mode recreates the activities still alive, so others may start too
            Intent next;
            do next = Host.nextStarted(); while (!JezebelIncreas.class.getName().equals(name(next)));
            // The settings screen must be started with FLAG_ACTIVITY_NO_HISTORY.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        } finally {
            AppCompatDelegate.setDefaultNightMode(before);
        }
    }

    @Test
    public void homeAsksForNotificationsAndRecordsPermissionStates() {
        GospelsDaugh home = Host.launch();
        // Without the notification grant, home requests POST_NOTIFICATIONS alone with request code
        // 20.
        assertEquals(20, shadowOf(home).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Home records each permission state in the default store. Each read uses the opposite
        // default, so a missing key fails.
        SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(store.getBoolean("pref_perm_location", true));
        assertFalse(store.getBoolean("pref_perm_overlay", true));

        // With notifications, coarse location and overlay granted, a new home requests nothing and
        // stores location and overlay as true. Phone state stays false because it was never
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        home = Host.launch();
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertTrue(store.getBoolean("pref_perm_location", false));
        assertFalse(store.getBoolean("pref_perm_state", true));
        assertTrue(store.getBoolean("pref_perm_overlay", false));
    }

    @Test
    public void introPagesFollowPermissionsSettingsAndMaker() {
        // Each introPages call runs the launcher again, so changes to the maker, preferences and
        // grants between calls are read anew.
        assertEquals(Arrays.asList(0, 1, 2, 3, 6), introPages());
        // A second maker with find and state at 0 gives page types 0, 4 and 6.
        ShadowBuild.setManufacturer("HUAWEI");
        prefs.edit().putInt("find", 0).putInt("state", 0).commit();
        assertEquals(Arrays.asList(0, 4, 6), introPages());
        // A third maker, with find and state at 1, Perm_Chinese set and location and overlay
        // granted, gives 0, 2, 5 and 6.
        ShadowBuild.setManufacturer("Xiaomi");
        prefs.edit().putInt("find", 1).putInt("state", 1).putBoolean("Perm_Chinese", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(Arrays.asList(0, 2, 5, 6), introPages());
    }

    @Test
    public void runCounterShowsToolAndPromoDialogsOnTheirRuns() {
        Host.launch();
        List<Integer> tool = new ArrayList<>();
        List<Integer> promo = new ArrayList<>();
        // Runs 2 to 15 each build a home with lhastiShovel "Splash", which counts as a launch and
        // raises numRun to the run number.
        for (int run = 2; run <= 15; run++) {
            // from run 14 on the user has answered the promo
            if (run == 14) prefs.edit().putInt("rateMeNow", 1).commit();
            // Only dialogs shown during this run are inspected, by slicing the global list from
            // the count taken before setup.
            int shownBefore = ShadowDialog.getShownDialogs().size();
            ActivityController<GospelsDaugh> home = Robolectric.buildActivity(GospelsDaugh.class,
                    new Intent(app, GospelsDaugh.class).putExtra("lhastiShovel", "Splash")).setup();
            assertEquals(run, prefs.getInt("numRun", 0));
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
                String text = texts(dialog.getWindow().getDecorView());
                if (text.contains(app.getString(R.string.tool_offer))) tool.add(run);
                if (text.contains(app.getString(R.string.promo_text))) promo.add(run);
                if (run == 6) { // the toolbar is turned on from the offer: no offer after that
                    drainServices();
                    ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(TOOLBAR, nextService());
                }
            }
            // Destroyed before the next run so that only one home is alive at a time.
            home.destroy();
        }
        // Tool offers come on runs 2, 4 and 6. Promos come on 3, 5, 7 and 11, with none from run
        // 14 on.
        assertEquals(Arrays.asList(2, 4, 6), tool);
        assertEquals(Arrays.asList(3, 5, 7, 11), promo);
        // a home screen opened from inside the app is no launch
        Robolectric.buildActivity(GospelsDaugh.class).setup();
        assertEquals(15, prefs.getInt("numRun", 0));
    }

    /** Runs the launcher and reads the page types of the intro it opens. */
    private List<Integer> introPages() {
        // On a fresh install the launcher starts the intro, whose pager adapter gives one fragment
        // per page with its type argument.
        Robolectric.buildActivity(ForsakeBeelzeb.class).setup();
        IntroSlidesActivity intro = Host.open(waitStarted());
        IntroPagerAdapter pages = (IntroPagerAdapter) ((ViewPager) intro.findViewById(R.id.fpetitFoolis)).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) types.add(pages.getItem(i).getArguments().getInt("type"));
        return types;
    }

    /** Lets YourselAccordi handle a tap and returns the screen it starts. */
    private Intent handle(Intent tap) {
        // Empties the activity queue first, so waitStarted returns only what this tap starts.
        while (Host.nextStarted() != null) { }
        // Delivers the tap as one start command, with flags 0 and startId 1.
        ServiceController<YourselAccordi> service = Robolectric.buildService(YourselAccordi.class, tap).create().startCommand(0, 1);
        Intent next = waitStarted();
        // Destroyed so that the next handle call works on a new service.
        service.destroy();
        return next;
    }

    private static Intent waitStarted() {
        // Waits as long as Host.idleUntil allows, then returns the popped intent.
        Intent[] next = new Intent[1];
        Host.idleUntil(() -> (next[0] = Host.nextStarted()) != null);
        return next[0];
    }

    private String nextService() {
        return name(shadowOf(app).getNextStartedService());
    }

    private static String name(Intent intent) {
        // Null-safe, so a test can assert null when nothing was started or stopped.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void drainServices() {
        // Empty loop bodies: each get call removes one entry, so the loops stop once both queues
        // are empty.
        while (shadowOf(app).getNextStartedService() != null) { }
        while (shadowOf(app).getNextStoppedService() != null) { }
    }

    /** Scrolls the list to a row and returns the row's view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The main looper is idled so the scrolled-to row is laid out before its view holder is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(Activity intro) {
        return ((TextView) intro.findViewById(R.id.button)).getText().toString();
    }

    private static List<Class<?>> classes(List<Activity> screens) {
        List<Class<?>> types = new ArrayList<>();
        for (Activity screen : screens) types.add(screen.getClass());
        return types;
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth-first: the view's own text comes first, one entry per line, followed by the texts
        // of its children in order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
