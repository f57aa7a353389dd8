/*
 * Hosts the wallpaper changer's settings screens in one container. A main fragment is added on
 * first creation, and category and file-selection fragments replace it on a back stack. Every
 * dialog result (number input, list selection, file selection, confirmation) arrives at the
 * activity, which routes it by dialog id to the fragment found by its tag and drops it if that
 * fragment is absent. On start it asks for storage read permission through a confirmation dialog,
 * and it makes the system request only after the user accepts. On pause it sends a command
 * notification unless it is finishing to open the system live wallpaper screen.
 */
package com.belnebex.wpchanger;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belnebex.wpchanger.dialogs.ConfirmationDialogFragment;
import com.belnebex.wpchanger.dialogs.NumbersInputDialogFragment;
import com.belnebex.wpchanger.dialogs.SelectListDialogFragment;
import com.belnebex.wpchanger.util.AdManager;

import java.io.File;
import java.util.Set;

/**
 * Dialog ids only need to be unique within one callback interface: 1 means effect selection in
 * onItemSelect but interval input in completeNumberInput.
 */
public class WpChangerSettingsActivity extends FragmentActivity implements NumbersInputDialogFragment.NumbersInputCallback,
        SelectListDialogFragment.ItemSelectCallback, FileSelectFragment.FileSelectCallback, ConfirmationDialogFragment.ConfirmationSelected {
    private static final String TAG = "set-activity";
    private static final boolean DEBUG = false;
    static final int SELECT_DIALOG_ID_EFFECT = 1;
    /**
     * Shares the value 1 with SELECT_DIALOG_ID_EFFECT without a clash, because number input
     * results arrive only through completeNumberInput.
     */
    static final int NUMBER_INPUT_DIALOG_ID_INTERVAL_SECONDS = 1;
    /**
     * These tags are what findFragmentByTag uses to locate the attached fragment when a dialog
     * result must be forwarded.
     */
    private static final String FRAGMENT_TAG_MAIN = "main";
    private static final String FRAGMENT_TAG_CATEGORY = "category";
    private static final String FRAGMENT_TAG_FILE_SELECTION = "file_selection";
    static final int SELECT_DIALOG_ID_ORDER = 2;
    static final int SELECT_DIALOG_ID_RESIZE_METHOD = 3;
    static final int SELECT_DIALOG_ID_INTERPOLATION_MODE = 4;
    /**
     * Confirmation ids are compared in confirmationOk; the permission id is private because only
     * this class shows that dialog.
     */
    static final int CONFIRMATION_DIALOG_ID_REMOVE_MULTI_DIR = 1;
    private static final int CONFIRMATION_DIALOG_ID_PERMISSION_REQUEST = 2;

    private AdManager mAdManager;
    /**
     * Set just before finish() in setLiveWallpaper so that onPause skips the command notification;
     * reset to false in onCreate.
     */
    private boolean mSettingLiveWallpaper = false;
    static final String ACTION_APP_SEND_COMMAND = "com.belnebex.wpchanger.SendCommand";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wp_changer_settings);

        // Load the AsyncTask class on the UI thread first
        try {
            // Class.forName runs AsyncTask's static initialiser here, on the UI thread; any
            // Throwable is swallowed, so a failure here never stops the screen from opening.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable e) {
        }

        mSettingLiveWallpaper = false;

        FragmentManager fm = getSupportFragmentManager();

        // The ad is attached to the llayAd view; the pause, resume and destroy callbacks below
        // pass the lifecycle on to this same manager.
        mAdManager = new AdManager(this);
        mAdManager.handleAdOnCreate(R.id.llayAd);

        // On re-creation the fragment manager restores its fragments itself, so adding the main
        // fragment again would put a second copy in the container.
        if (savedInstanceState == null) {
            // Display the fragment as the main content.
            fm.beginTransaction().add(R.id.flayContainer, new SettingsMainFragment(), FRAGMENT_TAG_MAIN).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so the dialog appears each time the activity becomes visible
        // while the permission is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                Log.d(TAG, "onResume: Showing permission request.");
                ConfirmationDialogFragment.show(this, getString(R.string.msg_dlg_request_storage_permission_title),
                        getString(R.string.msg_request_storage_permission), CONFIRMATION_DIALOG_ID_PERMISSION_REQUEST, 0);
            } else {
                Log.d(TAG, "onResume: First time request.");
                // First time

                ConfirmationDialogFragment.show(this, getString(R.string.msg_dlg_request_storage_permission_title),
                        getString(R.string.msg_request_storage_permission), CONFIRMATION_DIALOG_ID_PERMISSION_REQUEST, 0);
            }

        }
    }

    @Override
    protected void onPause() {
        mAdManager.handleAdOnPause();

        // Skipped when setLiveWallpaper is finishing the activity, so a command is sent only when
        // the user leaves the settings some other way.
        if (!mSettingLiveWallpaper) {
            CommandNotify.Sender.notifyCommand(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdManager.handleAdOnResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the read-storage request is handled. An empty result array or a denial shows a
        // toast, and a grant needs no further action here.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.msg_no_storage_permission, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {

        mAdManager.handleAdOnDestroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        boolean goBack = true;

        FragmentManager fm = getSupportFragmentManager();
        // Only the file selection fragment may consume Back; if its onBackPressed returns true,
        // the activity neither pops the back stack nor finishes.
        FileSelectFragment fragment = (FileSelectFragment) fm.findFragmentByTag(FRAGMENT_TAG_FILE_SELECTION);
        if (fragment != null) {
            goBack = !fragment.onBackPressed();
        }

        if (goBack) {
            super.onBackPressed();
        }
    }


    /**
     * Compares the package of the active live wallpaper with this app's package; when no live
     * wallpaper is active the info is null and the result is false.
     */
    boolean isThisLiveWallpaperCurrentlySet() {
        WallpaperManager wm = WallpaperManager.getInstance(this);
        WallpaperInfo wi = wm.getWallpaperInfo();
        return (wi != null && TextUtils.equals(wi.getPackageName(), getPackageName()));
    }

    /**
     * True only when the launching intent carries the LAUNCHER category; an intent with no
     * categories yields false.
     */
    boolean isStartedFromLauncher() {
        Intent intent = getIntent();
        if (intent != null) {
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                return categories.contains(Intent.CATEGORY_LAUNCHER);
            }
        }
        return false;
    }

    /**
     * Replaces the current fragment and adds the transaction to the back stack, so Back returns to
     * the previous screen. The category tag is what onItemSelect, fileSelected, directorySelected
     * and confirmationOk use to find this fragment.
     */
    public void moveToCategory(WpChangerSettings.SettingsCategory category) {
        Bundle args = new Bundle();
        SettingsCategoryFragment.setArgCategory(args, category);

        SettingsCategoryFragment fragment = new SettingsCategoryFragment();
        fragment.setArguments(args);

        // Create new fragment and transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.flayContainer, fragment, FRAGMENT_TAG_CATEGORY);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * A null defaultDir leaves the default-directory argument unset. The file-selection tag lets
     * onBackPressed find this fragment and give it the first chance to consume Back.
     */
    void moveToFileSelection(String defaultDir) {
        Fragment fragment = new FileSelectFragment();

        Bundle args = new Bundle();
        if (defaultDir != null) {
            FileSelectFragment.setDefaultDir(args, defaultDir);
        }
        fragment.setArguments(args);

        // Create new fragment and transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.flayContainer, fragment, FRAGMENT_TAG_FILE_SELECTION);
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }


    /**
     * Makes a second view act as a tap target for a checkbox. Clicking the view calls performClick
     * on the checkbox, which toggles it and fires the listener just as a direct tap would. Both
     * ids must exist inside panel, or the lookup returns null and setting a listener throws.
     */
    static void setRelativeActivate(View panel, int checkId, int viewId, CompoundButton.OnCheckedChangeListener listener) {
        final CheckBox chk = (CheckBox) panel.findViewById(checkId);
        final View v = panel.findViewById(viewId);
        chk.setOnCheckedChangeListener(listener);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chk.performClick();
            }
        });
    }

    @Override
    public String completeNumberInput(int dialogId, int number, int value2) {
        String msg = null;
        if (dialogId == NUMBER_INPUT_DIALOG_ID_INTERVAL_SECONDS) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsMainFragment fragment = (SettingsMainFragment) fm.findFragmentByTag(FRAGMENT_TAG_MAIN);
            if (fragment != null) {
                msg = fragment.completeTimerIntervalInput(number);
            }
        }
        return msg;
    }

    @Override
    public void onItemSelect(int requestId, int dialogId, int selectedIndex) {
        if (dialogId == SELECT_DIALOG_ID_EFFECT) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsMainFragment fragment = (SettingsMainFragment) fm.findFragmentByTag(FRAGMENT_TAG_MAIN);
            if (fragment != null) {
                fragment.onEffectSelect(selectedIndex);
            }
        } else if (dialogId == SELECT_DIALOG_ID_ORDER) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsMainFragment fragment = (SettingsMainFragment) fm.findFragmentByTag(FRAGMENT_TAG_MAIN);
            if (fragment != null) {
                fragment.onOrderSelect(selectedIndex);
            }
        } else if (dialogId == SELECT_DIALOG_ID_INTERPOLATION_MODE) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsMainFragment fragment = (SettingsMainFragment) fm.findFragmentByTag(FRAGMENT_TAG_MAIN);
            if (fragment != null) {
                fragment.onInterpolationModeSelect(selectedIndex);
            }

        } else if (dialogId == SELECT_DIALOG_ID_RESIZE_METHOD) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsCategoryFragment fragment = (SettingsCategoryFragment) fm.findFragmentByTag(FRAGMENT_TAG_CATEGORY);
            if (fragment != null) {
                fragment.onResizeMethodSelect(selectedIndex);
            }
        }
    }

    @Override
    public void fileSelected(File file) {
        FragmentManager fm = getSupportFragmentManager();
        SettingsCategoryFragment fragment = (SettingsCategoryFragment) fm.findFragmentByTag(FRAGMENT_TAG_CATEGORY);
        if (fragment != null) {
            fragment.fileSelected(file);
        }
    }

    @Override
    public void directorySelected(File directory) {
        FragmentManager fm = getSupportFragmentManager();
        SettingsCategoryFragment fragment = (SettingsCategoryFragment) fm.findFragmentByTag(FRAGMENT_TAG_CATEGORY);
        if (fragment != null) {
            fragment.directorySelected(directory);
        }
    }

    @Override
    public void confirmationOk(int requestId, int dialogId, int reserved, Bundle dataBundle) {
        if (dialogId == CONFIRMATION_DIALOG_ID_REMOVE_MULTI_DIR) {
            FragmentManager fm = getSupportFragmentManager();
            SettingsCategoryFragment fragment = (SettingsCategoryFragment) fm.findFragmentByTag(FRAGMENT_TAG_CATEGORY);
            if (fragment != null) {
                fragment.removeDirectoryConfirmationOk(reserved);
            }
        }

        if (dialogId == CONFIRMATION_DIALOG_ID_PERMISSION_REQUEST) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * API 16 is the level openLiveWallpaper is annotated for; there the change-live-wallpaper
     * intent can name this app's wallpaper component directly.
     */
    static boolean isSetLiveWallpaperSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public void setLiveWallpaper() {
        if (isSetLiveWallpaperSupported()) {
            openLiveWallpaper();
        } else {
            openLiveWallpaperChooser();
        }

        // The flag is set before finish() so that the onPause which follows sends no command; the
        // activity finishes whichever screen was opened.
        mSettingLiveWallpaper = true;
        finish();
    }

    /**
     * Fallback that opens the generic live wallpaper chooser and tells the user by toast to pick
     * this app by name; if no activity handles the chooser intent, an error toast is shown
     * instead.
     */
    private void openLiveWallpaperChooser() {
        try {
            Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
            Toast.makeText(this, getString(R.string.msg_select_app_in_chooser, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.msg_err_no_wallpaper_chooser, Toast.LENGTH_LONG).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void openLiveWallpaper() {
        try {
            // Names this package's live wallpaper service so the system screen opens with it
            // preselected; if that screen is missing, the catch falls back to the chooser.
            ComponentName component = new ComponentName(getPackageName(), WpChangerLiveWallpaper.class.getName());
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // LIVE_WALLPAPER_CHOOSER へ
            openLiveWallpaperChooser();
        }
    }

}
