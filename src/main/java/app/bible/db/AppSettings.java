package app.bible.db;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obrilix.bible.GospelsDaugh;
import obrilix.bible.R;
import obrilix.bible.VisionsHimself;
import obrilix.bible.foreignlevel.YoungesUnders;
import obrilix.bible.turnethshuna.TongueSunri;
import obrilix.bible.vhpfimrquy.CommaMerci;
import obrilix.bible.vhpfimrquy.SaintsRememb;
import obrilix.bible.vhpfimrquy.TravaiBecaus;

/**
 * The app's settings and the helpers every screen shares. Settings live in the "BiblePreferences"
 * store; the switches of the settings screen live in the default store.
 */
public class AppSettings {
    public static final AppSettings INSTANCE = new AppSettings();

    /** The colour sheet's mark colours; a verse's mark code is the index of its key plus one. */
    private static final String[] MARK_KEYS = {"useparaAsideit", "ptookNames", "yjerusKriwc", "astrifBep",
            "lwisehAmazia", "hhvmbrNebat", "pdisguisKifyt", "kchrisJoshua", "tstonesYours", "dcitieTheew"};
    private static final int[] MARK_COLORS = {R.color.useparaAsideit, R.color.ptookNames, R.color.yjerusKriwc,
            R.color.astrifBep, R.color.lwisehAmazia, R.color.hhvmbrNebat, R.color.pdisguisKifyt,
            R.color.kchrisJoshua, R.color.tstonesYours, R.color.dcitieTheew};
    /** The pictures a shared or daily verse is drawn over; imgBg is an index into this array. */
    private static final int[] BACKGROUNDS = {R.drawable.bg_verse_0, R.drawable.bg_verse_1, R.drawable.bg_verse_2};

    public SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    /** The notes' date, stored as "yyyy-MM-dd HH:mm:ss", in the user's date format. */
    public String formatDate(String date) {
        try {
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /** The app's texts are stored as plain text under the only encoding it stores, "DEFAULT". */
    public String decodeText(String text, String encoding) {
        return text;
    }

    /** True only once a purchase that the billing library accepted is stored. */
    public boolean isPremiumUser(Context context) {
        return YoungesUnders.getInstance().premium;
    }

    public boolean isInterstitialEnabled(Context context) {
        return isFeatureEnabled(context, "interstitial");
    }

    public ArrayList<String> getSavedList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(getSharedPrefs(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    public void saveList(Context context, String key, ArrayList<String> list) {
        getSharedPrefs(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /**
     * Saves a verse from BibleDatabase.getVerseOfDay (numero, libro, capitulo, book name, text) as
     * the verse of the day: 0 ChapQuant, 1 text, 2 book, 3 book name, 4 verse, 5 chapter, 6 the day
     * it was drawn, 7 background.
     */
    public void saveDailyVerse(Context context, ArrayList<String> verse, int chapQuant, int background) {
        saveList(context, "dailyVerse", new ArrayList<>(Arrays.asList(String.valueOf(chapQuant), verse.get(4),
                verse.get(1), verse.get(3), verse.get(0), verse.get(2), today(), String.valueOf(background))));
    }

    /**
     * A verse of the day saved on an earlier day gives way to the next one from the database, which
     * is held open only for that.
     */
    public void renewDailyVerse(Context context, BibleDatabase db) {
        ArrayList<String> daily = getSavedList(context, "dailyVerse");
        if (!daily.isEmpty() && !daily.get(6).equals(today())) {
            db.acquireDatabase();
            ArrayList<String> next = db.getVerseOfDay();
            if (!next.isEmpty()) {
                saveDailyVerse(context, next, db.getChapterCount(Integer.parseInt(next.get(1))), getShareImageStyle(context));
            }
            db.releaseDatabase();
        }
    }

    private String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis());
    }

    public void setToolbarServiceRunning(Context context, boolean running) {
        getSharedPrefs(context).edit().putBoolean("toolbarRunning", running).apply();
    }

    /** The settings screen's toolbar switch. Once it is on, the toolbar offer is no longer shown. */
    public void setToolbarActive(Context context, boolean active) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("toolbar", active).apply();
        if (active) getSharedPrefs(context).edit().putInt("rateMeTool", 1).apply();
    }

    /** False once the user leaves through the exit dialog; the launcher sets it again. */
    public void setRunning(Context context, boolean running) {
        getSharedPrefs(context).edit().putBoolean("isRunning", running).apply();
    }

    public void setActive(boolean active, Activity activity) {
        getSharedPrefs(activity).edit().putBoolean("isActive", active).apply();
    }

    /** A screen brought back from the recent apps after the user left through the exit dialog. */
    public boolean shouldClose(Activity activity) {
        return !getSharedPrefs(activity).getBoolean("isRunning", true)
                && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    public void setupWindow(Context context, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /** Default time of the verse of the day. */
    public String getVerTime() {
        return "08:00";
    }

    /** The toolbar is started again at each launch while its switch is on. */
    public boolean needsSetup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("toolbar", false);
    }

    public void runSetup(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, TongueSunri.class));
    }

    /** The "tool" dialog offers the notification toolbar. */
    public Dialog showDialog(final Context context, String type) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.tool_offer)
                .setPositiveButton(R.string.amercyKnowet, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setToolbarActive(context, true);
                        runSetup(context);
                    }
                })
                .setNegativeButton(R.string.lconsterFtavp, null)
                .show();
    }

    public boolean canShowPromo(Context context) {
        return isFeatureEnabled(context, "promo");
    }

    /** Invites the user to the other apps of the store page. */
    public Dialog showPromoDialog(final Context context, AppCompatActivity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.promo_text)
                .setPositiveButton(R.string.promo_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, context.getString(R.string.bwouldHeard));
                    }
                })
                .setNegativeButton(R.string.lconsterFtavp, null)
                .create();
        if (!activity.isFinishing()) dialog.show();
        return dialog;
    }

    public void blockClicks(final View view, int millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    /** Stores the shipped settings, "key:value" each, that no screen writes. */
    public void applyConfig(String[] config) {
        SharedPreferences.Editor editor = getSharedPrefs(VisionsHimself.getAppContext()).edit();
        for (String entry : config) {
            String[] pair = entry.split(":");
            editor.putInt(pair[0], Integer.parseInt(pair[1]));
        }
        editor.apply();
    }

    public boolean isFeatureEnabled(Context context, String key) {
        return getSharedPrefs(context).getInt(key, 0) == 1;
    }

    public boolean shouldUseChromeClient(Context context) {
        return isFeatureEnabled(context, "chromeClient");
    }

    /** Opens the web page of a feature: "str" the store, "vid" the videos. */
    public void openFeature(Context context, String key) {
        start(context, new Intent(context, TravaiBecaus.class).putExtra("whoUrl", key));
    }

    public void openDailyVerse(Context context, String source, int chapQuant, String vText, String bName,
                               String vNumber, int cNumber, int bId, int imgBg) {
        start(context, new Intent(context, SaintsRememb.class).putExtra("ChapQuant", chapQuant)
                .putExtra("v_text", vText).putExtra("b_name", bName).putExtra("v_number", Integer.parseInt(vNumber))
                .putExtra("c_number", cNumber).putExtra("b_id", bId).putExtra("imgBg", imgBg)
                .putExtra("lhastiShovel", source));
    }

    /** Opens chapter "chapter" of book bookId (libros._id) at verse "verse" in the reader. */
    public void openChapter(Context context, String book, int chapter, int bookId, int verse, int chapterCount,
                            int daily, String source) {
        start(context, new Intent(context, CommaMerci.class).putExtra("Book", bookId).putExtra("Chap", chapter)
                .putExtra("Ver", verse).putExtra("ChapQuant", chapterCount).putExtra("BookName", book)
                .putExtra("Daily", daily).putExtra("lhastiShovel", source));
    }

    public void rateApp(Context context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void applyFontScale(Activity activity, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.scaledDensity = scale * metrics.density;
        activity.getResources().updateConfiguration(configuration, metrics);
    }

    /** Records the intro as done and opens the home screen. */
    public void completeActivity(Context context, String name) {
        getSharedPrefs(context).edit().putBoolean(name, true).apply();
        start(context, new Intent(context, GospelsDaugh.class).putExtra("lhastiShovel", name));
        if (context instanceof Activity) ((Activity) context).finish();
    }

    public String getUserId(Context context) {
        SharedPreferences prefs = getSharedPrefs(context);
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        return userId;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** AES-CBC under a key drawn from the package name, with a random IV put before the Base64 text. */
    public String encrypt(String text) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("obrilix.bible".getBytes("UTF-8")), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** length "SHORT" or "LONG"; kind 0 a notice, 1 favourites, 3 marks. */
    public void showSnackbar(Context context, View root, String message, String length, int kind) {
        Snackbar.make(root, message, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    /** Share text for "FB" (a quote), "WA" (WhatsApp, reference in bold) and "Other" (with the app's link). */
    public String buildShareText(Context context, String target, String book, String chapter, String verse, String text) {
        String reference = book + " " + chapter + ":" + verse;
        switch (target) {
            case "FB":
                return "\"" + text + "\" " + reference;
            case "WA":
                return "*" + reference + "*\n" + text;
            default:
                return reference + "\n" + text + "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
    }

    public boolean isWhatsAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Draws the verse and its reference over background "style" into a PNG and shares it. */
    public void shareAsImage(Context context, String source, int chapterCount, String text, String book, String verse,
                             int chapter, int bookId, int style) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = ContextCompat.getDrawable(context, BACKGROUNDS[style]);
        background.setBounds(0, 0, 1080, 1080);
        background.draw(canvas);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        String content = text + "\n\n" + book + " " + chapter + ":" + verse;
        StaticLayout layout = StaticLayout.Builder.obtain(content, 0, content.length(), paint, 920)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.translate(80, (1080 - layout.getHeight()) / 2f);
        layout.draw(canvas);
        File file = new File(new File(context.getCacheDir(), "images"), "verse.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Analytics.INSTANCE.logEvent(context, source, "Share as image", "Error: " + e);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(send, context.getString(R.string.hstreeFvsgb)));
    }

    /** A background for a verse picture, chosen at random. */
    public int getShareImageStyle(Context context) {
        return new Random().nextInt(BACKGROUNDS.length);
    }

    public int getBackground(int style) {
        return BACKGROUNDS[style];
    }

    public int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public int getMarkCode(String key) {
        return Arrays.asList(MARK_KEYS).indexOf(key) + 1;
    }

    public String getMarkColorName(int markCode) {
        return MARK_KEYS[markCode - 1];
    }

    public int getMarkColor(Context context, String key) {
        return ContextCompat.getColor(context, MARK_COLORS[getMarkCode(key) - 1]);
    }

    public void animateBackgroundColor(Context context, final View view, int fromColor, int toColor, int duration, int delay) {
        ValueAnimator animator = ValueAnimator.ofArgb(fromColor, toColor);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** The row at a list position, header included, laid out or not. */
    public View getViewByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        if (position < first || position >= first + listView.getChildCount()) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - first);
    }
}
