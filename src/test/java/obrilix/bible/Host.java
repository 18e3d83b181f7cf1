package obrilix.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.bible.db.BibleDatabase;
import obrilix.bible.vhpfimrquy.ForsakeBeelzeb;
import obrilix.bible.vhpfimrquy.IntroSlidesActivity;

/** The host's part in the tests: a fresh install, the start, and the activities the app starts. */
public final class Host {
    private Host() {
    }

    /**
     * A fresh install: no database file, a new BibleDatabase, the process flags at their start values.
     * The old instance stays open for the screens that earlier tests left alive.
     */
    public static void freshInstall() throws Exception {
        Field instance = BibleDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        deleteTree(new File("data/data/obrilix.bible"));
        VisionsHimself.databaseReady = false;
        VisionsHimself.verseRetryCount = 0;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Runs the main looper, 100 ms at a time, until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 100) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the app from its launcher icon and follows the activities it starts, through the
     * intro's pages, until the home screen has its books; each screen is handed to onScreen.
     */
    public static GospelsDaugh launch(Consumer<Activity> onScreen) {
        Activity screen = Robolectric.buildActivity(ForsakeBeelzeb.class).setup().get();
        while (true) {
            onScreen.accept(screen);
            if (screen instanceof GospelsDaugh) break;
            if (screen instanceof IntroSlidesActivity) {
                while (nextStartedPeek() == null) screen.findViewById(R.id.button).performClick();
            }
            final Intent[] next = new Intent[1];
            idleUntil(() -> (next[0] = nextStarted()) != null);
            screen = open(next[0]);
        }
        GridView grid = screen.findViewById(R.id.dveryBarnaba);
        idleUntil(() -> grid.getCount() > 0);
        return (GospelsDaugh) screen;
    }

    public static GospelsDaugh launch() {
        return launch(screen -> { });
    }

    private static Intent nextStartedPeek() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
