package obrilix.bible.foreignlevel;

import android.content.Context;
import android.content.SharedPreferences;

import app.bible.db.AppSettings;

/**
 * The premium state that AppSettings.isPremiumUser reads: a purchase that the billing library
 * accepted and PersonsSamari stored.
 */
public class YoungesUnders {
    private static YoungesUnders instance;
    public boolean premium;

    public static synchronized YoungesUnders getInstance() {
        if (instance == null) {
            instance = new YoungesUnders();
        }
        return instance;
    }

    /** Reads the stored purchase again, at start and after a purchase. */
    public void refresh(Context context) {
        SharedPreferences prefs = AppSettings.INSTANCE.getSharedPrefs(context);
        premium = prefs.getBoolean("isPurchased", false) && prefs.getString("purchaseInfo", null) != null;
    }
}
