/*
 * Trampoline activity that applies the saved night mode, logs that settings were opened from a
 * notification, launches JezebelIncreas and then finishes at once, so nothing of its own is ever
 * shown.
 */
package obrilix.bible.turnethshuna;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import app.bible.db.Analytics;
import obrilix.bible.BaseActivity;

public class AgainstJbgye extends BaseActivity {

    int modType;
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to MODE_NIGHT_NO when no "modType" has been saved; prefs is inherited from
        // BaseActivity.
        modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(modType);
        Analytics.INSTANCE.logEvent(this, "Settings", "Open", "From notification");
        Intent intent = new Intent(this, JezebelIncreas.class);
        // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }
}
