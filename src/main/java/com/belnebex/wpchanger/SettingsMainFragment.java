/*
 * Builds the main wallpaper-changer settings screen as a support-library fragment: it inflates the
 * layout, loads a WpChangerSettings snapshot, attaches handlers to each checkbox, row and link,
 * then copies the stored values into the widgets. Checkbox handlers compare the new state with the
 * value held in the snapshot and call the matching setter, passing the activity, only when they
 * differ. Row clicks go through onClick, which either moves the hosting WpChangerSettingsActivity
 * to a category screen or opens a dialog. The choices made in those dialogs are applied by
 * completeTimerIntervalInput and the three on...Select methods, which store the value and refresh
 * its summary line.
 */
package com.belnebex.wpchanger;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnebex.wpchanger.dialogs.AlertDialogFragment;
import com.belnebex.wpchanger.dialogs.InfoDialogFragment;
import com.belnebex.wpchanger.dialogs.NumbersInputDialogFragment;
import com.belnebex.wpchanger.dialogs.SelectListDialogFragment;
import com.belnebex.wpchanger.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The hosting activity must be a WpChangerSettingsActivity, since several paths cast getActivity()
 * to it. The fragment itself is the click listener for the rows and links that need no per-view
 * state.
 */
public class SettingsMainFragment extends Fragment implements
        View.OnClickListener {

    private static final String TAG = "set-main-fragment";

    /**
     * Settings snapshot read once per onCreateView; every handler compares against it and writes
     * through its setters, so it must be assigned before any listener can fire.
     */
    private WpChangerSettings mSettings;
    /**
     * The three category links besides portrait are kept as fields because their enabled state
     * follows the matching enable checkbox after creation.
     */
    private TextView mTvOpenLandscapeSettings;
    private TextView mTvOpenLockPortraitSettings;
    private TextView mTvOpenLockLandscapeSettings;
    /**
     * Timer-interval row and its two texts are enabled only while the timer trigger is on, both at
     * creation and in onTriggerChanged.
     */
    private LinearLayout mLlayTimerInterval;
    private TextView mTvTimerInterval, mTvTimerIntervalSummary,
            mTvChangerOrderSummary, mTvEffectSummary, mTvInterpolationModeSummary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reading the settings first matters: the listeners attached below and the initial
        // setChecked calls all consult mSettings.
        mSettings = WpChangerSettings.read(getActivity());

        View view = inflater.inflate(R.layout.fragment_wp_changer_settings,
                container, false);

        mTvOpenLandscapeSettings = (TextView) view
                .findViewById(R.id.tvOpenLandscapeSettings);
        mTvOpenLockPortraitSettings = (TextView) view
                .findViewById(R.id.tvOpenLockPortraitSettings);
        mTvOpenLockLandscapeSettings = (TextView) view
                .findViewById(R.id.tvOpenLockLandscapeSettings);

        mLlayTimerInterval = (LinearLayout) view
                .findViewById(R.id.llayTimerInterval);
        mTvTimerInterval = (TextView) view.findViewById(R.id.tvTimerInterval);
        mTvTimerIntervalSummary = (TextView) view
                .findViewById(R.id.tvTimerIntervalSummary);
        mTvChangerOrderSummary = (TextView) view
                .findViewById(R.id.tvChangerOrderSummary);
        mTvEffectSummary = (TextView) view.findViewById(R.id.tvEffectSummary);
        mTvInterpolationModeSummary = (TextView) view.findViewById(R.id.tvInterpolationModeSummary);

        final Button btnSetLiveWallpaper = (Button) view
                .findViewById(R.id.btnSetLiveWallpaper);
        final TextView tvNotice = (TextView) view
                .findViewById(R.id.tvSettingsNotice);
        // The same button either sets the live wallpaper directly or opens the chooser, depending
        // on platform support; only the label changes here, and onClick hands both cases to
        // setLiveWallpaper.
        if (WpChangerSettingsActivity.isSetLiveWallpaperSupported()) {
            btnSetLiveWallpaper.setText(R.string.lbl_btn_set_live_wallpaper);
        } else {
            btnSetLiveWallpaper
                    .setText(R.string.lbl_btn_open_live_wallpaper_chooser);
        }
        btnSetLiveWallpaper.setOnClickListener(this);
        // True when the screen was not opened from the launcher, or when this live wallpaper is
        // already the current one. For example, launched from the launcher with another wallpaper
        // active gives false, so the button stays and the notice is hidden; any other combination
        // hides the button and leaves the notice.
        final boolean isWpChangerSet = !((WpChangerSettingsActivity) getActivity())
                .isStartedFromLauncher()
                || ((WpChangerSettingsActivity) getActivity())
                .isThisLiveWallpaperCurrentlySet();
        if (isWpChangerSet) {
            btnSetLiveWallpaper.setVisibility(View.GONE);
        } else {
            tvNotice.setVisibility(View.GONE);
        }

        // Portrait settings have no enable checkbox, so their link is always clickable and is not
        // kept in a field.
        view.findViewById(R.id.tvOpenPortraitSettings).setOnClickListener(this);
        mTvOpenLandscapeSettings.setOnClickListener(this);
        mTvOpenLockPortraitSettings.setOnClickListener(this);
        mTvOpenLockLandscapeSettings.setOnClickListener(this);

        final CheckBox chkEnableLandscape = (CheckBox) view
                .findViewById(R.id.chkEnableLandscape);
        // Each enable checkbox reports to onEnableCheckedChanged with its own category, which
        // persists the flag and toggles the matching link.
        chkEnableLandscape
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onEnableCheckedChanged(WpChangerSettings.SettingsCategory.LANDSCAPE, isChecked);
                    }
                });
        // The surrounding row forwards taps to the checkbox with performClick, so the whole row
        // toggles it and the checkbox listener still runs.
        view.findViewById(R.id.llayEnableLandscape).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        chkEnableLandscape.performClick();
                    }
                });

        // Same checkbox-plus-row pattern as landscape, for the lock-screen portrait category.
        final CheckBox chkEnableLockPortrait = (CheckBox) view
                .findViewById(R.id.chkEnableLockPortrait);
        chkEnableLockPortrait
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onEnableCheckedChanged(WpChangerSettings.SettingsCategory.LOCK_PORTRAIT, isChecked);
                    }
                });
        view.findViewById(R.id.llayEnableLockPortrait).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        chkEnableLockPortrait.performClick();
                    }
                });

        // Same pattern again for the lock-screen landscape category.
        final CheckBox chkEnableLockLandscape = (CheckBox) view
                .findViewById(R.id.chkEnableLockLandscape);
        chkEnableLockLandscape
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onEnableCheckedChanged(WpChangerSettings.SettingsCategory.LOCK_LANDSCAPE, isChecked);
                    }
                });
        view.findViewById(R.id.llayEnableLockLandscape).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        chkEnableLockLandscape.performClick();
                    }
                });

        // 基本設定
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkIncludeSubDirectory,
                R.id.llayIncludeSubDirectory,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onIncludeSubDirectoryChanged(isChecked);
                    }
                });

        // The four trigger checkboxes share one handler, onTriggerChanged, and differ only in the
        // Trigger constant they pass.
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkTriggerLock,
                R.id.llayTriggerLock,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onTriggerChanged(
                                WpChangerSettings.Trigger.LOCK_UNLOCK,
                                isChecked);
                    }
                });

        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkTriggerRotation,
                R.id.llayTriggerRotation,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onTriggerChanged(
                                WpChangerSettings.Trigger.ROTATION,
                                isChecked);
                    }
                });

        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkTriggerDoubleTap,
                R.id.llayTriggerDoubleTap,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onTriggerChanged(
                                WpChangerSettings.Trigger.DOUBLE_TAP,
                                isChecked);
                    }
                });

        // Besides storing the flag, the timer trigger also enables or disables the interval row
        // below.
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkTriggerTimer,
                R.id.llayTriggerTimer,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onTriggerChanged(
                                WpChangerSettings.Trigger.TIMER,
                                isChecked);
                    }
                });

        // Interval, order, effect and interpolation rows open dialogs through onClick rather than
        // toggling anything.
        mLlayTimerInterval.setOnClickListener(this);
        view.findViewById(R.id.llayChangeOrder).setOnClickListener(this);
        view.findViewById(R.id.llayEffect).setOnClickListener(this);
        view.findViewById(R.id.llayInterpolationMode).setOnClickListener(this);
        // Effect-on-unlock is wired by hand like the enable checkboxes, with its row forwarding
        // taps via performClick.
        final CheckBox chkEffectOnUnlock = (CheckBox) view
                .findViewById(R.id.chkEffectOnUnlock);
        chkEffectOnUnlock
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onEffectOnUnlockChanged(isChecked);
                    }
                });
        view.findViewById(R.id.llayEffectOnUnlock).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        chkEffectOnUnlock.performClick();
                    }
                });
        // The remaining display and quality options each map one checkbox to one boolean setter
        // through a small on...Changed method.
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkExcludeStatusBar,
                R.id.llayExcludeStatusBar,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onExcludeStatusBarChanged(isChecked);
                    }
                });
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkExcludeNavigationBar,
                R.id.llayExcludeNavigationBar,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onExcludeNavigationBarChanged(isChecked);
                    }
                });
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkUseLowResolution,
                R.id.llayUseLowResolution,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onUseLowResolutionChanged(isChecked);
                    }
                });
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkUse16BitColor,
                R.id.llayUse16BitColor,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onUse16BitColorChanged(isChecked);
                    }
                });
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkReduceMaxTextureSize,
                R.id.llayReduceMaxTextureSize,
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        onReduceMaxTextureSizeChanged(isChecked);
                    }
                });

        view.findViewById(R.id.tvOpenSourceLicense).setOnClickListener(this);
        view.findViewById(R.id.tvAboutApplication).setOnClickListener(this);
        view.findViewById(R.id.tvPrivacyPolicy).setOnClickListener(this);

        // ///////////////////////////////////////////////////////////////////
        // 設定値反映
        chkEnableLandscape.setChecked(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LANDSCAPE));
        // Listeners are already attached, so each setChecked that changes a box's state runs its
        // handler; the handlers see the stored value equals the new state and return without
        // writing.
        chkEnableLockPortrait.setChecked(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LOCK_PORTRAIT));
        chkEnableLockLandscape.setChecked(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LOCK_LANDSCAPE));
        ((CheckBox) view.findViewById(R.id.chkIncludeSubDirectory))
                .setChecked(mSettings.includeSubDirectories);
        ((CheckBox) view.findViewById(R.id.chkTriggerLock))
                .setChecked(mSettings.triggerLock);
        ((CheckBox) view.findViewById(R.id.chkTriggerRotation))
                .setChecked(mSettings.triggerRotation);
        ((CheckBox) view.findViewById(R.id.chkTriggerDoubleTap))
                .setChecked(mSettings.triggerDoubleTap);
        ((CheckBox) view.findViewById(R.id.chkTriggerTimer))
                .setChecked(mSettings.triggerTimer);
        chkEffectOnUnlock.setChecked(mSettings.effectOnUnlock);
        ((CheckBox) view.findViewById(R.id.chkExcludeStatusBar))
                .setChecked(mSettings.excludeStatusBar);
        ((CheckBox) view.findViewById(R.id.chkExcludeNavigationBar))
                .setChecked(mSettings.excludeNavigationBar);
        ((CheckBox) view.findViewById(R.id.chkUseLowResolution))
                .setChecked(mSettings.useLowReso);
        ((CheckBox) view.findViewById(R.id.chkUse16BitColor))
                .setChecked(mSettings.use16BitColor);
        ((CheckBox) view.findViewById(R.id.chkReduceMaxTextureSize))
                .setChecked(mSettings.reduceMaxTextureSize);

        // Category links start enabled only for categories that already have their own settings,
        // matching the checkboxes above.
        mTvOpenLandscapeSettings.setEnabled(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LANDSCAPE));
        mTvOpenLockPortraitSettings.setEnabled(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LOCK_PORTRAIT));
        mTvOpenLockLandscapeSettings.setEnabled(mSettings
                .hasCategorizedSetting(WpChangerSettings.SettingsCategory.LOCK_LANDSCAPE));

        // Timer row starts with the stored trigger state; later changes come from
        // onTriggerChanged.
        mLlayTimerInterval.setEnabled(mSettings.triggerTimer);
        mTvTimerInterval.setEnabled(mSettings.triggerTimer);
        mTvTimerIntervalSummary.setEnabled(mSettings.triggerTimer);

        // Fill the four summary lines from the loaded settings; each is redrawn again when its
        // dialog result is applied.
        showTimerInterval();
        showOrder();
        showEffect();
        showInterpolationMode();

        getActivity().setTitle(R.string.app_name);

        return view;
    }

    /**
     * Formats the interpolation summary by inserting the current mode's description string into
     * the summary template.
     */
    private void showInterpolationMode() {
        mTvInterpolationModeSummary.setText(getString(R.string.lbl_interpolation_mode_summary,
                getString(mSettings.interpolationMode.getDescriptionStrId())));
    }

    /**
     * Inserts the stored interval in seconds into the summary template; called at creation and
     * after a valid interval is saved.
     */
    private void showTimerInterval() {
        mTvTimerIntervalSummary.setText(getString(
                R.string.lbl_timer_interval_summary,
                mSettings.intervalSeconds));
    }

    /**
     * Inserts the current order's description string into the order summary template.
     */
    private void showOrder() {
        mTvChangerOrderSummary.setText(getString(
                R.string.lbl_changer_order_summary,
                getString(mSettings.order.getDescriptionStrId())));
    }

    /**
     * Inserts the current effect's description string into the effect summary template.
     */
    private void showEffect() {
        mTvEffectSummary.setText(getActivity().getString(
                R.string.lbl_effect_summary,
                getActivity().getString(mSettings.effect.getDescriptionStrId())));
    }

    /**
     * Writes only when the state really changed, so the initial setChecked in onCreateView does
     * not trigger a save.
     */
    private void onEffectOnUnlockChanged(final boolean isChecked) {
        if (mSettings.effectOnUnlock != isChecked) {
            mSettings.setEffectOnUnlock(getActivity(), isChecked);
        }
    }

    /**
     * Same compare-then-write rule as the other boolean handlers.
     */
    private void onUse16BitColorChanged(final boolean isChecked) {
        if (mSettings.use16BitColor != isChecked) {
            mSettings.setUse16BitColor(getActivity(), isChecked);
        }
    }

    private void onUseLowResolutionChanged(final boolean isChecked) {
        if (mSettings.useLowReso != isChecked) {
            mSettings.setUseLowReso(getActivity(), isChecked);
        }
    }

    private void onReduceMaxTextureSizeChanged(final boolean isChecked) {
        if (mSettings.reduceMaxTextureSize != isChecked) {
            mSettings.setReduceMaxTextureSize(getActivity(), isChecked);
        }
    }

    private void onExcludeStatusBarChanged(final boolean isChecked) {
        if (mSettings.excludeStatusBar != isChecked) {
            mSettings.setExcludeStatusBar(getActivity(), isChecked);
        }
    }

    private void onExcludeNavigationBarChanged(final boolean isChecked) {
        if (mSettings.excludeNavigationBar != isChecked) {
            mSettings.setExcludeNavigationBar(getActivity(), isChecked);
        }
    }

    /**
     * Each case returns early when the checkbox already matches the stored flag, so nothing is
     * written and, for the timer, the row states are left alone.
     */
    private void onTriggerChanged(final WpChangerSettings.Trigger trigger, final boolean isChecked) {
        switch (trigger) {
        case DOUBLE_TAP:
            if (mSettings.triggerDoubleTap == isChecked) {
                return;
            }
            mSettings.setTriggerDoubleTap(getActivity(), isChecked);
            break;
        case LOCK_UNLOCK:
            if (mSettings.triggerLock == isChecked) {
                return;
            }
            mSettings.setTriggerLock(getActivity(), isChecked);
            break;
        case ROTATION:
            if (mSettings.triggerRotation == isChecked) {
                return;
            }
            mSettings.setTriggerRotation(getActivity(), isChecked);
            break;
        // Only the timer trigger has dependent widgets: the interval row and both its texts follow
        // the new state.
        case TIMER:
            if (mSettings.triggerTimer == isChecked) {
                return;
            }
            mSettings.setTriggerTimer(getActivity(), isChecked);
            mLlayTimerInterval.setEnabled(isChecked);
            mTvTimerInterval.setEnabled(isChecked);
            mTvTimerIntervalSummary.setEnabled(isChecked);
            break;
        }
    }

    /**
     * Skips the write when the stored flag already equals the checkbox state.
     */
    private void onIncludeSubDirectoryChanged(final boolean isChecked) {
        if (mSettings.includeSubDirectories == isChecked) {
            return;
        }

        mSettings.setIncludeSubDirectories(getActivity(),
                isChecked);
    }

    /**
     * Persists whether a category has its own settings and toggles the link that opens that
     * category's screen.
     */
    private void onEnableCheckedChanged(final WpChangerSettings.SettingsCategory category,
                                        final boolean isChecked) {
        // Portrait is always ignored here; it is the category that is always editable and has no
        // enable checkbox.
        if (category == WpChangerSettings.SettingsCategory.PORTRAIT) {
            return;
        }

        // hasCategorizedSetting doubles as the stored enable flag, so a matching state means
        // nothing to change.
        if (mSettings.hasCategorizedSetting(category) == isChecked) {
            return;
        }

        // The write happens before the link is toggled, so a disabled link always matches a
        // category that has just been turned off.
        mSettings.setCategoryEnabled(getActivity(), category, isChecked);

        switch (category) {
        case PORTRAIT:
            // ポートレートだけは編集可
            break;

        case LANDSCAPE:
            mTvOpenLandscapeSettings.setEnabled(isChecked);
            break;
        case LOCK_LANDSCAPE:
            mTvOpenLockLandscapeSettings.setEnabled(isChecked);
            break;
        case LOCK_PORTRAIT:
            mTvOpenLockPortraitSettings.setEnabled(isChecked);
            break;
        }
    }

    /**
     * Dispatches by view id; ids not listed here, such as the checkbox rows handled by their own
     * listeners, fall through with no effect.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.llayTimerInterval) {
            openTimerIntervalInputDialog();
        } else if (v.getId() == R.id.llayChangeOrder) {
            openSelectOrderDialog();
        } else if (v.getId() == R.id.llayEffect) {
            openSelectEffectDialog();
        } else if (v.getId() == R.id.llayInterpolationMode) {
            openSelectInterpolationModeDialog();
        } else if (v.getId() == R.id.tvOpenPortraitSettings) {
            ((WpChangerSettingsActivity) getActivity())
                    .moveToCategory(WpChangerSettings.SettingsCategory.PORTRAIT);
        } else if (v.getId() == R.id.tvOpenLandscapeSettings) {
            ((WpChangerSettingsActivity) getActivity())
                    .moveToCategory(WpChangerSettings.SettingsCategory.LANDSCAPE);
        } else if (v.getId() == R.id.tvOpenLockPortraitSettings) {
            ((WpChangerSettingsActivity) getActivity())
                    .moveToCategory(WpChangerSettings.SettingsCategory.LOCK_PORTRAIT);
        } else if (v.getId() == R.id.tvOpenLockLandscapeSettings) {
            ((WpChangerSettingsActivity) getActivity())
                    .moveToCategory(WpChangerSettings.SettingsCategory.LOCK_LANDSCAPE);
        } else if (v.getId() == R.id.btnSetLiveWallpaper) {
            ((WpChangerSettingsActivity) getActivity())
                    .setLiveWallpaper();
        } else if (v.getId() == R.id.tvAboutApplication) {
            openAboutApplicationDialog();
        } else if (v.getId() == R.id.tvPrivacyPolicy) {
            openPrivacyPolicy();
        } else if (v.getId() == R.id.tvOpenSourceLicense) {
            openOpenSourceLicenseDialog();
        }
    }

    /**
     * Builds the about dialog header from the app name and the installed version name.
     */
    private void openAboutApplicationDialog() {

        final PackageInfo pckInfo = DeviceUtil.getPackageInfo(getActivity());
        String version;

        // With no package info the version part is an empty string, so the dialog still opens.
        if (pckInfo == null) {
            version = "";
        } else {
            version = pckInfo.versionName;
        }
        final String message = getString(R.string.msg_about_app_dlg_header,
                getString(R.string.app_name), version);

        final String content = getString(R.string.msg_about_app_dlg_body);

        InfoDialogFragment.show(getActivity(), R.string.msg_about_app_dlg_title,
                message, content);
    }

    /**
     * Hands the policy address held in a string resource to an ACTION_VIEW intent, leaving it to
     * whatever app handles that URI.
     */
    private void openPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse(getString(R.string.res_url_privacy_policy))));
    }

    /**
     * Reads the license text from the app's assets line by line and shows it in an info dialog.
     */
    private void openOpenSourceLicenseDialog() {
        final StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            final InputStream input = getActivity().getAssets().open("open_source_license.txt");
            reader = new BufferedReader(new InputStreamReader(input));
            String line;
            // readLine strips line endings, so one newline is appended after each line; a
            // three-line file yields three lines each ending in a newline.
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (final IOException e) {
        }  finally {
            // The reader wraps the asset stream, so closing it here also closes the stream
            // whenever it was created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                }
            }
        }

        final String message = getString(R.string.msg_open_source_dlg_header);
        final String content = text.toString();

        InfoDialogFragment.show(getActivity(), R.string.msg_open_source_dlg_title,
                message, content);
    }

    /**
     * Builds one label per Order constant in declaration order, so list position i equals ordinal
     * i; onOrderSelect relies on that to map the chosen index back with values()[which].
     */
    private void openSelectOrderDialog() {

        final WpChangerSettings.Order[] orders = WpChangerSettings.Order.values();

        final String[] orderStrings = new String[orders.length];
        for (int i = 0; i < orders.length; i++) {
            orderStrings[i] = getActivity().getString(orders[i].getDescriptionStrId());
        }

        // The preselected index is the current order's ordinal, or -1 when no order is stored, so
        // no item starts checked.
        SelectListDialogFragment.show(getActivity(),
                WpChangerSettingsActivity.SELECT_DIALOG_ID_ORDER,
                orderStrings,
                (mSettings.order == null) ? -1
                        : mSettings.order.ordinal(),
                R.string.lbl_changer_order);
    }

    /**
     * Same label-list scheme as the order dialog; onEffectSelect maps the index back through
     * Effect.values().
     */
    private void openSelectEffectDialog() {

        final WpChangerSettings.Effect[] effects = WpChangerSettings.Effect.values();

        final String[] effectStrings = new String[effects.length];
        for (int i = 0; i < effects.length; i++) {
            effectStrings[i] = getActivity().getString(effects[i].getDescriptionStrId());
        }

        // Preselects the stored effect by ordinal, or passes -1 when none is stored.
        SelectListDialogFragment.show(getActivity(),
                WpChangerSettingsActivity.SELECT_DIALOG_ID_EFFECT,
                effectStrings,
                (mSettings.effect == null) ? -1
                        : mSettings.effect.ordinal(),
                R.string.lbl_effect);
    }

    /**
     * Same scheme for interpolation modes; position i in the list is the mode with ordinal i.
     */
    private void openSelectInterpolationModeDialog() {

        final WpChangerSettings.InterpolationMode[] modes = WpChangerSettings.InterpolationMode.values();

        final String[] modeNames = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            modeNames[i] = getString(modes[i].getDescriptionStrId());
        }

        // Preselects the stored mode by ordinal, or -1 when it is null.
        SelectListDialogFragment.show(getActivity(),
                WpChangerSettingsActivity.SELECT_DIALOG_ID_INTERPOLATION_MODE,
                modeNames,
                (mSettings.interpolationMode == null) ? -1
                        : mSettings.interpolationMode.ordinal(),
                R.string.lbl_interpolation_mode);
    }

    /**
     * Opens a number-input dialog prefilled with the stored interval and tagged with the interval
     * id defined on the settings activity.
     */
    private void openTimerIntervalInputDialog() {
        final NumbersInputDialogFragment frag = new NumbersInputDialogFragment();

        // The decorator sets cancelability and the title into its argument bundle, which setFirst
        // then receives so the field settings and the dialog options go into the same arguments.
        final AlertDialogFragment.Decorator decorator = new AlertDialogFragment.Decorator();
        decorator.setCancelable(true).setTitle(
                R.string.lbl_timer_interval).setPositiveText(0).setNegativeText(
                0).decorate(frag);

        frag.setFirst(decorator.args(), WpChangerSettingsActivity.NUMBER_INPUT_DIALOG_ID_INTERVAL_SECONDS,
                getString(R.string.lbl_timer_interval_dialog_label),
                mSettings.intervalSeconds);

        // Shown through the activity's support fragment manager rather than this fragment's child
        // manager.
        frag.show(getActivity().getSupportFragmentManager());
    }


    /**
     * タイマー表示秒数入力終了
     *
     * @param intervalSeconds
     * @return エラーの場合はエラーメッセージ
     */
    /*package*/ String completeTimerIntervalInput(final int intervalSeconds) {
        // The allowed range comes from integer resources and both ends are inclusive; for
        // instance, with bounds of 10 and 3600, an entry of 5 or 3601 returns the error message
        // and 10 is accepted.
        final int minSeconds = getActivity().getResources().getInteger(
                R.integer.pref_interval_seconds_min);
        final int maxSeconds = getActivity().getResources().getInteger(
                R.integer.pref_interval_seconds_max);
        if (intervalSeconds < minSeconds || intervalSeconds > maxSeconds) {
            return getActivity().getString(
                    R.string.msg_timer_interval_illegal_value, minSeconds, maxSeconds);
        }

        // Only a value inside the range is stored, then the summary line is redrawn; the null
        // return means the input was accepted.
        mSettings.setIntervalSeconds(getActivity(), intervalSeconds);
        showTimerInterval();

        return null;
    }

    /*package*/ void onEffectSelect(final int which) {
        // which is a list position from the effect dialog, and positions match ordinals because
        // the list was built from Effect.values().
        final WpChangerSettings.Effect effect = WpChangerSettings.Effect.values()[which];
        // Stores the chosen effect, then redraws the effect summary.
        mSettings.setEffect(getActivity(), effect);
        showEffect();
    }

    public void onOrderSelect(final int which) {
        // Maps the list position back to an Order by ordinal, stores it and redraws the order
        // summary.
        final WpChangerSettings.Order order = WpChangerSettings.Order.values()[which];
        mSettings.setOrder(getActivity(), order);
        showOrder();
    }

    public void onInterpolationModeSelect(final int which) {
        // Maps the list position back to an InterpolationMode by ordinal, stores it and redraws
        // the interpolation summary.
        final WpChangerSettings.InterpolationMode mode = WpChangerSettings.InterpolationMode.values()[which];
        mSettings.setInterpolationMode(getActivity(), mode);
        showInterpolationMode();
    }
}
