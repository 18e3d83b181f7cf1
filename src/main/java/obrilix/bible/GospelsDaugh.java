/*
 * Home screen that lists book names in a grid, loaded through a CursorLoader from one of three
 * content URIs chosen by three tabs or by swipes on the grid. Choosing a tab saves it in
 * preferences, restyles the tabs, sets currentSectionUri, posts a delayed scroll toward the last
 * opened book and restarts loader 112, whose onCreateLoader reads that URI and whose cursor is
 * swapped into the BookAdapter. Tapping a book stores its id as lastBook and starts TwelveEstabli.
 * A launch from Splash or IntroActivity counts a run that decides which dialogs appear, and
 * onResume turns a pending "ExtraData" value into an intent for the matching screen.
 */
package obrilix.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import obrilix.bible.turnethshuna.JezebelIncreas;
import obrilix.bible.turnethshuna.NathanJustic;
import obrilix.bible.vhpfimrquy.ChristChariot;
import obrilix.bible.vhpfimrquy.CommaMerci;
import obrilix.bible.vhpfimrquy.EitherAbira;
import obrilix.bible.vhpfimrquy.PersonsSamari;
import obrilix.bible.vhpfimrquy.RejoiceFlowing;
import obrilix.bible.vhpfimrquy.SaintsRememb;
import obrilix.bible.vhpfimrquy.TwelveEstabli;

import adapter.BookAdapter;
import util.OnSwipeTouchListener;

/**
 * Implements the EasyPermissions callbacks so permission results can be routed back here, and the
 * loader callbacks that feed the book grid its cursor.
 */
public class GospelsDaugh extends BaseActivity
    implements EasyPermissions.PermissionCallbacks, LoaderManager.LoaderCallbacks<Cursor> {
  /**
   * Latest delayed scroll posted by scrollToPosition, kept so onPause and onDestroy can remove it
   * from the grid's queue before it runs.
   */
  private Runnable scrollRunnable;
  private BookAdapter bookAdapter;
  private BookAdapter.Listener adapterListener;
  private TextView selectedBookText, firstTab, secondTab, thirdTab, titleView;
  private GridView bookGrid;
  /**
   * lastBook is the id of the last book opened, read once from preferences in onCreate and used as
   * the scroll target; modType is the stored night-mode constant; fontSize is the stored step that
   * onResume turns into a font scale.
   */
  private int lastBook, modType, fontSize;
  private SharedPreferences.Editor prefsEditor;
  /**
   * Content URI of the section on screen. selectTab sets it, onCreateLoader falls back to the full
   * list when it is null, and navigateSection compares it by reference, so it must hold the very
   * URI objects from NathanJustic's instance.
   */
  private Uri currentSectionUri;
  /**
   * Parsed from a string resource in onCreate; the id at which the third tab's list begins, used
   * by selectTab to turn lastBook into a grid position. Being static, it is shared by every
   * instance of the activity.
   */
  public static int bookSplit;
  private Dialog exitDialog, promoDialog, toolDialog;
  /**
   * pendingExtra holds the "ExtraData" preference read in onCreate and is consumed by onResume;
   * launchSource is the "lhastiShovel" extra of the launch intent, or "nulo" when that extra is
   * absent or empty.
   */
  private String pendingExtra, launchSource = "nulo";
  private AppCompatActivity hostActivity;
  // ===================== INIT =====================
  private final String[] fromColumns = {"nombre"};
  private final int[] toViewIds = {R.id.iithamarAdversa};

  /**
   * Builds a request for one permission with rationale text, button labels and dialog theme taken
   * from resources; the request code is what the permission callbacks receive back.
   */
  private PermissionRequest buildPermissionRequest(int code, String permission) {
    return new PermissionRequest.Builder(this, code, permission)
            .setRationale(context.getString(R.string.gbeneathAfter))
            .setPositiveButtonText(context.getString(R.string.amercyKnowet))
            .setNegativeButtonText(context.getString(R.string.lconsterFtavp))
            .setTheme(R.style.zstepsmAbigail)
            .build();
  }

  // ===================== CALLBACKS =====================
  /** Permission result callback, nothing to do here. **/
  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) { }

  /** Permission result callback, nothing to do here. **/
  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) { }

  @Override
  public Loader<Cursor> onCreateLoader(final int i, final Bundle bundle) {
    // Falls back to the full book list when no tab has set a section yet.
    if (currentSectionUri == null)
      currentSectionUri = NathanJustic.getInstance().booksUri;
    // Queries every row and column of the chosen URI with no selection or sort order; the finished
    // cursor arrives in onLoadFinished.
    return new CursorLoader(hostActivity, currentSectionUri, null, null, null, null);
  }

  /**
   * Navigate to the next or previous section, prev <--> next.
   *
   * @param direction The destination
   */
  public void navigateSection(String direction) {
    View destination;

    // The three sections form a ring. Next goes full list to the second tab's section, then to the
    // third tab's, then back to the full list; prev walks the same ring the other way.
    switch (direction) {
      case "prev":
        // The comparison is by reference, so only the exact URI objects assigned from NathanJustic
        // match; any other value makes the method return without moving.
        if (currentSectionUri == NathanJustic.getInstance().booksUri)
          destination = thirdTab;
        else if (currentSectionUri == NathanJustic.getInstance().booksOldUri)
          destination = firstTab;
        else if (currentSectionUri == NathanJustic.getInstance().booksNewUri)
          destination = secondTab;
        else
          return;
        break;
      case "next":
        if (currentSectionUri == NathanJustic.getInstance().booksUri)
          destination = secondTab;
        else if (currentSectionUri == NathanJustic.getInstance().booksOldUri)
          destination = thirdTab;
        else if (currentSectionUri == NathanJustic.getInstance().booksNewUri)
          destination = firstTab;
        else
          return;
        break;
      default:
        return;
    }

    // Clicking the tab reuses its listener, so saving the tab, restyling, scrolling and the loader
    // restart all happen in one place.
    destination.performClick();
  }

  /**
   * Marks one tab as selected with the background and highlight color while the other two go
   * plain, sets currentSectionUri and schedules a scroll to lastBook mapped into that tab's list.
   * It does not reload the grid; each caller restarts or starts the loader afterward. Any key
   * other than the two tab ids, including the default "jeatingEdomi", selects the first tab.
   */
  public void selectTab(String lastTab, GridView grid) {
    int count;
    switch (lastTab) {
      case "eparentsSpeeche":
        secondTab.setBackgroundResource(R.drawable.jknqh_kisse);
        thirdTab.setBackgroundResource(0);
        firstTab.setBackgroundResource(0);

        firstTab.setTextColor(Color.WHITE);
        thirdTab.setTextColor(Color.WHITE);
        secondTab.setTextColor(getResources().getColor(R.color.fboardFaintin));

        // Only the URI changes here; the grid keeps its old rows until the restarted loader
        // delivers a new cursor.
        currentSectionUri = NathanJustic.getInstance().booksOldUri;

        count = lastBook;
        // lastBook ids up to bookSplit belong to this tab's list and are scrolled to directly.
        // A larger id belongs to the third tab, so this list starts at the top.
        if (count > bookSplit) {
          scrollToPosition(grid, 0);
        } else {
          scrollToPosition(grid, count);
        }

        break;

      case "nhypocriUtterly":
        thirdTab.setBackgroundResource(R.drawable.jknqh_kisse);
        firstTab.setBackgroundResource(0);
        secondTab.setBackgroundResource(0);

        firstTab.setTextColor(Color.WHITE);
        thirdTab.setTextColor(getResources().getColor(R.color.fboardFaintin));
        secondTab.setTextColor(Color.WHITE);

        currentSectionUri = NathanJustic.getInstance().booksNewUri;

        count = lastBook;
        // Ids from bookSplit up are shifted into this tab's list. With bookSplit 39 and
        // lastBook 45 the grid scrolls to position 6. Smaller ids belong to the second tab, so
        // this list starts at the top.
        if (count < bookSplit) {
          scrollToPosition(grid, 0);
        } else {
          scrollToPosition(grid, (count - bookSplit));
        }
        break;

      default:
        firstTab.setBackgroundResource(R.drawable.jknqh_kisse);
        thirdTab.setBackgroundResource(0);
        secondTab.setBackgroundResource(0);

        firstTab.setTextColor(getResources().getColor(R.color.fboardFaintin));
        thirdTab.setTextColor(Color.WHITE);
        secondTab.setTextColor(Color.WHITE);

        // On the full list lastBook is used unshifted, so lastBook 45 becomes position 45 in
        // scrollToPosition.
        currentSectionUri = NathanJustic.getInstance().booksUri;

        count = lastBook;
        scrollToPosition(grid, count);
        break;
    }
  }

  // ===================== EVENTS =====================
  @Override
  public void onBackPressed() {
    // Each back press builds a new dialog and replaces the field, so onDestroy dismisses only the
    // most recent one. Back never finishes the activity by itself; only the dialog's buttons do.
    exitDialog = new Dialog(this, R.style.zstepsmAbigail);
    exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    exitDialog.setCancelable(true);

    LinearLayout parentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.gains_bulloc, null);
    Button exit_exit = parentView.findViewById(R.id.yes);
    Button exit_more = parentView.findViewById(R.id.more);
    Button exit_no = parentView.findViewById(R.id.no);
    ImageView exit_x = parentView.findViewById(R.id.xthrusFnpyr);
    exitDialog.setContentView(parentView);
    // Shown only while the activity is alive; the listeners below are attached in either case.
    if (hostActivity != null && !hostActivity.isFinishing())
      exitDialog.show();

    exit_exit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitDialog.dismiss();
        exitDialog.cancel();
        // Clears the running flag before finishAffinity closes this activity together with those
        // below it in the task that share its affinity.
        utils.setRunning(getApplicationContext(), false);
        finishAffinity();
      }
    });

    exit_more.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitDialog.dismiss();
        exitDialog.cancel();
        // Opens the URL from a string resource in an external viewer, then closes the app the same
        // way as the exit button.
        analytics.logEvent(context, "Exit menu", "Button", "More");
        Intent openUrl = new Intent(android.content.Intent.ACTION_VIEW);
        openUrl.setData(Uri.parse(getString(R.string.bwouldHeard)));
        startActivity(openUrl);
        utils.setRunning(getApplicationContext(), false);
        finishAffinity();
      }
    });

    exit_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitDialog.dismiss();
      }
    });

    exit_x.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (exitDialog != null)
          exitDialog.dismiss();
      }
    });
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  protected void onCreate(Bundle savedInstanceState) {
    // Order matters here: the tab views and bookSplit must exist before selectTab, selectTab sets
    // currentSectionUri before initLoader creates the loader, and the adapter is attached before
    // any cursor can arrive.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.publicl_boewc);
    hostActivity = this;
    utils.setupWindow(context, getWindow());
    firstTab = findViewById(R.id.jeatingEdomi);
    secondTab = findViewById(R.id.eparentsSpeeche);
    thirdTab = findViewById(R.id.nhypocriUtterly);
    // When bookSplit is below 30 the banner row is hidden.
    bookSplit = Integer.parseInt(context.getString(R.string.jkingdoThousa));
    LinearLayout banner_layout = findViewById(R.id.epharaoIndig);
    if (bookSplit < 30)
      banner_layout.setVisibility(View.GONE);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    // Most settings are read from prefs, while verTime and the three permission flags below go
    // through the default preferences held in pref.
    VisionsHimself.textEncoding = prefs.getString("ishillStretch", "DEFAULT");
    fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.tinhabPedah)));
    lastBook = prefs.getInt("lastBook", 0);
    String lastTab = prefs.getString("lastTab", "jeatingEdomi");
    int numRun = prefs.getInt("numRun", 0);
    int isAlarm = prefs.getInt("isAlarm", 0);
    modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
    String verTime = pref.getString("verTime", utils.getVerTime());
    pendingExtra = prefs.getString("ExtraData", "");
    int rateMeNow = prefs.getInt("rateMeNow", 0);
    int rateMeTool = prefs.getInt("rateMeTool", 0);

    // The current grant state of three permissions is copied into the default preferences on every
    // create; the overlay flag is false below API 23, where Settings.canDrawOverlays does not
    // exist.
    boolean locationPermission = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
    boolean phoneStatePermission = EasyPermissions.hasPermissions(hostActivity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
    boolean overlayPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(context);

    pref.edit().putBoolean("pref_perm_location", locationPermission).apply();
    pref.edit().putBoolean("pref_perm_state", phoneStatePermission).apply();
    pref.edit().putBoolean("pref_perm_overlay", overlayPermission).apply();

    // With readAgain set to false, the defaults from pref.xml are applied only if they have not
    // been applied before.
    PreferenceManager.setDefaultValues(this, R.xml.pref, false);
    prefsEditor = prefs.edit();

    // Activate display mode
    AppCompatDelegate.setDefaultNightMode(modType);

    // The launch source decides whether this create counts as a run; an intent without the extra,
    // or with an empty value, leaves "nulo".
    Bundle extras = getIntent().getExtras();
    if (extras != null && !extras.isEmpty()) {
      launchSource = extras.getString("lhastiShovel");
    }

    if (launchSource == null || launchSource.isEmpty())
      launchSource = "nulo";

    if (analytics != null) analytics.logScreen(this, "Home");
    // Checks if it is the app initial splash screen
    if (launchSource.equals("Splash") || launchSource.equals("IntroActivity")) {
      // Save the old number and add 1 on top of it
      numRun = numRun + 1;
      // Commit it right away
      prefs.edit().putInt("numRun", numRun).apply();

      // Setup runs only on counted launches and only when utils.needsSetup says it is needed.
      if (utils.needsSetup(context))
        utils.runSetup(context);

      // Display the dialogue on every even run from the second on
      if (rateMeTool == 0) {
        if (numRun == 2 || (numRun >= 2 && numRun % 2 == 0)) {
          toolDialog = utils.showDialog(context, "tool");
        }
      }

      // Runs at which the promo dialog may show
      if (rateMeNow == 0) {
        // The promo dialog is considered only on this fixed set of counted launches, for example
        // the 3rd, 11th and 45th, and never after the 45th; a nonzero rateMeNow skips it, as a
        // nonzero rateMeTool skips the tool dialog above.
        if ((numRun == 3) ||
                (numRun == 5) ||
                (numRun == 7) ||
                (numRun == 11) ||
                (numRun == 15) ||
                (numRun == 19) ||
                (numRun == 23) ||
                (numRun == 27) ||
                (numRun == 33) ||
                (numRun == 39) ||
                (numRun == 45)
        ) {
          if (utils.canShowPromo(context) && launchSource != null) {
            if (analytics != null) {
              promoDialog = utils.showPromoDialog(context, hostActivity);
            }
          }
        }
      }
    }

    // The action bar gets a custom view, and its title text view is kept in titleView for the
    // click listener below.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Inflate your custom layout
      View customNav = LayoutInflater.from(this).
              inflate(R.layout.furna_strengt, null);

      titleView = customNav.findViewById(R.id.elevitesXasje);

      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setCustomView(customNav);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setElevation(0); // Remove shadow
      titleView.setText(getResources().getString(R.string.zfetchedRunning));
    }
    // Single choice mode lets the tapped book stay highlighted after setSelected.
    bookGrid = findViewById(R.id.dveryBarnaba);
    bookGrid.setTextFilterEnabled(true);
    bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    selectTab(lastTab, bookGrid);
    // Loader id 112 is shared by this initLoader and the restartLoader in every tab listener. The
    // adapter starts with a null cursor and is filled in onLoadFinished.
    LoaderManager.getInstance(hostActivity).initLoader(112, null, this);
    bookAdapter = new BookAdapter(context, R.layout.parable_pharaoh, null, fromColumns, toViewIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
    };
    bookGrid.setAdapter(bookAdapter);
    /**
     * Adhoc pagination for Bible Sections
     */
    firstTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        utils.blockClicks(bookGrid, 1000);
        // Saving the tab key first means onCreate's selectTab(lastTab) reopens this tab next time;
        // the restart then makes onCreateLoader query the URI selectTab just set.
        prefsEditor.putString("lastTab", "jeatingEdomi").apply();
        selectTab("jeatingEdomi", bookGrid);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, GospelsDaugh.this);
      }
    });

    secondTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        utils.blockClicks(bookGrid, 1000);
        prefsEditor.putString("lastTab", "eparentsSpeeche").apply();
        selectTab("eparentsSpeeche", bookGrid);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, GospelsDaugh.this);
      }
    });

    thirdTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        utils.blockClicks(bookGrid, 1000);
        prefsEditor.putString("lastTab", "nhypocriUtterly").apply();
        selectTab("nhypocriUtterly", bookGrid);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, GospelsDaugh.this);
      }
    });

    bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Get the value
        selectedBookText = v.findViewById(R.id.iithamarAdversa);
        String bookName = selectedBookText.getText().toString();
        // Save last viewed book configs
        prefsEditor.putInt("lastBook", (int) id);
        // Commit it right away
        prefsEditor.apply();
        // Highlights selected Book
        v.setSelected(true);
        // Open intent and send data
        Intent book = new Intent(GospelsDaugh.this, TwelveEstabli.class);
        // TwelveEstabli receives the book id and displayed name, with "Main" as its launch source.
        book.putExtra("Book", (int) id);
        book.putExtra("BookName", bookName);
        book.putExtra("lhastiShovel", "Main");
        startActivity(book);
      }
    });

    // Title click opens the promo dialog
    titleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the promo dialog on every tap, without the run-count or rateMeNow checks used at
        // launch.
        analytics.logEvent(context, "Home title", "Click", "Play");
        promoDialog = utils.showPromoDialog(context, hostActivity);
      }
    });

    // Swipe onBook grid
    bookGrid.setOnTouchListener(new OnSwipeTouchListener(this) {
      @Override
      public void onSwipeNext() {
        // Swipes go through navigateSection, which clicks the neighbouring tab in the ring.
        navigateSection("next");
      }

      @Override
      public void onSwipePrevious() {
        navigateSection("prev");
      }
    });

    utils.applyConfig(VisionsHimself.getConfig());

    // Older than Android 13 skip ask for notification permission
    /**
     * Ask for permissions if necesary
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS)) {
      EasyPermissions.requestPermissions(buildPermissionRequest(20, Manifest.permission.POST_NOTIFICATIONS));
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Store and video items are hidden unless their features are enabled, and the night item gets
    // its other label when modType is night.
    MenuCompat.setGroupDividerEnabled(menu, true);
    // Inflate the menu; this adds items to the action bar
    getMenuInflater().inflate(R.menu.opened_wherein, menu);
    MenuItem menu_night = menu.findItem(R.id.menu_night);
    MenuItem menu_store = menu.findItem(R.id.menu_store);
    MenuItem menu_video = menu.findItem(R.id.menu_video);

    if (!utils.isFeatureEnabled(context, "str")) {
      menu_store.setVisible(false);
    }

    if (!utils.isFeatureEnabled(context, "vid")) {
      menu_video.setVisible(false);
    }

    // In night mode the toggle gets the other label.
    if (modType == AppCompatDelegate.MODE_NIGHT_YES) {
      menu_night.setTitle(getResources().getString(R.string.sbaruchSycomor));
    }

    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Teardown releases the adapter's cursor, dismisses any dialogs still held, removes the
    // pending scroll and clears "ExtraData" in the "BiblePreferences" file, so a notification
    // target is not replayed on a later start.
    utils.setActive(false, this);
    pendingExtra = null;// Make sure the value is released
    if (bookGrid != null)
      bookGrid.setAdapter(null);
    if (bookAdapter != null) {
      bookAdapter.swapCursor(null);
    }
    if (adapterListener != null) {
      adapterListener = null;
    }
    if (exitDialog != null) {
      exitDialog.dismiss();
      exitDialog.cancel();
    }
    if (promoDialog != null) {
      promoDialog.dismiss();
      promoDialog.cancel();
    }
    if (toolDialog != null) {
      toolDialog.dismiss();
      toolDialog.cancel();
    }
    if (bookGrid != null && scrollRunnable != null) {
      bookGrid.removeCallbacks(scrollRunnable);
    }

    getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit()
        .putString("ExtraData", "").apply();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each branch either handles its action and returns true, or sets openMenuOption, which is
    // started once at the end. Unknown ids return true without starting anything.
    int id = item.getItemId();
    Intent openMenuOption = null;

    if (id == R.id.menu_fav) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Favorites");
      openMenuOption = new Intent(this, RejoiceFlowing.class);
    } else if (id == R.id.menu_notes) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Notes");
      openMenuOption = new Intent(this, ChristChariot.class);
    } else if (id == R.id.menu_high) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Marked");
      openMenuOption = new Intent(this, EitherAbira.class);
    } else if (id == R.id.menu_daily) {
      if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Daily");
      // The saved daily verse list is read by position: 0 chapter count, 1 text, 2 book id, 3 book
      // name, 4 verse number, 5 chapter, 7 background image; index 6 is not used here. An empty
      // list falls back to the random verse screen.
      utils.renewDailyVerse(context, db);
      ArrayList<String> rndVerse = utils.getSavedList(context, "dailyVerse");
      if (rndVerse.size() > 0) {
        int chapQuant = Integer.parseInt(rndVerse.get(0));
        String v_text = rndVerse.get(1);
        int b_id = Integer.parseInt(rndVerse.get(2));
        String b_name = rndVerse.get(3);
        String v_number = rndVerse.get(4);
        int c_number = Integer.parseInt(rndVerse.get(5));
        int imgBg = Integer.parseInt(rndVerse.get(7));
        utils.openDailyVerse(context, "Main", chapQuant, v_text, b_name, v_number, c_number, b_id, imgBg);
        return true;
      } else {
        openMenuOption = new Intent(this, SaintsRememb.class);
        openMenuOption.putExtra("lhastiShovel", "Random");
      }
    } else if (id == R.id.menu_random) {
      if (analytics != null) analytics.logEvent(context, "Chapter menu", "Click", "Random");
      openMenuOption = new Intent(this, SaintsRememb.class);
      openMenuOption.putExtra("lhastiShovel", "Random");
    } else if (id == R.id.menu_night) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Night");
      // Any stored mode other than light switches to light.
      if (modType != AppCompatDelegate.MODE_NIGHT_NO) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        modType = AppCompatDelegate.MODE_NIGHT_NO;
      } else {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        modType = AppCompatDelegate.MODE_NIGHT_YES;
      }

      // The new mode is saved before recreate, so the recreated activity reads it back in onCreate
      // and applies it again.
      prefs.edit().putInt("modType", modType).apply();

      if (hostActivity != null && !hostActivity.isFinishing()) {
        hostActivity.recreate();
      }
      return true;
    } else if (id == R.id.menu_rateus) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Rate Us");
      utils.rateApp(context);
      return true;
    } else if (id == R.id.menu_more) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "More apps");
      openMenuOption = new Intent(android.content.Intent.ACTION_VIEW);
      openMenuOption.setData(Uri.parse(getResources().getString(R.string.bwouldHeard)));
    } else if (id == R.id.menu_feedback) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Feedback");
      Intent i = new Intent(Intent.ACTION_SEND);
      i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.rmzecoQuymr)});
      i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.btcgnqSlept) + ": " + getPackageName());
      i.setType("message/rfc822");
      openMenuOption = Intent.createChooser(i, getResources().getString(R.string.dmenahePnsy));
    } else if (id == R.id.menu_settings) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Settings");
      openMenuOption = new Intent(this, JezebelIncreas.class);
    } else if (id == R.id.menu_ads) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Remove ads");
      // The remove-ads screen opens only when both resource strings are non-empty; otherwise the
      // click only logs the event.
      if (!getResources().getString(R.string.qflightThron).equals("") &&
              !getResources().getString(R.string.rjoyanHearken).equals("")) {
        openMenuOption = new Intent(this, PersonsSamari.class);
      }
    } else if (id == R.id.menu_share) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Share app");
      Intent sharingIntent = new Intent();
      sharingIntent.setAction(Intent.ACTION_SEND);
      sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.zservanWrought));
      // The share text is a string resource followed by a store link built from this package name.
      String shareBody = getResources().getString(R.string.ebrokenhApostl) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
      sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
      sharingIntent.setType("text/plain");
      openMenuOption = Intent.createChooser(sharingIntent, getResources().getString(R.string.xforgoMuch));
    } else if (id == R.id.menu_store) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Store");
      utils.openFeature(context, "str");
      return true;
    } else if (id == R.id.menu_video) {
      if (analytics != null) analytics.logEvent(context, "Home menu", "Click", "Video");
      utils.openFeature(context, "vid");
      return true;
    } else {
      return true;
    }
    // check if app generated intent is null, if not launch it
    if (openMenuOption != null) {
      startActivity(openMenuOption);
    }
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Removes a scroll still waiting in the grid's queue so it cannot fire while the screen is
    // paused.
    if (bookGrid != null && scrollRunnable != null) {
      bookGrid.removeCallbacks(scrollRunnable);
    }
  }

  // ===================== LIFECYCLE =====================
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forward results to the permission helper
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // finish does not return early, so the rest of onResume still runs when the screen is closing.
    if (utils.shouldClose(this))
      finish();

    // Each step of the setting adds a tenth to the scale: fontSize 2 gives 1.2 and fontSize 15
    // gives 2.5.
    utils.applyFontScale(this, getResources().getConfiguration(), 1 + fontSize / 10f);

    Intent notificationIntent = null;

    // pendingExtra names the screen a notification asked for; it is read only in onCreate and
    // cleared once an intent is built, so a recognised value is acted on at most once per
    // creation.
    if (pendingExtra != null && !pendingExtra.equals("")) {
      switch (pendingExtra) {
        case "Remember":
          notificationIntent = new Intent(context, CommaMerci.class);
          // The remember list uses the same positions as the daily list: 0 chapter count, 2 book
          // id, 3 book name, 4 verse, 5 chapter. When the list is empty, CommaMerci still opens,
          // just without extras.
          ArrayList<String> remeVerse = utils.getSavedList(context, "rememberVerse");
          if (remeVerse.size() > 0) {
            int chapQuant = Integer.parseInt(remeVerse.get(0));
            int bookId = Integer.parseInt(remeVerse.get(2));
            String bookName = remeVerse.get(3);
            int chNum = Integer.parseInt(remeVerse.get(5));
            int verNum = Integer.parseInt(remeVerse.get(4));
            notificationIntent.putExtra("Book", bookId);
            notificationIntent.putExtra("Chap", chNum);
            notificationIntent.putExtra("Ver", verNum);
            notificationIntent.putExtra("ChapQuant", chapQuant);
            notificationIntent.putExtra("BookName", bookName);
            notificationIntent.putExtra("Daily", 0);
            notificationIntent.putExtra("lhastiShovel", "Remember");
          }
          break;

        case "Daily":
          notificationIntent = new Intent(context, SaintsRememb.class);
          // Refreshes the daily verse before reading it; this path passes the verse number as an
          // int, while the menu path passes it to openDailyVerse as a string.
          utils.renewDailyVerse(context, db);
          ArrayList<String> rndVerse = utils.getSavedList(context, "dailyVerse");

          if (rndVerse.size() > 0) {
            int chapQuant = Integer.parseInt(rndVerse.get(0));
            String v_text = rndVerse.get(1);
            int b_id = Integer.parseInt(rndVerse.get(2));
            String b_name = rndVerse.get(3);
            int v_number = Integer.parseInt(rndVerse.get(4));
            int c_number = Integer.parseInt(rndVerse.get(5));
            int imgBg = Integer.parseInt(rndVerse.get(7));
            notificationIntent.putExtra("ChapQuant", chapQuant);
            notificationIntent.putExtra("v_text", v_text);
            notificationIntent.putExtra("b_name", b_name);
            notificationIntent.putExtra("v_number", v_number);
            notificationIntent.putExtra("c_number", c_number);
            notificationIntent.putExtra("b_id", b_id);
            notificationIntent.putExtra("imgBg", imgBg);
            notificationIntent.putExtra("lhastiShovel", "Daily");
          }
          break;

        case "Favorites":
          notificationIntent = new Intent(context, RejoiceFlowing.class);
          break;

        case "Notes":
          notificationIntent = new Intent(context, ChristChariot.class);
          break;

        case "Settings":
          notificationIntent = new Intent(context, JezebelIncreas.class);
          break;

        case "Random":
          notificationIntent = new Intent(context, SaintsRememb.class);
          break;
      }

      // A value outside the six cases leaves notificationIntent null, so nothing starts and
      // pendingExtra is kept for the next resume. Otherwise both the field and the preference are
      // cleared before starting, so the same screen does not open again.
      if (notificationIntent != null) {
        pendingExtra = null;

        // Deactivate notification intent
        prefs.edit().putString("ExtraData", "").apply();
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(notificationIntent);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Same close check as onResume, made earlier in the start sequence.
    if (utils.shouldClose(this))
      finish();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
    // A null or already closed cursor is ignored and the grid keeps its current rows.
    if (cursor == null || cursor.isClosed()) return;
    bookAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // On reset the adapter lets go of its cursor and the one it held is closed.
    if (bookAdapter != null) {
      Cursor oldCursor = bookAdapter.swapCursor(null);
      if (oldCursor != null) oldCursor.close();
    }
  }

  /**
   * After 500 ms, selects item position-1 and smooth-scrolls over 120 ms so item position-2 sits
   * at the top. For lastBook 45 on the first tab, item 44 is selected and item 43 comes to the
   * top. Position 0 does nothing, which leaves the grid at the top of a newly loaded list. Only
   * the latest runnable is kept in scrollRunnable, and that one is what onPause and onDestroy
   * remove.
   */
  public void scrollToPosition(final GridView grid, final int position) {
    if (grid == null) return;
    scrollRunnable = new Runnable() {
      @Override
      public void run() {
        if (position > 0) {
          grid.setSelection(position - 1);
          grid.smoothScrollToPositionFromTop(position - 2, 0, 120);
        }
      }
    };
    grid.postDelayed(scrollRunnable, 500);
  }
}
