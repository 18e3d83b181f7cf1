/*
 * Handles taps from the toolbar notification on the IntentService worker thread and turns each
 * button's action string into an activity to open. The action is logged and stored under
 * "ExtraData". Users who are not premium and have interstitials enabled are sent to ForsakeBeelzeb
 * with the action as an extra. Everyone else goes straight to the screen mapped to that action.
 * The "Daily" action also renews the daily verse and copies its fields into the intent.
 */
package obrilix.bible.turnethshuna;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import obrilix.bible.GospelsDaugh;
import obrilix.bible.vhpfimrquy.ChristChariot;
import obrilix.bible.vhpfimrquy.CommaMerci;
import obrilix.bible.vhpfimrquy.ForsakeBeelzeb;
import obrilix.bible.vhpfimrquy.RejoiceFlowing;
import obrilix.bible.vhpfimrquy.SaintsRememb;

import app.bible.db.Analytics;
import app.bible.db.AppSettings;
import app.bible.db.BibleDatabase;

public class YourselAccordi extends IntentService {

    private final Analytics analytics = Analytics.INSTANCE;
    private final AppSettings appSettings = AppSettings.INSTANCE;

    public YourselAccordi() {
        // The name given here is used for the IntentService worker thread.
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Context context = getApplicationContext();
        Intent notificationIntent = null;
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            analytics.logEvent(context,"Toolbar","Action", action);
        }
        // Written even when the intent is null; a null action passed to putString removes the
        // "ExtraData" key.
        appSettings.getSharedPrefs(context).edit().putString("ExtraData", action).apply();

        if (action != null) {
            if (!appSettings.isPremiumUser(context) && appSettings.isInterstitialEnabled(context)) {
                notificationIntent = new Intent(context, ForsakeBeelzeb.class);
                // Keeps the tapped action available to ForsakeBeelzeb, since the intended screen
                // is not opened on this path.
                notificationIntent.putExtra("Action", action);
            } else {
                // "Remember" has no button in TongueSunri's toolbar but still maps to CommaMerci.
                // Any unknown action leaves notificationIntent null, so nothing is opened.
                switch (action) {
                    case "Random":
                        notificationIntent = new Intent(context, SaintsRememb.class);
                        break;
                    case "Remember":
                        notificationIntent = new Intent(context, CommaMerci.class);
                        break;
                    case "Bible":
                        notificationIntent = new Intent(context, GospelsDaugh.class);
                        break;
                    case "Daily":
                        notificationIntent = new Intent(context, SaintsRememb.class);
                        // The saved verse is renewed before "dailyVerse" is read, so the extras
                        // carry the current verse.
                        appSettings.renewDailyVerse(context, BibleDatabase.getInstance(context));
                        ArrayList<String> dailyItem = appSettings.getSavedList(context, "dailyVerse");
                        // List indices map to extras as 0 ChapQuant, 1 v_text, 2 b_id, 3 b_name, 4
                        // v_number, 5 c_number and 7 imgBg; index 6 is not read. With an empty
                        // list, SaintsRememb opens without any extras.
                        if (dailyItem.size() > 0) {
                            int chapQuant = Integer.parseInt(dailyItem.get(0));
                            String verseText = dailyItem.get(1);
                            int bookId = Integer.parseInt(dailyItem.get(2));
                            String bookName = dailyItem.get(3);
                            int v_number = Integer.parseInt(dailyItem.get(4));
                            int c_number = Integer.parseInt(dailyItem.get(5));
                            int imgBg = Integer.parseInt(dailyItem.get(7));
                            notificationIntent.putExtra("ChapQuant", chapQuant);
                            notificationIntent.putExtra("v_text", verseText);
                            notificationIntent.putExtra("b_name", bookName);
                            notificationIntent.putExtra("v_number", v_number);
                            notificationIntent.putExtra("c_number", c_number);
                            notificationIntent.putExtra("b_id", bookId);
                            notificationIntent.putExtra("imgBg", imgBg);
                            // Marks the intent as Daily; the "Random" case opens the same activity
                            // without this marker or the verse extras.
                            notificationIntent.putExtra("lhastiShovel", "Daily");
                        }
                        break;
                    case "Notes":
                        notificationIntent = new Intent(context, ChristChariot.class);
                        break;
                    case "Favorites":
                        notificationIntent = new Intent(context, RejoiceFlowing.class);
                        break;
                    case "Settings":
                        notificationIntent = new Intent(context, JezebelIncreas.class);
                        break;
                    default:
                        break;
                }
            }
            if (notificationIntent != null) {
                // A service has no task of its own, so NEW_TASK is needed to start an activity.
                // CLEAR_TOP closes any activities above an existing instance of the target.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(notificationIntent);
            }
        }
    }
}
