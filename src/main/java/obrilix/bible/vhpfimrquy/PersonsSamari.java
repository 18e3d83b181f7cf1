/*
 * Lets the user buy one subscription through the anjlab BillingProcessor and records the result.
 * onCreate reads the product id and key from resources, enables the buy button from two preference
 * values, and starts the processor. The processor later calls onBillingInitialized, which sets
 * purchaseReady, and the buy tap checks that flag before subscribing. A valid onProductPurchased
 * writes an encrypted purchase record and isPurchased to prefs, then offers a restart. Both
 * onPause and onDestroy release the processor and null it, so a buy tap after the screen has
 * paused does nothing.
 */
package obrilix.bible.vhpfimrquy;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.PurchaseInfo;

import obrilix.bible.BaseActivity;
import obrilix.bible.R;
import obrilix.bible.VisionsHimself;
import obrilix.bible.foreignlevel.YoungesUnders;

import com.anjlab.android.iab.v3.BillingProcessor;

/**
 * Subscription screen. Of the IBillingHandler callbacks, onProductPurchased stores a purchase,
 * onBillingError reports an error and onBillingInitialized marks purchasing as ready.
 */
public class PersonsSamari extends BaseActivity implements BillingProcessor.IBillingHandler {

    private BillingProcessor billingProcessor;
    private int fontSize;
    /**
     * Static, so the value read in onCreate is shared by every instance of this screen; in
     * onProductPurchased the parameter of the same name hides it.
     */
    private static String productId;

    private String   userId;
    private AppCompatActivity activity;
    /**
     * False until the processor reports onBillingInitialized; the buy tap will not subscribe
     * before then.
     */
    private boolean  purchaseReady;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts like the back key and consumes the event; other items go to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whereas_bread);
        VisionsHimself.counter = 0;

        androidx.appcompat.app.ActionBar actionBar  = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); }
        activity = this;
        utils.setupWindow(context, getWindow());
        if (analytics != null) { analytics.logScreen(this, "Subscription"); }

        productId = context.getResources().getString(R.string.qflightThron);
        final String key = context.getResources().getString(R.string.rjoyanHearken);

        // Missing keys count as not purchased and, for canbuy, as 0, which disables buying.
        final boolean isPurchased = prefs.getBoolean("isPurchased", false);
        final boolean canBuy = prefs.getInt("canbuy", 0) != 0;

        userId = utils.getUserId(context);
        // The default size comes from a string resource; Integer.parseInt throws
        // NumberFormatException if that text is not a whole number.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.tinhabPedah)));
        // removeAds is set to 1 each time this screen is created, whether or not a purchase
        // follows.
        prefs.edit().putInt("removeAds", 1).apply();

        // The processor is bound to the application context rather than the activity, and its
        // callbacks arrive on this object.
        billingProcessor = new BillingProcessor(context.getApplicationContext(), "YOUR_LICENSE_KEY", key, this);
        billingProcessor.initialize();

        Button repo = findViewById(R.id.buy);
        // Example: isPurchased false and canbuy 2 leave the button enabled, while canbuy 0 or a
        // stored purchase disables it.
        if (isPurchased || !canBuy) { repo.setEnabled(false); }

        repo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A purchase starts only when every check passes: billingProcessor is still held
                // (onPause nulls it), the network is up, onBillingInitialized has run, and the three BillingProcessor checks
                // return true. Otherwise the tap is silently ignored.
                if (billingProcessor != null && utils.isNetworkAvailable(context)) {

                    if (purchaseReady && BillingProcessor.isIabServiceAvailable(context.getApplicationContext())) {

                        if (billingProcessor.isConnected() && billingProcessor.isSubscriptionUpdateSupported()) {
                            // subscribe starts the store's purchase flow for the shared productId;
                            // the outcome comes back through onProductPurchased or onBillingError.
                            billingProcessor.subscribe(activity, productId);
                        }
                    }
                }
            }
        });

        TextView button = findViewById(R.id.xshephHuntin);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg) {
                if (utils.isNetworkAvailable(context)) {
                    // Opens the store's subscription management page for this product and app
                    // package; with no network the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName())));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Releasing here, not only in onDestroy, means the processor is gone once the screen
        // leaves the foreground; onResume does not build a new one, so only a fresh onCreate
        // restores it.
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each step of fontSize adds a tenth to the scale: 3 gives 1.3.
        utils.applyFontScale(this, getResources().getConfiguration(), 1 + fontSize / 10f);
        // ExtraData is overwritten with an empty string on every resume.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPurchaseHistoryRestored() { }

    @Override
    public void onBillingError(int errcode, Throwable error) {
        // If error is null, the logged text ends in "null" from string concatenation.
        if (analytics != null) { analytics.logEvent(context, "Subscription", "Result", "Error: " + error); }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.qyourDuhko), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo purchaseInfo) {
        // Only a non-null purchaseInfo that also passes billingProcessor.isValidPurchaseInfo is stored. Anything
        // else is logged as an invalid market and shows the error toast.
        if (purchaseInfo != null && billingProcessor.isValidPurchaseInfo(purchaseInfo)) {
            // purchaseTime is a Date; getTime gives milliseconds since the epoch, which is stored
            // as purchaseState.
            long purchaseTime = (purchaseInfo.purchaseData.purchaseTime).getTime();
            String purchaseToken     = purchaseInfo.purchaseData.purchaseToken;
            String purchaseOrderId   = String.valueOf(purchaseInfo.purchaseData.purchaseTime);
            String responseData      = purchaseInfo.responseData;
            String purchaseState     = String.valueOf(purchaseTime);
            String purchaseSignature = purchaseInfo.purchaseData.orderId;
            String mPurchaseItems    = String.valueOf(purchaseInfo.purchaseData.purchaseState);
            String originalJson      = (purchaseInfo.purchaseData.autoRenewing ? "1" : "0");
            // Nine pipe-separated fields in this order: user id, the reported product id, token,
            // purchase time as Date text, the same time in milliseconds, raw response data, order
            // id, purchase state number, and 1 or 0 for auto-renewing.
            String signature         = userId             + "|" + productId + "|" + purchaseToken + "|" + purchaseOrderId + "|" +
                                       purchaseState      + "|" + responseData + "|" + purchaseSignature + "|" + mPurchaseItems + "|" +
                                       originalJson;

            SharedPreferences.Editor editor = prefs.edit();
            // The record is stored only in encrypted form under purchaseInfo, and isPurchased goes
            // into the same apply so both are written together.
            editor.putString("purchaseInfo", utils.encrypt(signature));
            editor.putBoolean("isPurchased", true);
            editor.apply();

            // Runs only for a valid purchase, after the record has been saved.
            YoungesUnders.getInstance().refresh(context);

            if (analytics != null) { analytics.logEvent(context, "Subscription", "Result", "Success"); }
            showRestartDialog();
        } else {
            if (analytics != null) { analytics.logEvent(context, "Subscription", "Result", "Error: Invalid market"); }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.qyourDuhko), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBillingInitialized() {
        purchaseReady = true;
    }

    private void showRestartDialog() {
        // Builds a title-less dialog with one button that restarts the app; setCancelable(false)
        // keeps back key and outside taps from closing it.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.treasur_jehova, null);
        Button button = ll.findViewById(R.id.kmasteProvoke);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Relaunch the app through an alarm, then exit the process
                Intent i = new Intent(PersonsSamari.this, ForsakeBeelzeb.class);
                int flagCust = PendingIntent.FLAG_CANCEL_CURRENT;
                // From Android 12 (API S) a PendingIntent must declare mutability, so
                // FLAG_IMMUTABLE is added there; FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent with the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { flagCust = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT; }
                PendingIntent pi = PendingIntent.getActivity(PersonsSamari.this, 3432456, i, flagCust);

                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The alarm fires 100 ms later on wall-clock time and System.exit ends the process
                // right after scheduling, so ForsakeBeelzeb starts in a new process; without an
                // alarm service the app just exits.
                if (mgr != null) { mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi); }
                System.exit(0);
            }
        });

        dialog.setContentView(ll);
        dialog.setCancelable(false);

        // Showing a dialog for a finishing activity fails with a bad window token, so it is
        // skipped then.
        if (activity != null && !activity.isFinishing()) { dialog.show(); }
    }
}
