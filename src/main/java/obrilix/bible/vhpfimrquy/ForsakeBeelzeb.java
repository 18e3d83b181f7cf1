/*
 * Marks the app as running and starts the database setup. It then polls on the main thread until
 * VisionsHimself.databaseReady is set, which happens either during initDatabase or after a
 * background copy. Once the flag is set it starts one next screen, home or intro, and finishes so
 * that Back does not return here.
 */
package obrilix.bible.vhpfimrquy;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.Locale;

import app.bible.db.AppSettings;
import app.bible.db.BibleDatabase;
import obrilix.bible.GospelsDaugh;
import obrilix.bible.VisionsHimself;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher. It prepares the database and, once it is ready, opens the intro on a first run or
 * else the home screen.
 */
public class ForsakeBeelzeb extends AppCompatActivity {
    /**
     * Entries are lowercase because they are matched against the lowercased Build.MANUFACTURER.
     */
    private static final String[] CHINESE_MAKERS = {"huawei", "honor", "oppo", "vivo", "xiaomi", "oneplus", "realme", "meizu"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AppSettings utils = AppSettings.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utils.setRunning(this, true);
        BibleDatabase.getInstance(getApplicationContext()).initDatabase();
        // The first check is posted rather than run, so it happens after onCreate returns; while
        // the flag is false, the same runnable re-posts itself every 100 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (VisionsHimself.databaseReady) {
                    openNext();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        });
    }

    private void openNext() {
        SharedPreferences prefs = utils.getSharedPrefs(this);
        Intent next;
        if (prefs.getBoolean("IntroActivity", false)) {
            next = new Intent(this, GospelsDaugh.class).putExtra("lhastiShovel", "Splash");
        } else {
            // Locale.ROOT keeps the lowercasing independent of the device language, so a maker
            // name compares the same under any locale; the list check needs an exact match on the
            // whole name.
            String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            next = new Intent(this, IntroSlidesActivity.class)
                    .putExtra("Perm_Location", EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    .putExtra("Perm_State", EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE))
                    .putExtra("Perm_Overlay", Settings.canDrawOverlays(this))
                    .putExtra("Perm_Chinese", prefs.getBoolean("Perm_Chinese", false))
                    .putExtra("Perm_Xiaomi", prefs.getBoolean("Perm_Xiaomi", false))
                    .putExtra("Is_Chinese", Arrays.asList(CHINESE_MAKERS).contains(maker))
                    .putExtra("Is_Xiaomi", maker.equals("xiaomi"));
        }
        startActivity(next);
        finish();
    }
}
