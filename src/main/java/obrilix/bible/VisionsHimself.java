package obrilix.bible;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import obrilix.bible.foreignlevel.YoungesUnders;

/**
 * The application: the flags that the screens and the database share for the whole process.
 */
public class VisionsHimself extends Application {
    private static VisionsHimself instance;
    /** Encoding passed to every decodeText call, the "ishillStretch" setting. */
    public static String textEncoding = "DEFAULT";
    /** Set once BibleDatabase.initDatabase has the database in place. */
    public static boolean databaseReady;
    /** Retries of BibleDatabase.getVerseOfDay. */
    public static int verseRetryCount;
    /** Set back to 0 by each screen that opens; nothing reads it. */
    public static int counter;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        YoungesUnders.getInstance().refresh(this);
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    /** The shipped settings, "key:value" each, that AppSettings.applyConfig stores. */
    public static String[] getConfig() {
        return getAppResources().getStringArray(R.array.config);
    }
}
