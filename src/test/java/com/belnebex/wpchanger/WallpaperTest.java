/*
 * Runs the live wallpaper end to end on a simulated device and checks which image it shows and
 * when it changes. Each test writes small single-colour PNG albums into a temporary folder and
 * enables them for a category through choose. It then starts the wallpaper with WallpaperHost and
 * waits on two signals: the Textures shadow, which copies every bitmap given to
 * GLUtils.texImage2D, and the saved ChangerState, whose latestImagePath names the image last
 * chosen. Triggers come through the host, broadcasts, touch events and widget clicks, after which
 * latest or awaitChange reads the state. setUp and stop clear the controller's static
 * lastImagePaths, so each start behaves like one in a new process.
 */
package com.belnebex.wpchanger;

import static com.belnebex.wpchanger.SettingsMainTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.belnebex.wpchanger.WpChangerController.ChangerState;
import com.belnebex.wpchanger.WpChangerSettings.SettingsCategory;
import com.belnebex.wpchanger.util.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * NATIVE graphics gives bitmaps real pixels to read back, and the Textures shadow replaces GLUtils
 * for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.Textures.class)
public class WallpaperTest {
    /**
     * The colour of the i-th file an album writes, as 0xRRGGBB without alpha. Read back from a
     * bitmap, the pixel carries opaque alpha, so COLORS[0] is asserted as 0xFFFF0000. An album of
     * more than four files overruns this array.
     */
    private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};

    /** Keeps a copy of each picture the renderer hands to the GPU. */
    @Implements(GLUtils.class)
    public static class Textures {
        /**
         * Synchronized because the render thread adds to it while the test thread counts and reads
         * it.
         */
        static final List<Bitmap> uploaded = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // A copy is kept so that later changes to the renderer's bitmap cannot alter what the
            // test reads.
            uploaded.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private WallpaperHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The list is static and outlives a test, so it is emptied first.
        Textures.uploaded.clear();
        // The controller's static path list would otherwise carry a scan from an earlier test into
        // this one.
        ReflectionHelpers.setStaticField(WpChangerController.class, "lastImagePaths", null);
    }

    @After
    public void tearDown() {
        // Ends the engine even when a test fails midway; stop sets host to null, so no engine is
        // destroyed twice.
        if (host != null) {
            host.destroy();
        }
    }

    /**
     * Makes a folder of 40 by 60 PNGs with the i-th file filled with COLORS[i]; with no names it
     * makes an empty folder.
     */
    private File album(String name, String... files) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        dir.mkdirs();
        for (int i = 0; i < files.length; i++) {
            WallpaperHost.image(dir, files[i], COLORS[i], 40, 60);
        }
        return dir;
    }

    /**
     * Adds each folder to the category's multi-file list with its changer on, then enables the
     * category in the main settings.
     */
    private void choose(SettingsCategory category, File... files) {
        WpChangerSettings.Categorized categorized = WpChangerSettings.Categorized.read(app, category);
        categorized.setChangerEnabled(app, true);
        for (File file : files) {
            categorized.addMultiFiles(app, file.getAbsolutePath());
        }
        WpChangerSettings.read(app).setCategoryEnabled(app, category, true);
    }

    private WpChangerSettings settings() {
        return WpChangerSettings.read(app);
    }

    /** Starts the wallpaper on a surface and waits for its first picture. */
    private Bitmap start(int width, int height) throws Exception {
        // The count is taken before starting, so the wait is for a new upload and not one left
        // from an earlier start in the same test.
        int drawn = Textures.uploaded.size();
        host = new WallpaperHost().surface(width, height);
        return awaitUploads(drawn + 1);
    }

    private Bitmap start() throws Exception {
        return start(320, 480);
    }

    /** Ends the wallpaper and its process: the next start keeps only what was saved. */
    private void stop() {
        host.destroy();
        host = null;
        // Clearing the static list makes the next start read the saved cache or rescan, as a new
        // process would.
        ReflectionHelpers.setStaticField(WpChangerController.class, "lastImagePaths", null);
    }

    /** Settings changed while no wallpaper ran: its next start must not take the old scan. */
    private void forgetScan() {
        // Deleting the cache file of scanned image paths forces the next start to scan the folders
        // again.
        new File(app.getCacheDir(), app.getString(R.string.res_image_paths_cache_file_name)).delete();
    }

    private static String latest(SettingsCategory category) {
        return ChangerState.read(RuntimeEnvironment.getApplication()).getCategorizedState(category).latestImagePath;
    }

    private static String latest() {
        // Only the file name is compared; a null latest path makes new File throw
        // NullPointerException.
        return new File(latest(SettingsCategory.PORTRAIT)).getName();
    }

    private static String awaitChange(String from) throws InterruptedException {
        // Waits until the portrait state names a file other than from. After awaitState's 10 s
        // limit the last state comes back, so the caller gets the unchanged name and its assertion
        // fails.
        return new File(WallpaperHost.awaitState(SettingsCategory.PORTRAIT,
                state -> !new File(state.latestImagePath).getName().equals(from)).latestImagePath).getName();
    }

    private void command() {
        // The broadcast is delivered by idle on the main looper before the state is read.
        app.sendBroadcast(new Intent(WpChangerSettingsActivity.ACTION_APP_SEND_COMMAND));
        idle();
    }

    private List<String> shownOverChanges(int changes) {
        // Collects the name shown at the start and after each command, so n changes give n + 1
        // names. There is no polling, so this relies on each change being saved by the time idle
        // returns.
        List<String> shown = new ArrayList<>(Collections.singletonList(latest()));
        for (int i = 0; i < changes; i++) {
            command();
            shown.add(latest());
        }
        return shown;
    }

    private static Bitmap awaitUploads(int count) throws InterruptedException {
        // Polls every 25 ms for at most 400 rounds, about 10 seconds, and returns the newest
        // upload once at least count exist.
        for (int i = 0; i < 400 && Textures.uploaded.size() < count; i++) {
            Thread.sleep(25);
        }
        assertTrue("no picture drawn", Textures.uploaded.size() >= count);
        return Textures.uploaded.get(Textures.uploaded.size() - 1);
    }

    /** The texture holds the app's error picture for that status, give or take colour rounding. */
    private void assertErrorPicture(ImageUtil.ErrorStatus status, String file, Bitmap texture) {
        // The expected picture comes from the app's own error bitmap code at 320 by 480, the size
        // start() uses, so only that surface size can be checked here.
        Bitmap expected = ImageUtil.createErrorBitmap(app, 320, 480, status, file);
        int worst = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 320; x++) {
                int a = expected.getPixel(x, y);
                int b = texture.getPixel(x, y);
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared. A channel
                // off by at most 16 passes, for example 0xF0 against 0xE0.
                for (int shift = 0; shift <= 16; shift += 8) {
                    worst = Math.max(worst, Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)));
                }
            }
        }
        assertTrue(status + " differs by " + worst, worst <= 16);
    }

    @Test
    public void startDrawsTheFirstImageOfTheFolderOrTheSingleImage() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        // a.png holds COLORS[0], so its pixel reads 0xFFFF0000 and it is the first image shown.
        assertEquals(0xFFFF0000, start().getPixel(0, 0));
        assertEquals("a.png", latest());
        stop();

        // The single image is drawn from the private copy the category screen made of it.
        WallpaperHost.image(app.getFilesDir(), "single_image_PORTRAIT", 0x3366CC, 30, 20);
        WpChangerSettings.Categorized portrait = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        // With the changer off the category uses its single image; the colour check proves the
        // drawing came from the 0x3366CC copy written above and not from the content URI.
        portrait.setChangerEnabled(app, false);
        portrait.setSingleImageUriAndOrientation(app, "content://picked/1", 0);
        assertEquals(0xFF3366CC, start().getPixel(0, 0));
    }

    @Test
    public void errorPicturesForNothingSelectedEmptyFoldersAndAMissingFile() throws Exception {
        // No images have been chosen for any category yet, so the start must draw the NOT_SELECTED
        // picture.
        assertErrorPicture(ImageUtil.ErrorStatus.NOT_SELECTED, null, start());
        stop();

        choose(SettingsCategory.PORTRAIT, album("empty"));
        // The scan cache is removed after each change made while stopped, so the start does not
        // reuse an earlier result.
        forgetScan();
        assertErrorPicture(ImageUtil.ErrorStatus.NO_FILE_IN_DIRS, null, start());
        stop();

        File album = album("album", "a.png", "b.png");
        // Adds a second folder to the portrait list, which still holds the empty one.
        WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).addMultiFiles(app, album.getAbsolutePath());
        forgetScan();
        start();
        File b = new File(album, "b.png");
        // b.png is deleted after the scan saw it, so the command that moves on to it finds the
        // path missing and draws NOT_FOUND_MULTI with that path.
        b.delete();
        int drawn = Textures.uploaded.size();
        command();
        assertErrorPicture(ImageUtil.ErrorStatus.NOT_FOUND_MULTI, b.getAbsolutePath(), awaitUploads(drawn + 1));
    }

    @Test
    public void doubleTapChangesTheImage() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        settings().setTriggerDoubleTap(app, true);
        start();
        long t = SystemClock.uptimeMillis();
        // Down, then up 50 ms later, then a second down 100 ms after the up and 2 pixels away; the
        // change is read at once, so it must be saved within the touch handling.
        host.engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        host.engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        host.engine.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 52, 50, 0));
        assertEquals("b.png", latest());
    }

    @Test
    public void timerChangesTheImageOnceTheIntervalIsOver() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        settings().setTriggerTimer(app, true);
        // The last change is stored 62 s back, past the 60 s interval, so the timer is due at once
        // after the start.
        lastChanged(System.currentTimeMillis() - 62_000);
        start();
        assertEquals("b.png", awaitChange("a.png"));
    }

    /**
     * Overwrites only the portrait category's lastChangedTimestamp, in wall-clock milliseconds,
     * and saves that category.
     */
    private void lastChanged(long time) {
        ChangerState state = ChangerState.read(app);
        state.getCategorizedState(SettingsCategory.PORTRAIT).lastChangedTimestamp = time;
        state.write(app, SettingsCategory.PORTRAIT);
    }

    @Test
    public void timerWaitsForTheIntervalButNotForAClockSetBack() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        settings().setTriggerTimer(app, true);
        // 40 s back leaves 20 s of the 60 s interval, so after 5.5 s the image must still be
        // a.png.
        lastChanged(System.currentTimeMillis() - 40_000);
        start();
        Thread.sleep(5500);
        assertEquals("a.png", latest());
        stop();

        // A timestamp an hour ahead looks like a clock set back; the timer must not wait for it
        // and changes soon after the start.
        lastChanged(System.currentTimeMillis() + 3_600_000);
        start();
        assertEquals("b.png", awaitChange("a.png"));
    }

    @Test
    public void lockChangesTheImageAndUnlockKeepsIt() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png", "c.png"));
        settings().setTriggerLock(app, true);
        start();
        // Screen off with the lock trigger moves at once to the second of three files.
        host.screenOff();
        assertEquals("b.png", latest());
        int drawn = Textures.uploaded.size();
        host.screenOn();
        // Coming back under the keyguard must upload b.png, COLORS[1], and draw it rather than a
        // blank frame.
        assertEquals(0xFF00FF00, awaitUploads(drawn + 1).getPixel(0, 0));
        assertFalse(host.lastFrameBlank());
        // Unlocking triggers no change: the state still names b.png and the newest upload is still
        // its green.
        host.unlock();
        assertEquals("b.png", latest());
        assertFalse(host.lastFrameBlank());
        assertEquals(0xFF00FF00, awaitUploads(drawn + 1).getPixel(0, 0));
    }

    @Test
    public void rotationChangesTheImage() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        settings().setTriggerRotation(app, true);
        start();
        String before = latest();
        // Swapping width and height turns the surface to landscape, which counts as a rotation;
        // turning back must show the image from before, as two files alternate.
        host.surface(480, 320);
        assertNotEquals(before, awaitChange(before));
        String landscape = latest();
        host.surface(320, 480);
        assertEquals(before, awaitChange(landscape));
    }

    @Test
    public void fadeEffectChangesTheImageAfterFadingOut() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png"));
        settings().setEffect(app, WpChangerSettings.Effect.FADE_BLACK_FAST);
        start();
        // With a fade effect the command first fades out, so right after idle the state still
        // names a.png and the change is saved later.
        command();
        assertEquals("a.png", latest());
        assertEquals("b.png", awaitChange("a.png"));

        // A settings notice during a fade-out, its rescan held up as on slow storage until the
        // fade-out is over: the change waits for the rescan, and nothing crashes.
        File cache = new File(app.getCacheDir(), app.getString(R.string.res_image_paths_cache_file_name));
        cache.delete();
        // A named pipe in place of the cache file blocks the rescan's write until the test opens
        // the pipe for reading; mkfifo must exist on the host.
        new ProcessBuilder("mkfifo", cache.getAbsolutePath()).start().waitFor();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads do not fail a JUnit test, so the handler collects them; the
        // old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            command();
            // The settings notice follows the command at once, so it arrives while the fade-out
            // runs.
            CommandNotify.Sender.notifyCommand(app);
            Thread.sleep(1500);
            // Opening the pipe releases the blocked writer; version 2 and the path lists must come
            // through it.
            try (ObjectInputStream scanned = new ObjectInputStream(new FileInputStream(cache))) {
                assertEquals(2, scanned.readInt());
                scanned.readObject();
            }
            // Only after the rescan is released does the change go through, back to a.png.
            assertEquals("a.png", awaitChange("b.png"));
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            cache.delete();
        }
    }

    @Test
    public void changeOrders() throws Exception {
        File album = album("album", "a.png", "b.png", "c.png");
        choose(SettingsCategory.PORTRAIT, album);
        start();
        // Sequential order: three commands over three files wrap back to a.png.
        assertEquals(Arrays.asList("a.png", "b.png", "c.png", "a.png"), shownOverChanges(3));
        stop();

        // Shuffle follows the saved seed, then draws a new one after a full pass.
        settings().setOrder(app, WpChangerSettings.Order.SHUFFLE);
        ChangerState state = ChangerState.read(app);
        // Seed 42 with index 0 fixes the shuffle, which must match the one shuffled builds from
        // Random(42).
        state.getCategorizedState(SettingsCategory.PORTRAIT).randomSeed = 42;
        state.getCategorizedState(SettingsCategory.PORTRAIT).imageIndex = 0;
        state.write(app, SettingsCategory.PORTRAIT);
        forgetScan();
        start();
        List<String> shown = shownOverChanges(3);
        assertEquals(shuffled(album, 42), shown.subList(0, 3));
        // After a full pass of three, a new seed is saved and the fourth image is the first of the
        // order that seed gives.
        long seed = ChangerState.read(app).getCategorizedState(SettingsCategory.PORTRAIT).randomSeed;
        assertNotEquals(42, seed);
        assertEquals(shuffled(album, seed).get(0), shown.get(3));
        stop();

        settings().setOrder(app, WpChangerSettings.Order.RANDOM);
        start();
        // Random order must never show the same image twice in a row over 12 changes.
        shown = shownOverChanges(12);
        for (int i = 1; i < shown.size(); i++) {
            assertNotEquals(shown.toString(), shown.get(i - 1), shown.get(i));
        }
    }

    /**
     * Rebuilds the expected order: the absolute paths in name order, shuffled with Random(seed),
     * then reduced to file names. It matches only if the app shuffles the same list in the same
     * way with the same seed.
     */
    private static List<String> shuffled(File album, long seed) {
        List<String> paths = new ArrayList<>();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            paths.add(new File(album, name).getAbsolutePath());
        }
        Collections.shuffle(paths, new Random(seed));
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        return names;
    }

    @Test
    public void categoryFollowsOrientationAndLock() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("portrait", "p.png"));
        choose(SettingsCategory.LANDSCAPE, album("landscape", "l.png"));
        // A 480 by 320 surface is landscape, so only the landscape category is used and the
        // portrait state stays empty.
        start(480, 320);
        assertEquals("l.png", new File(latest(SettingsCategory.LANDSCAPE)).getName());
        assertNull(latest(SettingsCategory.PORTRAIT));
        stop();

        choose(SettingsCategory.LOCK_PORTRAIT, album("lock", "k.png"));
        // The keyguard is shown before the start, so a lock category applies.
        WallpaperHost.keyguard(true);
        forgetScan();
        // Locked in landscape without a lock-landscape category: the lock-portrait images.
        start(480, 320);
        assertEquals("k.png", new File(latest(SettingsCategory.LOCK_PORTRAIT)).getName());
        stop();

        WallpaperHost.keyguard(false);
        // Unlocked, and with landscape disabled, a landscape surface falls back to the portrait
        // images.
        WpChangerSettings.read(app).setCategoryEnabled(app, SettingsCategory.LANDSCAPE, false);
        start(480, 320);
        assertEquals("p.png", latest());
    }

    @Test
    public void pathsCacheIsKeptUnlessOfAnotherVersionOrEmpty() throws Exception {
        File album = album("album", "a.png", "b.png");
        choose(SettingsCategory.PORTRAIT, album);
        File cache = new File(app.getCacheDir(), app.getString(R.string.res_image_paths_cache_file_name));
        start();
        stop();
        // c.png is added while stopped; it must not be shown, because the saved path cache is
        // reused.
        WallpaperHost.image(album, "c.png", COLORS[2], 40, 60);
        start();
        assertFalse(shownOverChanges(3).contains("c.png"));
        stop();

        // A cache marked version 1 is discarded and rescanned, and the file is written again with
        // version 2.
        writeCache(cache, 1, Arrays.asList(new File(album, "a.png").getAbsolutePath()));
        start();
        assertTrue(shownOverChanges(3).contains("c.png"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
            assertEquals(2, in.readInt());
        }
        stop();

        // A current-version cache with an empty portrait list is rescanned too, so d.png shows up
        // within four changes.
        writeCache(cache, 2, new ArrayList<String>());
        WallpaperHost.image(album, "d.png", COLORS[3], 40, 60);
        start();
        assertTrue(shownOverChanges(4).contains("d.png"));
    }

    @SuppressWarnings("unchecked")
    private static void writeCache(File cache, int version, List<String> portrait) throws Exception {
        List<String>[] lists = new List[SettingsCategory.VALUES.length];
        lists[0] = new ArrayList<>(portrait);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
            out.writeInt(version);
            out.writeObject(lists);
        }
    }

    @Test
    public void subFoldersAreScannedOnlyWhenChosen() throws Exception {
        File album = album("album", "a.png", "b.png");
        WallpaperHost.image(new File(album, "sub"), "c.png", COLORS[2], 40, 60);
        choose(SettingsCategory.PORTRAIT, album);
        start();
        // Sets are compared because three changes over two files repeat a name; without subfolder
        // scanning, c.png in sub is never shown.
        assertEquals(new HashSet<>(Arrays.asList("a.png", "b.png")), new HashSet<>(shownOverChanges(3)));
        stop();

        settings().setIncludeSubDirectories(app, true);
        forgetScan();
        start();
        Set<String> shown = new HashSet<>(shownOverChanges(3));
        assertEquals(new HashSet<>(Arrays.asList("a.png", "b.png", "c.png")), shown);
    }

    @Test
    public void leavingSettingsTellsTheWallpaperAndNothingElseDoes() throws Exception {
        File first = album("first", "a.png", "b.png");
        choose(SettingsCategory.PORTRAIT, first);
        SharedPreferences commands = app.getSharedPreferences(
                app.getString(R.string.res_prefs_command_notification_name), Context.MODE_PRIVATE);
        // An earlier process's first leave of the settings left its sequence stored.
        commands.edit().putInt(app.getString(R.string.res_pref_key_command_seq), 1).commit();
        start();

        WpChangerSettings.Categorized portrait = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        // Settings saved without a command are not acted on: the running wallpaper keeps showing
        // the first album.
        portrait.removeMultiFilesAt(app, 0);
        portrait.addMultiFiles(app, album("second", "x.png").getAbsolutePath());
        // A write to another key of the same preferences must not count as a command.
        commands.edit().putInt("another_key", 7).commit();
        assertEquals(Arrays.asList("a.png", "b.png", "a.png"), shownOverChanges(2));

        // Pausing the settings activity, as leaving it does, is what notifies the wallpaper, which
        // then switches to x.png.
        Robolectric.buildActivity(WpChangerSettingsActivity.class).setup().pause();
        assertEquals("x.png", awaitChange("a.png"));
    }

    @Test
    public void scrollOffsetIsKeptAcrossRestarts() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png"));
        start();
        // An x offset of 0.25 with a step of 0.5 is the scroll position that must be saved and
        // restored across the restart.
        host.engine.onOffsetsChanged(0.25f, 0f, 0.5f, 0f, 0, 0);
        stop();
        start();
        Object renderer = ReflectionHelpers.getField(host.engine, "mRenderer");
        assertEquals(0.25f, (float) ReflectionHelpers.getField(renderer, "mOffset"), 0f);
    }

    @Test
    public void widgetTapsAskTheWallpaperForTheNextImage() throws Exception {
        choose(SettingsCategory.PORTRAIT, album("album", "a.png", "b.png", "c.png"));
        start();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Both widget kinds must ask for the next image on a click: the opaque one moves to b.png,
        // the transparent one to c.png.
        int opaque = Shadows.shadowOf(manager).createWidget(WpChangerAppWidgetProvider.class, R.layout.wp_changer_widget);
        int transparent = Shadows.shadowOf(manager).createWidget(
                WpChangerAppTransparentWidgetProvider.class, R.layout.wp_changer_widget_transparent);

        Shadows.shadowOf(manager).getViewFor(opaque).findViewById(R.id.llayWidget).performClick();
        idle();
        assertEquals("b.png", latest());
        Shadows.shadowOf(manager).getViewFor(transparent).findViewById(R.id.llayWidget).performClick();
        idle();
        assertEquals("c.png", latest());
    }
}
