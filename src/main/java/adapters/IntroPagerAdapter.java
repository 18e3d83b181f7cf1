/*
 * Builds the intro's pager. The adapter turns each entry of a list of page types into a new
 * IntroPage fragment that carries the type as its "type" argument. The page reads that type back
 * to pick its text from the intro_texts array and to decide what its button does. The page count
 * is the list's size.
 */
package adapters;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import app.bible.db.AppSettings;
import obrilix.bible.R;

/**
 * The intro's pages, one per page type: 0 first, 1 location, 2 phone state, 3 overlay, 4 Chinese
 * maker, 5 Xiaomi, 6 last.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {
    /**
     * Held as given, so position n shows page type pageTypes.get(n) and the list's order is the
     * pages' order.
     */
    private final List<Integer> pageTypes;

    public IntroPagerAdapter(FragmentManager manager, int behavior, List<Integer> pageTypes) {
        super(manager, behavior);
        this.pageTypes = pageTypes;
    }

    @Override
    public Fragment getItem(int position) {
        IntroPage page = new IntroPage();
        Bundle args = new Bundle();
        // Fragment arguments survive the framework recreating the page, so onCreateView can always
        // read the type back.
        args.putInt("type", pageTypes.get(position));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }

    /** One page: its text and, on a permission page, the button that asks for it. */
    public static class IntroPage extends Fragment {
        /**
         * Indexed by page type; only types 1 and 2 reach it, because type 0 hides the button.
         */
        private static final String[] PERMISSIONS = {null, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE};
        /**
         * Indexed by page type; only the entries at 4 and 5 are keys, and they are written to the
         * "BiblePreferences" store.
         */
        private static final String[] MAKER_FLAGS = {null, null, null, null, "Perm_Chinese", "Perm_Xiaomi"};

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View page = inflater.inflate(R.layout.intro_page, container, false);
            final int type = getArguments().getInt("type");
            ((TextView) page.findViewById(R.id.intro_text)).setText(getResources().getStringArray(R.array.intro_texts)[type]);
            Button ask = page.findViewById(R.id.intro_button);
            // Types 0 and 6 have nothing to ask for, so their pages show text only.
            ask.setVisibility(type >= 1 && type <= 5 ? View.VISIBLE : View.GONE);
            ask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri packageUri = Uri.parse("package:" + v.getContext().getPackageName());
                    // For types 1 and 2, a runtime permission request whose request code is the
                    // page type, for example 2 for phone state.
                    if (type <= 2) {
                        requestPermissions(new String[]{PERMISSIONS[type]}, type);
                    } else if (type == 3) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri));
                    } else {
                        // The flag is set as soon as the user is sent to the app's system settings
                        // page, before anything is granted there.
                        AppSettings.INSTANCE.getSharedPrefs(v.getContext()).edit().putBoolean(MAKER_FLAGS[type], true).apply();
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
                    }
                }
            });
            return page;
        }
    }
}
