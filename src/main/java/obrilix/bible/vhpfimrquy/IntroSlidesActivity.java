/*
 * Builds an intro slideshow whose pages depend on which permissions the launching intent reports
 * as granted, the device flags it carries and two stored settings. onCreate collects page type
 * codes into pageTypes, hands that list to IntroPagerAdapter behind a ViewPager, and links the
 * pager to a TabLayout. The button moves forward one page at a time. Once the page-change listener
 * has set its text to the finish label, pressing it on the last page completes the intro. onResume
 * applies a font scale derived from the stored fontSize.
 */
package obrilix.bible.vhpfimrquy;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import adapters.IntroPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;

public class IntroSlidesActivity extends BaseActivity {
    private ViewPager pager;
    private Button nextButton;
    private int pageCount;

    /**
     * These are filled from the intent extras and from preferences in onCreate. Flags missing from
     * the extras stay false, and the settings stay 0 when prefs is null, which changes which pages
     * appear.
     */
    private int findSetting;
    private boolean locationPermGranted;
    private boolean statePermGranted;
    private boolean overlayPermGranted;
    private boolean chinesePermGranted;
    private boolean xiaomiPermGranted;
    private int stateSetting;
    private int fontSize;
    private boolean isChinese = false;
    private boolean isXiaomi = false;
    /**
     * Holds page type codes in display order, from 0 first to 6 last. The list always holds at
     * least these two codes, so pageCount is at least 2.
     */
    private List<Integer> pageTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.round_consid);
        utils.setupWindow(context, getWindow());
        if (analytics != null) analytics.logScreen(this, "Intro");

        // Read permission and device flags from the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            locationPermGranted= extras.getBoolean("Perm_Location");
            statePermGranted = extras.getBoolean("Perm_State");
            overlayPermGranted = extras.getBoolean("Perm_Overlay");
            chinesePermGranted = extras.getBoolean("Perm_Chinese");
            xiaomiPermGranted = extras.getBoolean("Perm_Xiaomi");
            isChinese = extras.getBoolean("Is_Chinese");
            isXiaomi = extras.getBoolean("Is_Xiaomi");
        }
        if (prefs != null) {
            // The defaults come from string resources, so each must parse as an integer or
            // Integer.parseInt throws here.
            findSetting = prefs.getInt("find", Integer.parseInt(getString(R.string.tancienQgbwy)));
            stateSetting = prefs.getInt("state", Integer.parseInt(getString(R.string.tlamenteTvrgw)));
            fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.tinhabPedah)));
        }

        // First page is always shown
        pageTypes.add(0);
        // Location permission page
        if (!locationPermGranted && findSetting == 1) pageTypes.add(1);
        // State permission page
        if (!statePermGranted && stateSetting == 1) pageTypes.add(2);
        // Overlay permission page
        if (!overlayPermGranted && stateSetting == 1) pageTypes.add(3);
        // Page for Chinese devices
        if (isChinese && !chinesePermGranted) pageTypes.add(4);
        // Page for Xiaomi devices
        if (isXiaomi && !xiaomiPermGranted) pageTypes.add(5);
        // Last page is always shown
        pageTypes.add(6);

        pager = findViewById(R.id.fpetitFoolis);
        TabLayout tab = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);
        // Pages 2 and 3 both depend on stateSetting. For example, location not granted with find
        // 1, state granted, overlay not granted with state 1, and neither device flag gives [0, 1,
        // 3, 6], so the adapter shows four pages.
        IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pageTypes);
        pager.setAdapter(adapter);
        tab.setupWithViewPager(pager);
        // pageCount is read once here, and both listeners compare against it, so pageTypes must
        // not change after this point.
        pageCount = adapter.getCount();

        // Move focus to next page
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the intro when the last page's button is pressed
                if (getResources().getString(R.string.mperfumeCaptai).contentEquals(nextButton.getText()) && pager.getCurrentItem() + 1 == pageCount) {
                    utils.completeActivity(context, "IntroActivity");
                }

                // This also runs after completeActivity, so a finishing click also asks the pager
                // for the next index.
                if ((pager.getCurrentItem()) < pageCount) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing on page scrolling
            }

            @Override
            public void onPageSelected(int position) {
                // Change button text to finish on last page
                TextView view = nextButton;
                // With four pages, position 3 shows the finish label and positions 0 to 2 show the
                // next label.
                if (position == pageCount - 1) view.setText(R.string.mperfumeCaptai);
                else view.setText(R.string.eremissiSyria);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing on scroll state changes
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the scale a tenth a step: fontSize 3 gives 1.3.
        float myFontSize = 1 + fontSize / 10f;
        // This is applied on every resume, using the fontSize read once in onCreate.
        utils.applyFontScale(this, getResources().getConfiguration(), myFontSize);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
