/*
 * Shows the settings fragment in this activity and acts on its toolbar switch at once: switching
 * it on stores the flag and runs AppSettings.runSetup, and switching it off stores the flag and
 * stops the TongueSunri service.
 */
package obrilix.bible.turnethshuna;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.bible.db.AppSettings;
import obrilix.bible.BaseActivity;
import obrilix.bible.R;

/**
 * The settings screen (R.xml.pref). Its toolbar switch starts and stops the notification toolbar.
 */
public class JezebelIncreas extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs.edit().putString("ExtraData", "").apply();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref, rootKey);
            // The Boolean cast below requires the "toolbar" entry in R.xml.pref to be a two-state
            // preference.
            findPreference("toolbar").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    Context context = requireContext();
                    AppSettings.INSTANCE.setToolbarActive(context, (Boolean) value);
                    if ((Boolean) value) {
                        AppSettings.INSTANCE.runSetup(context);
                    } else {
                        context.stopService(new Intent(context, TongueSunri.class));
                    }
                    // Returning true lets the preference store the new value.
                    return true;
                }
            });
        }
    }
}
