/*
 * Drives the settings activity under Robolectric and checks both what its screen shows and what it
 * stores. Each test launches the activity through launch, then clicks rows, checkboxes and dialog
 * buttons. It reads the result back from the views and from a fresh WpChangerSettings.read of the
 * application. Work a click posts to the main looper, such as showing a dialog or a toast, exists
 * only after idle runs that looper, so most clicks are followed by idle before latestDialog or the
 * toast text is read. The static helpers are shared with WallpaperTest, which imports idle.
 */
package com.belnebex.wpchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner provides the Android framework classes, resources and the shadows used
 * below in a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
    /**
     * The test application; every settings read and write here goes through it, so a value one
     * step stores is what the next WpChangerSettings.read sees.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity through create, start and resume with setup and returns it. Without the
     * launcher category the intent looks like a start from the wallpaper picker, which the first
     * test expects to hide the set button and show a notice.
     */
    static WpChangerSettingsActivity launch(boolean fromLauncher) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (fromLauncher) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return Robolectric.buildActivity(WpChangerSettingsActivity.class, intent).setup().get();
    }

    /**
     * Runs every task queued on the main looper, so work the activity posted from a click has
     * happened before the test looks for it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog is cast to AlertDialog because the tests need its buttons and list view; a
     * null result passes through the cast unchanged.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The cast fails if the id belongs to a view that is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a row of a list dialog the way a finger would: the adapter builds the row view,
     * performItemClick gets the same number as both position and id, and idle lets the dialog's
     * handling finish. Positions count from zero, so 2 picks the third entry.
     */
    static void chooseItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void launcherShowsStoredSettingsAndTheSetButton() {
        // Settings are stored before the launch, so the activity must show them from storage and
        // not from its defaults.
        WpChangerSettings stored = WpChangerSettings.read(app);
        stored.setTriggerLock(app, true);
        stored.setIntervalSeconds(app, 120);
        stored.setOrder(app, WpChangerSettings.Order.SHUFFLE);
        stored.setCategoryEnabled(app, WpChangerSettings.SettingsCategory.LANDSCAPE, true);

        WpChangerSettingsActivity activity = launch(true);
        View root = activity.findViewById(R.id.flayContainer);
        assertTrue(((CheckBox) root.findViewById(R.id.chkTriggerLock)).isChecked());
        assertFalse(((CheckBox) root.findViewById(R.id.chkTriggerTimer)).isChecked());
        assertTrue(((CheckBox) root.findViewById(R.id.chkEnableLandscape)).isChecked());
        assertEquals("120 seconds", text(root, R.id.tvTimerIntervalSummary));
        assertEquals("Shuffle", text(root, R.id.tvChangerOrderSummary));
        assertEquals("None", text(root, R.id.tvEffectSummary));
        // Only the enabled landscape category has a usable settings link; lock portrait was never
        // enabled, so its link stays disabled.
        assertTrue(root.findViewById(R.id.tvOpenLandscapeSettings).isEnabled());
        assertFalse(root.findViewById(R.id.tvOpenLockPortraitSettings).isEnabled());
        // The interval row follows the timer trigger box, which is unchecked here, so the row is
        // disabled even though an interval is stored.
        assertFalse(root.findViewById(R.id.llayTimerInterval).isEnabled());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnSetLiveWallpaper).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tvSettingsNotice).getVisibility());
        // Only the presence of the ad container is checked, not its content.
        assertNotNull(activity.findViewById(R.id.llayAd));

        // Opened from the wallpaper picker: the wallpaper is already set, so the notice shows.
        View fromPicker = launch(false).findViewById(R.id.flayContainer);
        assertEquals(View.GONE, fromPicker.findViewById(R.id.btnSetLiveWallpaper).getVisibility());
        assertEquals(View.VISIBLE, fromPicker.findViewById(R.id.tvSettingsNotice).getVisibility());
    }

    @Test
    public void storagePermissionIsExplainedRequestedAndADenialToasted() {
        // With no storage permission granted, the launch alone is expected to put up an explaining
        // dialog before any system request.
        WpChangerSettingsActivity activity = launch(true);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_request_storage_permission),
                shadowOf(dialog).getMessage().toString());

        // Only the positive button leads to the request; the requested permission is read back
        // from the shadow activity, since no system dialog appears.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The result is fed straight to the activity with the request code it used; a denial must
        // end in the no-permission toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.msg_no_storage_permission), ShadowToast.getTextOfLatestToast());

        // With the permission granted, no explanation comes on the next start.
        ShadowDialog.reset();
        // Clears the record of earlier dialogs, so a null below means the second launch showed
        // none.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launch(true);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rowsAndBoxesSaveTheirOptions() throws Exception {
        View root = launch(true).findViewById(R.id.flayContainer);
        // Each pair holds the suffix shared by a row id (llay prefix) and its checkbox id (chk
        // prefix), and the name of the public boolean field of WpChangerSettings it is stored in.
        // The field is found by reflection, so the name must match exactly: UseLowResolution, for
        // example, maps to useLowReso.
        String[][] options = {
                {"IncludeSubDirectory", "includeSubDirectories"}, {"TriggerLock", "triggerLock"},
                {"TriggerRotation", "triggerRotation"}, {"TriggerDoubleTap", "triggerDoubleTap"},
                {"TriggerTimer", "triggerTimer"}, {"EffectOnUnlock", "effectOnUnlock"},
                {"ExcludeStatusBar", "excludeStatusBar"}, {"ExcludeNavigationBar", "excludeNavigationBar"},
                {"UseLowResolution", "useLowReso"}, {"Use16BitColor", "use16BitColor"},
                {"ReduceMaxTextureSize", "reduceMaxTextureSize"}};
        // A click on the row must check the box and store true, and a second click, on the box
        // itself, must store false, so both touch targets are covered.
        for (String[] option : options) {
            View row = root.findViewById(id("llay" + option[0]));
            CheckBox box = root.findViewById(id("chk" + option[0]));
            row.performClick();
            assertTrue(option[0], box.isChecked());
            // A fresh read each time, so the value comes from storage and not from an object the
            // activity holds.
            assertTrue(option[0], WpChangerSettings.class.getField(option[1]).getBoolean(WpChangerSettings.read(app)));
            box.performClick();
            assertFalse(option[0], WpChangerSettings.class.getField(option[1]).getBoolean(WpChangerSettings.read(app)));
        }
        // The loop left the timer trigger off; switching it on again must enable the interval row.
        root.findViewById(R.id.llayTriggerTimer).performClick();
        assertTrue(root.findViewById(R.id.llayTimerInterval).isEnabled());

        // Row and link ids use the camel-case name and the enum uses the upper-case constant;
        // valueOf throws IllegalArgumentException if a constant is misspelt.
        String[][] categories = {{"Landscape", "LANDSCAPE"}, {"LockPortrait", "LOCK_PORTRAIT"},
                {"LockLandscape", "LOCK_LANDSCAPE"}};
        for (String[] category : categories) {
            WpChangerSettings.SettingsCategory value = WpChangerSettings.SettingsCategory.valueOf(category[1]);
            View link = root.findViewById(id("tvOpen" + category[0] + "Settings"));
            // Enabling a category must both store a categorized setting and enable its link;
            // unchecking the box must undo both.
            root.findViewById(id("llayEnable" + category[0])).performClick();
            assertTrue(WpChangerSettings.read(app).hasCategorizedSetting(value));
            assertTrue(link.isEnabled());
            ((CheckBox) root.findViewById(id("chkEnable" + category[0]))).performClick();
            assertFalse(WpChangerSettings.read(app).hasCategorizedSetting(value));
            assertFalse(link.isEnabled());
        }
    }

    /**
     * Resolves a view id from its resource name at run time, which lets the loops build ids from
     * strings; a name with no resource gives 0.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void timerIntervalIsCheckedAndSaved() {
        View root = launch(true).findViewById(R.id.flayContainer);
        root.findViewById(R.id.llayTimerInterval).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        EditText value = dialog.findViewById(R.id.etInputDialogValue1);
        // The field starts with the stored interval; this test saved none, so 60 is expected.
        assertEquals("60", value.getText().toString());

        // The refusal is formatted with the accepted bounds, 10 and 3600 seconds. 9 and 3601 each
        // fall just outside them, and the empty string is no number at all.
        String refusal = app.getString(R.string.msg_timer_interval_illegal_value, 10, 3600);
        for (String typed : new String[] {"9", "3601", ""}) {
            value.setText(typed);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(typed, refusal, ShadowToast.getTextOfLatestToast());
            // A refused value keeps the dialog open and leaves the stored 60 untouched.
            assertTrue(typed, dialog.isShowing());
            assertEquals(60, WpChangerSettings.read(app).intervalSeconds);
        }

        // 10 is the lowest accepted value, so it is saved, the dialog closes and the summary reads
        // 10 seconds.
        value.setText("10");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(10, WpChangerSettings.read(app).intervalSeconds);
        assertEquals("10 seconds", text(root, R.id.tvTimerIntervalSummary));
    }

    @Test
    public void listChoicesAreSavedAndShown() {
        View root = launch(true).findViewById(R.id.flayContainer);

        root.findViewById(R.id.llayChangeOrder).performClick();
        idle();
        // The order dialog marks the stored choice, which with nothing set in this test is the
        // first entry.
        assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
        // Positions count from zero: the third order entry is RANDOM, the fourth effect entry
        // FADE_BORDER_COLOR and the second interpolation entry NEAREST. Reordering any of these
        // lists means changing these numbers.
        chooseItem(latestDialog(), 2);
        assertEquals(WpChangerSettings.Order.RANDOM, WpChangerSettings.read(app).order);
        assertEquals("Random", text(root, R.id.tvChangerOrderSummary));

        root.findViewById(R.id.llayEffect).performClick();
        idle();
        chooseItem(latestDialog(), 3);
        assertEquals(WpChangerSettings.Effect.FADE_BORDER_COLOR, WpChangerSettings.read(app).effect);
        assertEquals("Fade through border colour", text(root, R.id.tvEffectSummary));

        root.findViewById(R.id.llayInterpolationMode).performClick();
        idle();
        chooseItem(latestDialog(), 1);
        assertEquals(WpChangerSettings.InterpolationMode.NEAREST, WpChangerSettings.read(app).interpolationMode);
        assertEquals("Nearest neighbour", text(root, R.id.tvInterpolationModeSummary));
    }

    @Test
    public void aboutLicencesAndPrivacyPolicy() {
        WpChangerSettingsActivity activity = launch(true);
        View root = activity.findViewById(R.id.flayContainer);

        root.findViewById(R.id.tvAboutApplication).performClick();
        idle();
        // The dialog's views are looked up through its window's decor view, because they are not
        // in the activity layout.
        assertEquals("Wallpaper Changer version 1.0", text(latestDialog().getWindow().getDecorView(), R.id.tvHeader));

        root.findViewById(R.id.tvOpenSourceLicense).performClick();
        idle();
        String body = text(latestDialog().getWindow().getDecorView(), R.id.tvBody);
        assertTrue(body, body.contains("Apache License, Version 2.0"));

        // The privacy policy opens no dialog but starts a VIEW intent for the URL resource, which
        // the shadow records instead of opening.
        root.findViewById(R.id.tvPrivacyPolicy).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(app.getString(R.string.res_url_privacy_policy), started.getDataString());
    }

    @Test
    public void setLiveWallpaperOpensThePreviewOrTheChooser() {
        WpChangerSettingsActivity activity = launch(true);
        // Where the direct preview screen resolves, the button starts ACTION_CHANGE_LIVE_WALLPAPER
        // naming this app's wallpaper service, and the settings activity finishes.
        activity.findViewById(R.id.btnSetLiveWallpaper).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(app, WpChangerLiveWallpaper.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());

        // A device without the direct screen gets the chooser and a hint which entry to pick.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The match needs only an activityInfo with a package and a class name.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
        WpChangerSettingsActivity second = launch(true);
        second.findViewById(R.id.btnSetLiveWallpaper).performClick();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                shadowOf(second).getNextStartedActivity().getAction());
        assertEquals("Select Wallpaper Changer in the list.", ShadowToast.getTextOfLatestToast());
    }
}
