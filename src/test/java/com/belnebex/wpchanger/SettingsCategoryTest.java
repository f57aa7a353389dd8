/*
 * Robolectric tests that drive the portrait category screen through its real views. They cover the
 * single-image pick via an activity result, the folder browser, removal through confirm dialogs,
 * and the resize, colour, overlay and alpha dialogs. They also cover the latest and previous
 * previews opening a viewer, and values read back from the stored preferences. Each test opens the
 * screen anew through openPortrait. Most steps click a view, call idle, then read either the
 * screen or WpChangerSettings.Categorized, which is reread from preferences on each read.
 */
package com.belnebex.wpchanger;

import static com.belnebex.wpchanger.SettingsMainTest.chooseItem;
import static com.belnebex.wpchanger.SettingsMainTest.idle;
import static com.belnebex.wpchanger.SettingsMainTest.latestDialog;
import static com.belnebex.wpchanger.SettingsMainTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belnebex.wpchanger.WpChangerSettings.SettingsCategory;
import com.belnebex.wpchanger.dialogs.ColorPickerDialogFragment;
import com.belnebex.wpchanger.util.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsCategoryTest {
    private Application app;
    private WpChangerSettingsActivity activity;
    private WallpaperHost wallpaper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static path cache is cleared before every test, so a value left by an earlier test
        // can't change what the screen shows.
        ReflectionHelpers.setStaticField(WpChangerController.class, "lastImagePaths", null);
    }

    @After
    public void tearDown() {
        // Only the preview test creates a wallpaper host; in the other tests the field stays null.
        if (wallpaper != null) {
            wallpaper.destroy();
        }
    }

    /**
     * Launches the settings, opens the portrait screen and returns the view of the fragment tagged
     * "category".
     */
    private View openPortrait() {
        activity = SettingsMainTest.launch(true);
        activity.findViewById(R.id.tvOpenPortraitSettings).performClick();
        idle();
        return activity.getSupportFragmentManager().findFragmentByTag("category").getView();
    }

    private View browser() {
        // Looked up on every call rather than kept, so it follows whichever fragment holds the
        // "file_selection" tag at that moment.
        return activity.getSupportFragmentManager().findFragmentByTag("file_selection").getView();
    }

    /**
     * Names in adapter order; each adapter item is a File, and ".." is listed like any other
     * entry.
     */
    private static List<String> listed(View browser) {
        ListView list = browser.findViewById(R.id.lvDirectories);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void tapEntry(View browser, String name) {
        ListView list = browser.findViewById(R.id.lvDirectories);
        // The name must be listed; its index serves as both the click position and the id.
        int position = listed(browser).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private List<String> storedFiles() {
        // Read straight from preferences, so it shows what was stored, not what the screen holds.
        return WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).multiFiles;
    }

    /** A cleared view still holds a drawable, with no bitmap in it. */
    private static Bitmap bitmap(ImageView view) {
        // The cast expects any drawable to be a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void awaitThumbnail(ImageView view) throws InterruptedException {
        // Polls up to 250 times with a 20 ms pause, about five seconds, running idle between
        // checks so results posted to the main thread land. A timeout fails at the assert.
        for (int i = 0; i < 250 && bitmap(view) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(bitmap(view));
    }

    @Test
    public void changerSwitchAndSingleImagePick() throws Exception {
        View root = openPortrait();
        assertEquals(View.VISIBLE, root.findViewById(R.id.llayCatSingleImage).getVisibility());
        assertEquals("No image selected", text(root, R.id.tvCatSingleImageSummary));

        // The row asks for any image through ACTION_GET_CONTENT rather than opening its own
        // picker.
        root.findViewById(R.id.llayCatSelectSingleImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = WallpaperHost.image(app.getExternalFilesDir(null), "beach.png", 0x3366CC, 30, 20);
        Uri uri = Uri.fromFile(picked);
        // Feeds the activity a picker answer carrying the file's Uri, as if the user had chosen
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        assertEquals(uri.toString(), text(root, R.id.tvCatSingleImageSummary));
        assertEquals(uri.toString(), WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).singleImageUri);
        // The pick is copied byte for byte into private storage, under a name ending in the
        // category.
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(app.getFileStreamPath("single_image_PORTRAIT").toPath()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.ivCatSingleImageThumbnail).getVisibility());

        // A pick whose file is gone by the time the answer arrives leaves the earlier copy.
        root.findViewById(R.id.llayCatSelectSingleImage).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        Uri gone = Uri.fromFile(new File(picked.getParentFile(), "gone.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        idle();
        // A missing file gives only a toast; the summary and the stored copy still hold the first
        // pick.
        assertEquals(app.getString(R.string.msg_err_image_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(uri.toString(), text(root, R.id.tvCatSingleImageSummary));
        assertArrayEquals(Files.readAllBytes(picked.toPath()),
                Files.readAllBytes(app.getFileStreamPath("single_image_PORTRAIT").toPath()));
        // The thumbnail arrives asynchronously, so it is polled for.
        awaitThumbnail(root.findViewById(R.id.ivCatSingleImageThumbnail));

        // Turning the changer on hides the single-image section and shows the folder list in its
        // place.
        root.findViewById(R.id.llayCatEnableChanger).performClick();
        assertTrue(WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).changerEnabled);
        assertEquals(View.GONE, root.findViewById(R.id.llayCatSingleImage).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.llayCatMultiImage).getVisibility());
    }

    @Test
    public void foldersAreBrowsedListedAndRemoved() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File pictures = new File(storage, "Pictures");
        WallpaperHost.image(pictures, "a.png", 0xFF0000, 40, 60);
        WallpaperHost.image(pictures, "b.png", 0x00FF00, 40, 60);
        // A non-image file, which the browser leaves out of its listing.
        new File(pictures, "notes.txt").createNewFile();
        View root = openPortrait();
        root.findViewById(R.id.llayCatEnableChanger).performClick();

        root.findViewById(R.id.tvCatMultiAddFile).performClick();
        idle();
        // With nothing stored yet, the browser opens at the external storage root.
        assertEquals(storage.getAbsolutePath(), text(browser(), R.id.tvCurrentDirectory));
        tapEntry(browser(), "Pictures");
        assertEquals(Arrays.asList("..", "a.png", "b.png"), listed(browser()));
        // Adds the folder currently shown, not a file.
        browser().findViewById(R.id.btnFileSelectHere).performClick();
        idle();

        // The category view is fetched again after the browser closes.
        root = activity.getSupportFragmentManager().findFragmentByTag("category").getView();
        LinearLayout rows = root.findViewById(R.id.llayCatMultiFiles);
        assertEquals(1, rows.getChildCount());
        assertEquals(pictures.getAbsolutePath(), text(rows.getChildAt(0), R.id.tvCatFileOrDirName));
        awaitThumbnail(rows.getChildAt(0).findViewById(R.id.ivThumbnail2));

        // The browser opens at the last entry; a tap on an image file adds that file.
        root.findViewById(R.id.tvCatMultiAddFile).performClick();
        idle();
        assertEquals(pictures.getAbsolutePath(), text(browser(), R.id.tvCurrentDirectory));
        tapEntry(browser(), "b.png");
        root = activity.getSupportFragmentManager().findFragmentByTag("category").getView();
        rows = root.findViewById(R.id.llayCatMultiFiles);
        // Entries are appended in the order added: the folder first, then the file.
        assertEquals(Arrays.asList(pictures.getAbsolutePath(), new File(pictures, "b.png").getAbsolutePath()),
                storedFiles());
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(0).findViewById(R.id.vgCatFileOrDirName).performClick();
        idle();
        // Tapping a row's name asks first; nothing is removed until OK.
        AlertDialog confirm = latestDialog();
        assertEquals("Remove " + pictures.getAbsolutePath() + " from the list?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(new File(pictures, "b.png").getAbsolutePath()), storedFiles());
        // The row container fetched earlier now has one child, so rows are updated in place.
        assertEquals(1, rows.getChildCount());

        // A row's views bound again, to an entry with fewer thumbnails, before the first ones
        // arrive: the views left over stay hidden.
        ImageUtil.ImageProcessor thumbnails = ImageUtil.ImageProcessor.createWithDefaultCacheSize(app, true);
        ImageView[] views = {new ImageView(app), new ImageView(app), new ImageView(app)};
        thumbnails.loadBitmap(pictures, views, 40);
        // The same three views are bound again, to one file, before the folder's thumbnails have
        // come in.
        thumbnails.loadBitmap(WallpaperHost.image(storage, "c.png", 0x0000FF, 40, 60), views, 40);
        awaitThumbnail(views[0]);
        assertEquals(View.INVISIBLE, views[1].getVisibility());
        assertNull(bitmap(views[1]));
    }

    @Test
    public void browserOrderBackAndAFolderThatIsGone() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "a").mkdirs();
        new File(storage, "B").mkdirs();
        WallpaperHost.image(storage, "b.png", 0, 4, 4);
        WallpaperHost.image(storage, "C.png", 0, 4, 4);
        View root = openPortrait();
        root.findViewById(R.id.llayCatEnableChanger).performClick();
        root.findViewById(R.id.tvCatMultiAddFile).performClick();
        idle();
        // Folders come before files, and each group sorts by raw character order, so uppercase
        // leads: "B" (0x42) precedes "a" (0x61), and "C.png" precedes "b.png".
        assertEquals(Arrays.asList("..", "B", "a", "C.png", "b.png"), listed(browser()));

        tapEntry(browser(), "a");
        tapEntry(browser(), "..");
        assertEquals(storage.getAbsolutePath(), text(browser(), R.id.tvCurrentDirectory));
        // Back walks the folders visited, not their parents. The path was root, a, root, so the
        // first Back returns to a.
        activity.onBackPressed();
        assertEquals(new File(storage, "a").getAbsolutePath(), text(browser(), R.id.tvCurrentDirectory));
        // The second Back returns to the root, and the third closes the browser.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("file_selection"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("category").getView());

        // A listed folder deleted since: the browser opens where it was.
        File gone = new File(storage, "a/gone");
        // "a/gone" doesn't exist, so the browser opens at "a", its nearest existing folder.
        WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).addMultiFiles(app, gone.getAbsolutePath());
        root = openPortrait();
        root.findViewById(R.id.tvCatMultiAddFile).performClick();
        idle();
        assertEquals(new File(storage, "a").getAbsolutePath(), text(browser(), R.id.tvCurrentDirectory));
    }

    @Test
    public void removingTheSameEntryTwiceRemovesItOnce() {
        WpChangerSettings.Categorized portrait = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        portrait.setChangerEnabled(app, true);
        portrait.addMultiFiles(app, "/first");
        portrait.addMultiFiles(app, "/second");
        // The child at index 1 is the row for "/second".
        View row = ((ViewGroup) openPortrait().findViewById(R.id.llayCatMultiFiles)).getChildAt(1);
        // Two taps before idle can leave two confirm dialogs open for the same entry.
        row.findViewById(R.id.vgCatFileOrDirName).performClick();
        row.findViewById(R.id.vgCatFileOrDirName).performClick();
        idle();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
        }
        // Confirming twice removes "/second" once and must not remove "/first" in its place.
        assertEquals(Arrays.asList("/first"), storedFiles());
    }

    @Test
    public void resizeColoursOverlayAndTransparency() {
        View root = openPortrait();
        root.findViewById(R.id.llayCatResizeMethod).performClick();
        idle();
        // Item 2 of the resize list is "Show entire image", stored as ResizeMethod.ENTIRE.
        chooseItem(latestDialog(), 2);
        assertEquals("Show entire image", text(root, R.id.tvCatResizeMethodSummary));

        root.findViewById(R.id.llayCatColorOfBorders).performClick();
        idle();
        AlertDialog picker = latestDialog();
        ColorPickerDialogFragment.ColorPickerView view = picker.findViewById(R.id.vwColorPicker);
        int before = view.getColor();
        long now = SystemClock.uptimeMillis();
        // A press inside the picker changes its colour at once; the assert only checks that the
        // colour changed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 132, 0));
        int chosen = view.getColor();
        assertNotEquals(before, chosen);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        WpChangerSettings.Categorized stored = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        assertEquals(WpChangerSettings.ResizeMethod.ENTIRE, stored.resizeMethod);
        assertEquals(chosen, stored.borderColor);
        // The summary shows the low 24 bits as six hex digits, e.g. 0x3366CC gives "#3366cc".
        assertEquals(String.format("#%06x", chosen & 0xFFFFFF), text(root, R.id.tvCatColorOfBordersSummary));
        assertEquals(chosen, ((ColorDrawable) root.findViewById(R.id.vwCatColorOfBordersSample).getBackground()).getColor());

        root.findViewById(R.id.llayCatEnableOverlay).performClick();
        // The overlay's colour row becomes enabled only once the overlay is turned on.
        assertTrue(root.findViewById(R.id.llayCatColorOfOverlay).isEnabled());

        // The overlay colour comes from the recent colours, where the border colour now leads.
        root.findViewById(R.id.llayCatColorOfOverlay).performClick();
        idle();
        picker = latestDialog();
        ((LinearLayout) picker.findViewById(R.id.llayRecentColors)).getChildAt(0).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The recent colour supplies the RGB, while alpha 0x80 (128) is kept on the overlay
        // colour.
        assertEquals(0x80000000 | (chosen & 0xFFFFFF),
                WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).overlayColor);

        root.findViewById(R.id.llayCatAlphaOfOverlay).performClick();
        idle();
        AlertDialog alpha = latestDialog();
        SeekBar bar = alpha.findViewById(R.id.sbTransparency);
        // The slider starts at the overlay colour's alpha, 0x80 = 128.
        assertEquals(128, bar.getProgress());
        bar.setProgress(200);
        // Cancel after moving to 200 discards the move, so the summary still reads 128.
        alpha.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("128 / 255", text(root, R.id.tvCatAlphaOfOverlaySummary));

        root.findViewById(R.id.llayCatAlphaOfOverlay).performClick();
        idle();
        alpha = latestDialog();
        ((SeekBar) alpha.findViewById(R.id.sbTransparency)).setProgress(64);
        alpha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("64 / 255", text(root, R.id.tvCatAlphaOfOverlaySummary));
        // OK at 64 stores alpha 0x40 with the RGB unchanged, and the summary reads "64 / 255".
        assertEquals(0x40000000 | (chosen & 0xFFFFFF),
                WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).overlayColor);
    }

    @Test
    public void latestAndPreviousPreviewsOpenInAViewer() throws Exception {
        File folder = new File(app.getExternalFilesDir(null), "album");
        WallpaperHost.image(folder, "a.png", 0xFF0000, 40, 60);
        File b = WallpaperHost.image(folder, "b.png", 0x00FF00, 40, 60);
        WpChangerSettings.Categorized portrait = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        portrait.setChangerEnabled(app, true);
        portrait.addMultiFiles(app, folder.getAbsolutePath());
        wallpaper = new WallpaperHost().surface(320, 480);
        // Waits until the running wallpaper has recorded a latest image for the portrait category.
        WallpaperHost.awaitState(SettingsCategory.PORTRAIT, state -> state.latestImagePath != null);
        app.sendBroadcast(new Intent(WpChangerSettingsActivity.ACTION_APP_SEND_COMMAND));
        idle();

        View root = openPortrait();
        // The previews fill in asynchronously; this polls for the previous-image text, about five
        // seconds at most.
        for (int i = 0; i < 250 && text(root, R.id.tvCatMultiPrevious).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        // b.png is the latest image and a.png the one before it.
        assertEquals("Latest: b.png", text(root, R.id.tvCatMultiLatest));
        assertEquals("Previous: a.png", text(root, R.id.tvCatMultiPrevious));
        assertNotNull(((ImageView) root.findViewById(R.id.ivCatMultiLatest)).getDrawable());

        root.findViewById(R.id.ivCatMultiLatest).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        // The viewer gets a content Uri from the app's FileProvider authority with read
        // permission, not a file path.
        assertEquals("com.belnebex.wpchanger.fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The latest image is first copied to "image/shared_image" in the cache, and that copy is
        // what gets shared.
        assertArrayEquals(Files.readAllBytes(b.toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), "image/shared_image").toPath()));

        // No app on the device can view an image: the tap does nothing.
        shadowOf(app).checkActivities(true);
        root.findViewById(R.id.ivCatMultiLatest).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The settings closed while the previews are still on their way: they are dropped.
        ActivityController<WpChangerSettingsActivity> settings =
                Robolectric.buildActivity(WpChangerSettingsActivity.class).setup();
        // A second, separate activity is opened to the same screen, so its preview loading can be
        // caught mid-flight.
        settings.get().findViewById(R.id.tvOpenPortraitSettings).performClick();
        settings.get().getSupportFragmentManager().executePendingTransactions();
        // The category fragment's private handler is read by reflection, so the test can tell when
        // preview results are queued.
        Handler previews = ReflectionHelpers.getField(
                settings.get().getSupportFragmentManager().findFragmentByTag("category"), "mHandler");
        // Waits without idle, so the queued previews stay undelivered.
        for (int i = 0; i < 250 && !previews.hasMessagesOrCallbacks(); i++) {
            Thread.sleep(20);
        }
        // The activity is destroyed with the previews still queued; idle then delivers them, and
        // the test passes if that throws nothing.
        settings.pause().stop().destroy();
        idle();
    }

    @Test
    public void storedFolderListAndChoicesReadBack() {
        WpChangerSettings.Categorized portrait = WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT);
        portrait.addMultiFiles(app, "/only");
        portrait.removeMultiFilesAt(app, 0);
        // Removing the only entry leaves an empty list rather than null.
        assertEquals(new ArrayList<String>(), storedFiles());
        // Adding after the list was emptied starts a fresh list with that entry alone.
        WpChangerSettings.Categorized.read(app, SettingsCategory.PORTRAIT).addMultiFiles(app, "/next");
        assertEquals(Arrays.asList("/next"), storedFiles());

        // A choice stored under a name the app no longer has falls back; the old resize flag
        // still counts until a resize method is stored.
        app.getSharedPreferences(app.getString(R.string.res_prefs_common_name), 0).edit()
                .putString(app.getString(R.string.pref_key_effect), "SPARKLE").commit();
        // "SPARKLE" isn't an Effect constant, so the effect reads as NONE.
        assertEquals(WpChangerSettings.Effect.NONE, WpChangerSettings.read(app).effect);
        // Each category has its own preference file, named by a prefix plus the category's name.
        android.content.SharedPreferences category = app.getSharedPreferences(
                app.getString(R.string.res_prefs_category_prefix) + "LANDSCAPE", 0);
        category.edit().putBoolean(app.getString(R.string.pref_key_cat_resize_to_width_deprecated), true).commit();
        // With no resize method stored, the deprecated resize-to-width flag set to true reads as
        // ResizeMethod.WIDTH.
        assertEquals(WpChangerSettings.ResizeMethod.WIDTH,
                WpChangerSettings.Categorized.read(app, SettingsCategory.LANDSCAPE).resizeMethod);
    }
}
