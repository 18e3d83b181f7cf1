/*
 * Gives each screen the shared settings, analytics, preferences store and database before the
 * superclass creation runs.
 */
package obrilix.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.bible.db.Analytics;
import app.bible.db.AppSettings;
import app.bible.db.BibleDatabase;

/**
 * The screens' common fields. The database stays open while the screen lives.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    /** The "BiblePreferences" store. */
    protected SharedPreferences prefs;
    protected AppSettings utils;
    protected Analytics analytics;
    protected BibleDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        utils = AppSettings.INSTANCE;
        analytics = Analytics.INSTANCE;
        prefs = utils.getSharedPrefs(this);
        db = BibleDatabase.getInstance(getApplicationContext());
        // Acquired before super.onCreate, so a subclass can query right after its own super call.
        // Each acquire here is matched by the release in onDestroy.
        db.acquireDatabase();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.releaseDatabase();
    }
}
