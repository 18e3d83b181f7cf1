/*
 * Drives the verse screen through the home menu, the toolbar service and direct calls under
 * Robolectric. What the screen shows is checked against the database file and the saved
 * "dailyVerse" list. That list has eight entries: index 0 is the chapter count, 1 the text, 2 the
 * book id, 3 the book name, 4 the verse, 5 the chapter, 6 the date and 7 the background. Each test
 * starts from Host.freshInstall and follows started intents one at a time through
 * Host.nextStarted.
 */
package obrilix.bible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.bible.db.AppSettings;
import obrilix.bible.turnethshuna.SeasonIndxc;
import obrilix.bible.turnethshuna.YourselAccordi;
import obrilix.bible.vhpfimrquy.CommaMerci;
import obrilix.bible.vhpfimrquy.SaintsRememb;

/**
 * Native graphics give real bitmap encoding and real text layout, which the PNG test and the
 * line-box test depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyVerseTest {
    private static final AppSettings UTILS = AppSettings.INSTANCE;

    @Before
    public void setUp() throws Exception {
        Host.freshInstall();
    }

    /** Picks a home menu item and opens the verse screen it starts. */
    private static SaintsRememb menu(GospelsDaugh home, int item) {
        shadowOf(home).clickMenuItem(item);
        Intent started = Host.nextStarted();
        assertEquals(SaintsRememb.class.getName(), started.getComponent().getClassName());
        return Host.open(started);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static List<String> savedDaily() {
        return UTILS.getSavedList(RuntimeEnvironment.getApplication(), "dailyVerse");
    }

    /** The text the database holds for a reference "Book chapter:verse", or null. */
    private static String databaseText(String reference) {
        // Splitting on a space or colon turns "Psalms 23:1" into Psalms, 23 and 1 for the three
        // placeholders, so only one-word book names work.
        String[] parts = reference.split("[ :]");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase("data/data/obrilix.bible/databases/bible.db", null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT texto FROM versiculos v JOIN libros l ON v.libro = l._id"
                     + " WHERE l.nombre = ? AND v.capitulo = ? AND v.numero = ?", parts)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void assertShowsDatabaseVerse(SaintsRememb screen) {
        String reference = text(screen, R.id.verse_reference);
        // The reference also serves as the failure message.
        assertEquals(reference, databaseText(reference), text(screen, R.id.verse_text));
    }

    @Test
    public void dailyWithoutSavedVerseShowsOneFromTheDatabaseSavesItAndShowsItAgain() {
        GospelsDaugh home = Host.launch();
        SaintsRememb first = menu(home, R.id.menu_daily);
        // With nothing saved, the menu starts the screen with the "Random" tag; the second visit
        // below gets "Main" because a verse is saved by then.
        assertEquals("Random", first.getIntent().getStringExtra("lhastiShovel"));
        assertShowsDatabaseVerse(first);
        List<String> saved = savedDaily();
        assertEquals(8, saved.size());
        assertEquals(text(first, R.id.verse_text), saved.get(1));
        // The reference is rebuilt from indexes 3, 5 and 4: book name, chapter, verse.
        assertEquals(text(first, R.id.verse_reference), saved.get(3) + " " + saved.get(5) + ":" + saved.get(4));

        SaintsRememb second = menu(home, R.id.menu_daily);
        assertEquals("Main", second.getIntent().getStringExtra("lhastiShovel"));
        assertEquals(text(first, R.id.verse_text), text(second, R.id.verse_text));
        assertEquals(text(first, R.id.verse_reference), text(second, R.id.verse_reference));
        assertEquals(saved, savedDaily());

        // A fresh launch on the same day must keep the saved verse.
        SaintsRememb sameDay = menu(Host.launch(), R.id.menu_daily);
        assertEquals(text(first, R.id.verse_reference), text(sameDay, R.id.verse_reference));
        saved.set(6, LocalDate.now().minusDays(1).toString()); // the next day: the saved one is a day old
        UTILS.saveList(sameDay, "dailyVerse", new ArrayList<>(saved));
        SaintsRememb nextDay = menu(Host.launch(), R.id.menu_daily);
        assertShowsDatabaseVerse(nextDay);
        // The repick must differ from the first verse, because the database hands out a less-sent
        // verse next.
        assertNotEquals(text(first, R.id.verse_reference), text(nextDay, R.id.verse_reference));
        assertEquals(LocalDate.now().toString(), savedDaily().get(6));

        saved = savedDaily(); // left overnight: the toolbar's "Daily" renews it too, with no relaunch
        saved.set(6, LocalDate.now().minusDays(1).toString());
        UTILS.saveList(nextDay, "dailyVerse", new ArrayList<>(saved));
        UTILS.getSharedPrefs(nextDay).edit().putInt("interstitial", 0).commit();
        while (Host.nextStarted() != null) ; // the home screen's permission request
        // The service is created and given one start command with the "Daily" action, as the
        // toolbar's button would send.
        Robolectric.buildService(YourselAccordi.class, new Intent(nextDay, YourselAccordi.class).setAction("Daily"))
                .create().startCommand(0, 1);
        // A one-element array lets the lambda below keep the intent it finds.
        Intent[] tapped = new Intent[1];
        // Idles until the service's action has started some screen.
        Host.idleUntil(() -> (tapped[0] = Host.nextStarted()) != null);
        SaintsRememb toolbar = Host.open(tapped[0]);
        assertShowsDatabaseVerse(toolbar);
        // Without any relaunch, the toolbar path also repicks, so the reference differs from the
        // one saved the day before.
        assertNotEquals(text(nextDay, R.id.verse_reference), text(toolbar, R.id.verse_reference));
        assertEquals(LocalDate.now().toString(), savedDaily().get(6));
    }

    @Test
    public void randomShowsADatabaseVerseAndKeepsTheSavedDailyVerse() {
        GospelsDaugh home = Host.launch();
        // The saved text is shorter than the database's verse, so a screen that showed the saved
        // entry would fail assertShowsDatabaseVerse.
        List<String> daily = Arrays.asList("150", "The LORD is my shepherd", "19", "Psalms", "1", "23", "", "2");
        UTILS.saveList(home, "dailyVerse", new ArrayList<>(daily));
        assertShowsDatabaseVerse(menu(home, R.id.menu_random));
        assertEquals(daily, savedDaily());
    }

    @Test
    public void dailyWithASavedVerseOpensItAndItsChapter() {
        GospelsDaugh home = Host.launch();
        UTILS.saveList(home, "dailyVerse", new ArrayList<>(Arrays.asList(
                "150", "The LORD is my shepherd", "19", "Psalms", "1", "23", LocalDate.now().toString(), "2")));
        SaintsRememb screen = menu(home, R.id.menu_daily);
        assertEquals("The LORD is my shepherd", text(screen, R.id.verse_text));
        assertEquals("Psalms 23:1", text(screen, R.id.verse_reference));
        // Index 7, "2", selects bg_verse_2.
        assertEquals(R.drawable.bg_verse_2, shadowOf(((ImageView)
                screen.findViewById(R.id.verse_background)).getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.verse_read).performClick();
        Intent read = Host.nextStarted();
        assertEquals(CommaMerci.class.getName(), read.getComponent().getClassName());
        // The reader's extras come straight from the saved list: book 19, chapter 23, verse 1 and
        // chapter count 150.
        assertEquals(19, read.getIntExtra("Book", 0));
        assertEquals(23, read.getIntExtra("Chap", 0));
        assertEquals(1, read.getIntExtra("Ver", 0));
        assertEquals(150, read.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void shareAsImageSendsAReadablePng() throws Exception {
        SaintsRememb screen = menu(Host.launch(), R.id.menu_random);
        screen.findViewById(R.id.verse_share).performClick();
        Intent chooser = Host.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("obrilix.bible.files", uri.getAuthority());
        // Read without closing: Robolectric's descriptor close needs --add-opens java.base/java.io.
        InputStream in = screen.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1 << 16];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        byte[] png = out.toByteArray();
        // The first eight bytes must be the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, Arrays.copyOf(png, 8));
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(picture);
        assertEquals(1080, picture.getWidth());
    }

    @Test
    public void imgBgPicksEveryBackgroundAndNoneOutOfRange() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            // Three hundred draws are taken, and comparing the whole set fails both when a
            // drawable never comes up and when any other one does.
            seen.add(UTILS.getBackground(UTILS.getShareImageStyle(RuntimeEnvironment.getApplication())));
        }
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.bg_verse_0, R.drawable.bg_verse_1,
                R.drawable.bg_verse_2)), seen);
    }

    @Test
    public void seasonIndxcDrawsOneSeparateBoxPerLine() {
        SeasonIndxc view = new SeasonIndxc(RuntimeEnvironment.getApplication(), null);
        // An extra 12 px of line spacing with multiplier 1 leaves space between lines for the gap
        // checked below.
        view.setLineSpacing(12, 1);
        view.setText("In the beginning God created the heaven and the earth. And the earth was without form, "
                + "and void; and darkness was upon the face of the deep.");
        // An exact 300 px width with an unspecified height forces the text to wrap onto several
        // lines and lets the view pick its height.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 300, view.getMeasuredHeight());
        final List<Rect> boxes = new ArrayList<>();
        // Only the drawRect(Rect, Paint) overload is recorded, so the view's boxes are counted
        // only if they are drawn through it.
        view.draw(new Canvas(Bitmap.createBitmap(300, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect r, Paint paint) {
                boxes.add(new Rect(r));
                super.drawRect(r, paint);
            }
        });
        int lines = view.getLayout().getLineCount();
        assertTrue("lines " + lines, lines > 2);
        assertEquals(lines, boxes.size());
        for (int i = 0; i < lines; i++) {
            assertEquals(view.getLayout().getLineTop(i), boxes.get(i).top);
            // Each box's bottom lies strictly above the next box's top, so no two boxes touch.
            if (i > 0) assertTrue(boxes.get(i - 1).bottom < boxes.get(i).top);
        }
    }
}
