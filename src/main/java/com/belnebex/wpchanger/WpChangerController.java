/*
 * Drives a live wallpaper that shows one image per screen category (portrait, landscape and their
 * lock-screen variants) and switches it on timer ticks, double taps, rotation, lock, unlock or a
 * change command. Construction restores per-category progress and settings from shared
 * preferences, then takes the path lists from a static handoff, a serialized cache file or a
 * background scan, waiting for storage first if needed. A Status field gates every trigger, and
 * surface setup moves it from LOADED to NORMAL or LOCKED. Image changes run through
 * prepareChangeImage and changeToSelectedImage, where a requester thread fades the shared
 * DrawingInfo that onDrawFrame returns.
 */
package com.belnebex.wpchanger;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belnebex.wpchanger.WpChangerSettings.SettingsCategory;
import com.belnebex.wpchanger.util.DeviceUtil;
import com.belnebex.wpchanger.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class WpChangerController {

    /**
     * Lifecycle of the controller. ready() is true only for the states set once surface setup has
     * run with loaded paths, and the triggers check it before they read mImagePaths or the current
     * category.
     */
    public enum Status {
        NOT_INITIALIZED(false),
        WAIT_FOR_STORAGE(false),
        LOADING_FILES(false),
        LOADED(false),
        NORMAL(true),
        LOCKED(true),
        LOCKED_BUT_NOT_RESTARTED(true);
        private final boolean mReady;

        Status(boolean ready) {
            this.mReady = ready;
        }

        public boolean ready() {
            return this.mReady;
        }
    }

    /**
     * Called by a fade-out requester when its loop ends without being terminated, so the image
     * swap happens only after a complete fade-out.
     */
    private interface OnEffectCompletedListener {
        void onEffectCompleted();
    }

    /**
     * Base for objects that request renders from their own thread. setRenderRequester terminates
     * the previous one before it starts the next, and onDrawFrame reports each drawn frame through
     * drawFrameCalled. mTerminated is a cooperative stop flag that the worker loop polls.
     */
    private  abstract class RenderRequester {

        boolean mTerminated = false;

        public abstract void start();

        public void terminate() {
            mTerminated = true;
        }

        public boolean isTerminated() {
            return mTerminated;
        }

        public void drawFrameCalled() {}
    }

    /**
     * Steps DrawingInfo.alpha from 0 up to 1 when mPre is true (fade in) or from 1 down to 0 when
     * false (fade out), requesting a render at each step, then calls the listener if it was not
     * terminated.
     */
    private class EffectRenderRequester extends RenderRequester {
        /**
         * 33 ms between steps gives roughly 30 render requests per second.
         */
        static private final int REQUEST_INTERVAL_MS = 33;
        static private final int EFFECT_FRAMES_NORMAL = 30;
        static private final int EFFECT_FRAMES_FAST = 15;
        final WpChangerSettings.Effect mEffect;
        final boolean mPre;
        final OnEffectCompletedListener mListener;
        int mDrawFrameCount = 0;
        /**
         * Alpha moves by 1/mEffectFrames per step, so once frames are flowing a normal effect
         * takes 31 steps of 33 ms, about one second, and a fast one 16 steps, about half a second.
         */
        int mEffectFrames = EFFECT_FRAMES_NORMAL;

        public EffectRenderRequester(WpChangerSettings.Effect effect, boolean pre, OnEffectCompletedListener listener) {
            mEffect = effect;
            mPre = pre;
            mListener = listener;
            mEffectFrames = mEffect.isFast() ? EFFECT_FRAMES_FAST : EFFECT_FRAMES_NORMAL;
        }

        @Override
        public void drawFrameCalled() {
            // Counts frames the renderer actually drew while this requester was the active one;
            // onDrawFrame calls it under the controller lock.
            mDrawFrameCount++;
        }

        @Override
        public void start() {
            if (mTerminated) {
                return;
            }
            // Border alpha used by every effect other than the fade-to-black ones, which keeps the
            // border opaque.
            final float baseAlpha = 1.0F;

            // Each effect gets a fresh thread that writes mDrawingInfo directly; the renderer sees
            // the values through the object onDrawFrame returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Runs mEffectFrames + 1 steps so both end values are reached: with 30 frames
                    // and mPre true, alpha goes 0/30, 1/30, up to 30/30 = 1.
                    while (count <= mEffectFrames) {
                        if (mTerminated) {
                            break;
                        }
                        // Example: a fast effect (15 frames) fading out at count 5 gives (15 - 5)
                        // / 15, about 0.667.
                        mDrawingInfo.alpha
                                = mPre ? (float) count / mEffectFrames : (float) (mEffectFrames - count) / mEffectFrames;
                        // Index 0 is the alpha channel, so for fade-to-black effects the border
                        // fades together with the image; otherwise it stays at 1.
                        mDrawingInfo.getBorderColorArgb()[0]
                                = (mEffect == WpChangerSettings.Effect.FADE_BLACK
                                || mEffect == WpChangerSettings.Effect.FADE_BLACK_FAST) ? mDrawingInfo.alpha : baseAlpha;
                        // Before the surface has reported a size no render is requested, but the
                        // step still passes once frames have been counted.
                        if (mSurfaceReady) {
                            mEngine.requestRender();
                        }
                        try {
                            // An interrupted sleep is ignored and the loop goes on to the next
                            // step.
                            Thread.sleep(REQUEST_INTERVAL_MS);
                        } catch (InterruptedException e) {
                        }
                        // Checked again after the sleep so a requester replaced during the wait
                        // neither advances nor calls its listener.
                        if (mTerminated) {
                            break;
                        }
                        // Advance only after the renderer has actually drawn frames.
                        if (mDrawFrameCount >= 2) {
                            // The frame counter is never reset, so after the second drawn frame
                            // every pass of the loop advances one step.
                            count++;
                        }
                    }

                    // The listener fires only when the loop ran to its end; a terminated fade-out
                    // never swaps the image.
                    if (!mTerminated) {
                        if (mListener != null) {
                            mListener.onEffectCompleted();
                        }
                    }
                    // Marks itself finished so onDrawFrame stops feeding it frame counts.
                    terminate();
                }
            }).start();
        }
    }

    /**
     * Scans the configured files and directories off the calling thread, writes the path cache
     * unless in preview, then hands the per-category lists to readTotalImageFilesCompleted.
     * terminate() makes every loop bail out and skips both final steps.
     */
    private class ImageFilesReadingRunnable implements Runnable {

        private boolean mTerminate;

        @Override
        public void run () {
            // Returns null when terminated mid-scan, in which case both steps below are skipped as
            // well.
            List<String>[] ret = readTotalImageFiles(mSettings);
            if (!mTerminate && !mIsPreview) {
                // A preview instance never writes the shared cache file.
                persistImagePathsToCache(mContext, ret);
            }
            if (!mTerminate) {
                readTotalImageFilesCompleted(ret);
            }
        }

        public void terminate() {
            mTerminate = true;
        }

        private List<String>[] readTotalImageFiles(WpChangerSettings settings) {
            // Indexed by category ordinal; categories without a setting, or with the changer
            // disabled, stay null.
            List<String>[] ret = new List[WpChangerSettings.SettingsCategory.VALUES.length];

            for (WpChangerSettings.SettingsCategory category : WpChangerSettings.SettingsCategory.VALUES) {
                if (mTerminate) {
                    return null;
                }
                if (!settings.hasCategorizedSetting(category)) {
                    continue;
                }
                WpChangerSettings.Categorized categorized = settings.getCategorizedSetting(category);
                List<String> currentCategory = readImageFiles(settings, categorized);
                ret[category.ordinal()] = currentCategory;
            }

            return ret;
        }

        private List<String> readImageFiles(WpChangerSettings settings, WpChangerSettings.Categorized categorized) {
            // A category with the changer off gets no list; getCurrentImageBitmap reads its single
            // cached image file instead.
            if (!categorized.changerEnabled) {
                return null;
            }
            List<String> paths = new ArrayList<>();

            // Configured entries keep their order; a path that no longer exists is skipped
            // silently and a plain file is added as is.
            for (String multiFile : categorized.multiFiles) {
                if (mTerminate) {
                    return null;
                }
                File f = new File(multiFile);
                if (!f.exists()) {
                    continue;
                }
                if (f.isDirectory()) {
                    // The TreeSet sorts a directory's files by path and drops duplicates,
                    // including those reached twice through subdirectories.
                    TreeSet<String> subPaths = new TreeSet<>();
                    readImageFilesInDirectory(settings.includeSubDirectories, subPaths, f);
                    if (mTerminate) {
                        return null;
                    }
                    paths.addAll(subPaths);
                } else {
                    paths.add(f.getAbsolutePath());
                }
            }
            if (mTerminate) {
                return null;
            }
            // Shuffling with the stored seed after sorting reproduces the same order on every scan
            // of the same file set, so the saved imageIndex still points at the same file.
            if (settings.order == WpChangerSettings.Order.SHUFFLE) {
                reshuffleByRandomSeed(paths,
                        mChangerState.getCategorizedState(categorized.category).randomSeed);
            }

            return paths;
        }

        private void readImageFilesInDirectory(
                boolean includeSubDirectories, Collection<String> paths, File source) {
            // listFiles returns null when the source is not a listable directory or cannot be
            // read, and the scan then adds nothing for it.
            File[] files = source.listFiles(WpChangerLiveWallpaper.IMAGE_OR_DIR_FILE_FILTER);
            if (files == null) {
                return;
            }
            if (mTerminate) {
                return;
            }
            for (File f : files) {
                if (mTerminate) {
                    return;
                }
                if (f.isDirectory()) {
                    if (includeSubDirectories) {
                        // Recursion always passes true, since reaching here means subdirectories
                        // are included; depth is unbounded.
                        readImageFilesInDirectory(true, paths, f);
                    }
                } else {
                    paths.add(f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Registered in the constructor for ACTION_USER_PRESENT; an unlock runs onUnlocked as a plain
     * unlock, not a surface change.
     */
    public static class UnlockedBroadcastReceiver extends BroadcastReceiver {
        private final WpChangerController mController;

        public UnlockedBroadcastReceiver(WpChangerController controller) {
            this.mController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mController.onUnlocked(false);
        }
    }

    /**
     * Registered in the constructor for ACTION_SCREEN_OFF, so turning the screen off is handled as
     * a lock.
     */
    public static class LockedBroadcastReceiver extends BroadcastReceiver {
        private final WpChangerController mController;

        public LockedBroadcastReceiver(WpChangerController controller) {
            this.mController = controller;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mController.onLocked();
        }
    }

    /**
     * Per-category progress kept in a private shared preferences file; each key is a
     * resource-string prefix followed by the category enum name.
     */
    static class ChangerState {

        static public class CategorizedState {
            /**
             * Wall-clock millis of the last selection; the default 0 makes isTimeElapsed report
             * elapsed on the first tick.
             */
            public long lastChangedTimestamp = 0;
            /**
             * Position in the category's path list; getCurrentImageBitmap resets it to 0 when it
             * is past the end.
             */
            public int imageIndex;
            /**
             * Seed for SHUFFLE order; it stays 0 until a full pass through the list draws a new
             * one.
             */
            public long randomSeed;
            public String latestImagePath;
            /**
             * Receives the old latestImagePath each time a different path is shown.
             */
            public String previousImagePath;

            /**
             * Set only by read(); write() needs it to build the keys.
             */
            private WpChangerSettings.SettingsCategory mSettingsCategory;

            public static CategorizedState read(Context context, SharedPreferences prefs,
                                                WpChangerSettings.SettingsCategory category) {
                String categoryName = category.name();
                CategorizedState ret = new CategorizedState();
                ret.mSettingsCategory = category;
                // Missing keys read as 0 or null, which is the state of a category that has never
                // changed image.
                ret.lastChangedTimestamp = prefs.getLong(
                        context.getString(R.string.pref_key_prefix_state_last_changed_timestamp)
                                + categoryName, 0);
                ret.imageIndex = prefs.getInt(context.getString(
                        R.string.pref_key_prefix_state_image_index)
                        + categoryName, 0);
                ret.randomSeed = prefs.getLong(context.getString(
                        R.string.pref_key_prefix_state_random_seed)
                        + categoryName, 0);
                ret.latestImagePath = prefs.getString(context.getString(
                        R.string.pref_key_prefix_state_latest_image)
                        + categoryName, null);
                ret.previousImagePath = prefs.getString(context.getString(
                        R.string.pref_key_prefix_state_previous_image)
                        + categoryName, null);

                return ret;
            }

            /**
             * Only fills the editor; the caller applies it, so several categories can share one
             * commit.
             */
            public void write(Context context, SharedPreferences.Editor editor) {
                String categoryName = mSettingsCategory.name();

                editor.putLong(context.getString(
                        R.string.pref_key_prefix_state_last_changed_timestamp)
                        + categoryName, lastChangedTimestamp);
                editor.putInt(context.getString(R.string.pref_key_prefix_state_image_index)
                        + categoryName, imageIndex);
                editor.putLong(context.getString(R.string.pref_key_prefix_state_random_seed)
                        + categoryName, randomSeed);
                editor.putString(context.getString(R.string.pref_key_prefix_state_latest_image)
                        + categoryName, latestImagePath);
                editor.putString(context.getString(R.string.pref_key_prefix_state_previous_image)
                        + categoryName, previousImagePath);
            }

        }

        /**
         * Indexed by category ordinal; read() fills every slot, so lookups never see null.
         */
        private final CategorizedState[] mCategorized
                = new CategorizedState[WpChangerSettings.SettingsCategory.VALUES.length];

        public static ChangerState read(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(
                    context.getString(R.string.res_prefs_state_name), Context.MODE_PRIVATE);

            ChangerState st = new ChangerState();
            for (int i = 0; i < WpChangerSettings.SettingsCategory.VALUES.length; i++) {
                st.mCategorized[i] = CategorizedState.read(
                        context, prefs, WpChangerSettings.SettingsCategory.VALUES[i]);
            }
            return st;
        }

        public CategorizedState getCategorizedState(WpChangerSettings.SettingsCategory settingsCategory) {
            return mCategorized[settingsCategory.ordinal()];
        }

        /**
         * A null category writes every slot, as onDestroy does; otherwise only that category's
         * keys are written.
         */
        public void write(Context context, WpChangerSettings.SettingsCategory category) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    context.getString(R.string.res_prefs_state_name), Context.MODE_PRIVATE).edit();
            for (int i = 0; i < WpChangerSettings.SettingsCategory.VALUES.length; i++) {
                CategorizedState st = mCategorized[i];
                if (category == null || category.ordinal() == i) {
                    st.write(context, editor);
                }
            }
            // apply() writes to disk asynchronously while the in-memory preferences update at
            // once.
            editor.apply();
        }
    }

    /**
     * The state handed to the renderer on each frame. The controller writes it under its lock, but
     * an effect thread writes alpha and the border alpha without that lock.
     */
    static class DrawingInfo {
        /**
         * Image opacity from 0 to 1, driven by the effect requesters and reset to 1 by
         * resetEffect.
         */
        public float alpha;
        /**
         * Colors are float arrays in A, R, G, B order, each 0 to 1, matching colorIntToArgb.
         */
        private float[] mBorderColorArgb;
        /**
         * Set on each frame by onDrawFrame when the controller is not ready or is locked but not
         * yet restarted.
         */
        public boolean blank;
        public Bitmap drawingBitmap;
        private boolean mOverlayEnabled;
        private int mOverlayColor;
        /**
         * Color of the whole background: the border with the overlay blended on top, or the border
         * array itself when no overlay is enabled.
         */
        public float[] totalBgColorArgb;

        public float[] getBorderColorArgb() {
            return mBorderColorArgb;
        }

        public int getOverlayColor() {
            return mOverlayColor;
        }

        public boolean isOverlayEnabled() {
            return mOverlayEnabled;
        }

        public DrawingInfo() {
            alpha = 1;
            mBorderColorArgb = ARGB_BLACK;
            blank = false;
            drawingBitmap = null;
        }

        public void setBorderAndOverlayColor(WpChangerSettings.Categorized setting) {
            // colorIntToArgb builds a fresh array, so later effect writes to index 0 change only
            // this copy.
            mBorderColorArgb = colorIntToArgb(setting.borderColor);
            // The border is forced opaque whatever alpha the setting stored.
            mBorderColorArgb[0] = 1.0F;
            mOverlayEnabled = setting.overlayEnabled;
            mOverlayColor = setting.overlayColor;
            if (mOverlayEnabled) {
                float[] overlayColor = colorIntToArgb(mOverlayColor);
                totalBgColorArgb = new float[4];
                totalBgColorArgb[0] = overlayColor[0];
                // Blends the overlay over the opaque border with the overlay's alpha a: out =
                // overlay × a + border × (1 − a). Example: overlay 0x80FF0000 on a black border
                // gives a ≈ 0.502 and red ≈ 0.502.
                totalBgColorArgb[1] = overlayColor[1] * overlayColor[0] + mBorderColorArgb[1] * (1.0F - overlayColor[0]);
                totalBgColorArgb[2] = overlayColor[2] * overlayColor[0] + mBorderColorArgb[2] * (1.0F - overlayColor[0]);
                totalBgColorArgb[3] = overlayColor[3] * overlayColor[0] + mBorderColorArgb[3] * (1.0F - overlayColor[0]);
            } else {
                // Shares the border array, so an effect's change to the border alpha also shows in
                // the background color.
                totalBgColorArgb = mBorderColorArgb;
            }
        }

        /**
         * Splits a packed 0xAARRGGBB int into A, R, G, B floats from 0 to 1; for example
         * 0xFF336699 gives {1, 0.2, 0.4, 0.6}.
         */
        private float[] colorIntToArgb(int intColor) {
            float[] argb = new float[4];
            argb[0] = ((intColor >> 24) & 0xff) / 255.0F;
            argb[1] = ((intColor >> 16) & 0xff) / 255.0F;
            argb[2] = ((intColor >> 8) & 0xff) / 255.0F;
            argb[3] = (intColor & 0xff) / 255.0F;
            return argb;
        }
    }

    private static final String TAG = "wpc-controller";

    /**
     * Period of the change timer; mTimerInvokeWaitingSeconds counts these ticks.
     */
    private static final long TICK_TIMER_MS = 1000;
    /**
     * Centered horizontal offset, used on the lock screen and in preview.
     */
    private static final float DEFAULT_OFFSET = 0.5F;
    /**
     * After this many failed storage checks, five seconds apart, loading starts anyway: five timer
     * checks span about 25 seconds.
     */
    private static final long MAX_STORAGE_CHECK_COUNT = 5;
    private static final long STORAGE_CHECK_PERIOD = 5000;
    /**
     * Three minutes after boot (elapsedRealtime counts from boot), storage is taken as ready
     * without any check.
     */
    private static final long STORAGE_TIMEOUT_ELAPSED_MILLIS = 3 * 60 * 1000;
    /**
     * Written before the serialized lists; a cache with another version number is discarded and
     * deleted.
     */
    private static final int IMAGE_PATHS_CACHE_VERSION = 2;
    /**
     * Size of error bitmaps made before the surface has reported its width.
     */
    private static final int ERROR_BITMAP_SIZE_DEFAULT = 320;

    /**
     * Opaque black in A, R, G, B order.
     */
    private static final float[] ARGB_BLACK = new float[] { 1, 0, 0, 0 };
    /**
     * Ticks the timer skips after a status or visibility change before it may switch the image.
     */
    private static final int WAITING_SECONDS_AFTER_STATUS_CHANGED = 3;

    private static final boolean DEBUG = false;

    /**
     * Handoff between instances in one process: onDestroy leaves the loaded lists here and the
     * next constructor takes and clears them, avoiding a rescan.
     */
    private static List<String>[] lastImagePaths;

    /**
     * Refreshed from the engine on each surface change; preview skips persisting state and cache
     * and forces 16-bit color and low resolution.
     */
    private boolean mIsPreview = false;
    private Status mStatus = Status.NOT_INITIALIZED;

    // Set true and onSurfaceChanged is called.
    private boolean mSurfaceReady = false;
    private boolean mPortrait;
    /**
     * Set by onLocked on screen-off and cleared on unlock or surface setup; isLocked also treats
     * it as locked when the keyguard check is false.
     */
    private boolean mLockedByBroadcast;
    private ChangerState mChangerState;
    private WpChangerSettings mSettings;
    private int mStorageCheckCount = 0;
    private final Random mRandom = new Random();
    /**
     * Countdown of timer ticks still to skip; reset to WAITING_SECONDS_AFTER_STATUS_CHANGED by
     * status and visibility changes.
     */
    private int mTimerInvokeWaitingSeconds = 0;
    /**
     * Category picked by the last determineCurrentCategory call; null until the first surface
     * setup, which is why triggers check it.
     */
    private SettingsCategory mCurrentCategory;

    /**
     * Last offset the host reported; persisted in onDestroy and restored on unlock.
     */
    private float mLastOffset = DEFAULT_OFFSET;
    private final DrawingInfo mDrawingInfo;
    private RenderRequester mRenderRequester;
    private Timer mTimer;
    private ImageFilesReadingRunnable mImageFilesReadingRunnable;

    /**
     * Per-category path lists by ordinal; null while a scan is running.
     */
    private List<String>[] mImagePaths = null;

    private final WpChangerLiveWallpaper.WpChangerEngine mEngine;
    private final Context mContext;
    private final WpChangerRenderer mRenderer;
    private final LockedBroadcastReceiver mLockedReceiver;
    private final UnlockedBroadcastReceiver mUnlockedReceiver;
    private int mWidth;
    private int mHeight;

    public WpChangerController(WpChangerLiveWallpaper.WpChangerEngine engine, Context context, WpChangerRenderer renderer) {
        mEngine = engine;
        mContext = context;
        mRenderer = renderer;
        // State and settings are read synchronously, since both the storage check and the shuffle
        // in the scan need them.
        mChangerState = ChangerState.read(mContext);
        mSettings = WpChangerSettings.read(mContext);
        mLastOffset = getLastOffset();
        mRenderer.setOffset(mLastOffset);
        // Paths come from the previous instance if present, then the cache file, then a background
        // scan; unready storage defers the scan to the retry timer.
        if (checkStorageState(mSettings)) {
            if (lastImagePaths != null) {
                mImagePaths = lastImagePaths;
                lastImagePaths = null;
                mStatus = Status.LOADED;
            } else {
                mImagePaths = readImagePathsFromCache(mContext);
                if (mImagePaths != null) {
                    mStatus = Status.LOADED;
                } else {
                    mStatus = Status.LOADING_FILES;
                    readTotalImageFilesInBackground();
                }
            }
        } else {
            mStatus = Status.WAIT_FOR_STORAGE;
            waitForStorageReady();
        }

        mRenderer.setStatusBarHeight(DeviceUtil.getStatusBarHeight(mContext));

        mLockedReceiver = new LockedBroadcastReceiver(this);
        mUnlockedReceiver = new UnlockedBroadcastReceiver(this);
        // Receivers are registered here and unregistered in onDestroy, so each controller must be
        // destroyed exactly once.
        mContext.registerReceiver(mLockedReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mContext.registerReceiver(mUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // Starts with an opaque black border until surface setup applies the category's colors.
        mDrawingInfo = new DrawingInfo();
    }

    /**
     * True when external storage is mounted, read-write or read-only, and every configured path of
     * each enabled multi-file category exists; past the boot timeout it is true without checking.
     */
    private boolean checkStorageState(WpChangerSettings settings) {
        if (SystemClock.elapsedRealtime() >= STORAGE_TIMEOUT_ELAPSED_MILLIS) {
            return true;
        }
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        }
        for (WpChangerSettings.SettingsCategory category : WpChangerSettings.SettingsCategory.VALUES) {
            if (settings.hasCategorizedSetting(category)) {
                WpChangerSettings.Categorized categorized = settings.getCategorizedSetting(category);
                if (categorized.changerEnabled) {
                    for (String multiFile : categorized.multiFiles) {
                        if (!new File(multiFile).exists()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The reference is kept so onDestroy can terminate the scan and so the scan skips its results
     * once stopped.
     */
    private void readTotalImageFilesInBackground() {
        mImageFilesReadingRunnable = new ImageFilesReadingRunnable();
        new Thread(mImageFilesReadingRunnable).start();
    }

    /**
     * Runs on the scan thread, hence synchronized. If the surface is already set up it runs setup
     * now; otherwise onSurfaceChanged does, since LOADED passes its check.
     */
    private synchronized void readTotalImageFilesCompleted(List<String>[] result) {
        mImageFilesReadingRunnable = null;
        mImagePaths = result;
        mStatus = Status.LOADED;
        if (mSurfaceReady) {
            processOnSurfaceChanged(false, false);
        }
    }

    boolean is16BitColorUsed() {
        return mSettings.use16BitColor || mIsPreview;
    }

    boolean isLowResoUsed() {
        return mSettings.useLowReso || mIsPreview;
    }

    public boolean isReduceMaxTextureSize() {
        return mSettings.reduceMaxTextureSize;
    }

    /**
     * Clearing the flag makes effect threads stop requesting renders until the next surface
     * change.
     */
    public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }

    /**
     * Stops threads and the timer, unregisters the receivers, then saves state under the lock.
     * Nulling mChangerState tells a pending storage retry that the controller is gone.
     */
    public void onDestroy() {
        if (mRenderRequester != null) {
            mRenderRequester.terminate();
            mRenderRequester = null;
        }
        if (mImageFilesReadingRunnable != null) {
            mImageFilesReadingRunnable.terminate();
            mImageFilesReadingRunnable = null;
        }
        stopTimer();

        mContext.unregisterReceiver(mLockedReceiver);
        mContext.unregisterReceiver(mUnlockedReceiver);

        synchronized (this) {
            if (!mIsPreview) {
                mChangerState.write(mContext, null);
            }
            mChangerState = null;
            mStatus = Status.NOT_INITIALIZED;
        }
        persistLastOffset(mLastOffset);

        // Leaves the loaded lists for the next instance's constructor.
        lastImagePaths = mImagePaths;
    }

    private float getLastOffset() {
        SharedPreferences prefs =  mContext.getSharedPreferences(
                mContext.getString(R.string.res_prefs_controller_name),
                Context.MODE_PRIVATE);
        return prefs.getFloat(
                mContext.getString(R.string.res_pref_key_last_offset), DEFAULT_OFFSET);
    }

    private void persistLastOffset(float offset) {
        SharedPreferences prefs =  mContext.getSharedPreferences(
                mContext.getString(R.string.res_prefs_controller_name),
                Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat(mContext.getString(R.string.res_pref_key_last_offset), offset)
                .apply();
    }


    /**
     * Records size and orientation, then runs setup only once paths are loaded. Example: 1080 ×
     * 1920 gives portrait, and a later 1920 × 1080 call passes both the rotation and the
     * size-change flags.
     */
    public synchronized void onSurfaceChanged(int w, int h) {

        boolean sizeChanged = (mWidth != w) || (mHeight != h);
        mWidth = w;
        mHeight = h;
        boolean prevPortrait = mPortrait;
        mPortrait = h > w;

        int navigationBarHeight = DeviceUtil.getNavigationBarHeight(mContext, mPortrait);
        mRenderer.setNavigationBarHeight(navigationBarHeight);

        mIsPreview = mEngine.isPreview();

        if (mIsPreview) {
            mRenderer.setOffset(DEFAULT_OFFSET);
        }

        // LOADED covers first setup after loading; while still loading, the scan's completion runs
        // setup instead.
        if (mStatus == Status.LOADED || mStatus.ready()) {
            processOnSurfaceChanged(prevPortrait != mPortrait, sizeChanged);
        }
        mSurfaceReady = true;
    }

    /**
     * Picks the category, applies its colors, moves the status to LOCKED or NORMAL and decides
     * whether to load, reload or just redraw the image.
     */
    private synchronized void processOnSurfaceChanged(boolean changed, boolean sizeChanged) {

        // A screen-off broadcast followed by a surface change with no keyguard is handled as an
        // unlock.
        boolean wasLockedByBroadcast = mLockedByBroadcast;
        mLockedByBroadcast = false;

        determineCurrentCategory();
        boolean isLocked = mCurrentCategory == SettingsCategory.LOCK_PORTRAIT
                || mCurrentCategory == SettingsCategory.LOCK_LANDSCAPE;

        if (!isLocked && wasLockedByBroadcast) {
            onUnlocked(sizeChanged);
            return;
        }

        if (mDrawingInfo == null) {
            Log.w(TAG, "DrawingInfo is null on onSurfaceChanged.");
            return;
        }
        mDrawingInfo.setBorderAndOverlayColor(getCurrentCategorizedSetting());
        // Read before the status is overwritten below: true only when onLocked already prepared
        // the lock image.
        boolean locked = mStatus == Status.LOCKED_BUT_NOT_RESTARTED;
        // True on the first setup after loading or after a settings rescan, when the image must be
        // loaded in any case.
        boolean readyOnChanged = !mStatus.ready();
        mStatus = isLocked() ? Status.LOCKED : Status.NORMAL;
        mTimerInvokeWaitingSeconds = WAITING_SECONDS_AFTER_STATUS_CHANGED;

        // Still locked after onLocked prepared the bitmap, so redrawing is enough.
        if (isLocked && locked) {
            mEngine.requestRender();
            return;
        }

        // Fades in only when not forced by readiness, or when unlocked with effectOnUnlock set.
        // Example: first setup on the lock screen gives fadeIn false; first setup unlocked with
        // effectOnUnlock gives true.
        if (selectImageOnStart(changed) || readyOnChanged) {
            changeToSelectedImage(
                    !((readyOnChanged && isLocked) || (readyOnChanged && !mSettings.effectOnUnlock)));
        } else if (sizeChanged) {
            // Same selection at a new size: the image is decoded again for the new dimensions,
            // without a fade.
            changeToSelectedImage(false);
        } else {
            mEngine.requestRender();
        }
    }

    /**
     * Each attempt schedules a one-shot Timer, which the task cancels so its thread ends.
     * Rescheduling from inside the task chains the retries.
     */
    private void waitForStorageReady() {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                synchronized (WpChangerController.this) {
                    if (mChangerState == null) { // Destroyed.
                        return;
                    }
                    // Another path already moved the status on, so this retry has nothing to do.
                    if (mStatus != Status.WAIT_FOR_STORAGE) {
                        return;
                    }
                    if (!checkStorageState(mSettings)) {
                        mStorageCheckCount++;
                        // On the fifth failure the count reaches MAX_STORAGE_CHECK_COUNT and the
                        // scan below starts anyway.
                        if (mStorageCheckCount < MAX_STORAGE_CHECK_COUNT) {
                            waitForStorageReady();
                            return;
                        }
                    }

                    mStatus = Status.LOADING_FILES;
                    readTotalImageFilesInBackground();
                }
            }
        };
        timer.schedule(timerTask, STORAGE_CHECK_PERIOD);
    }

    /**
     * The offset is always recorded so unlock can restore it, but it is applied only when ready
     * and not locked, where the centered offset is kept.
     */
    public synchronized void onOffsetsChanged(float offset) {
        mLastOffset = offset;
        if (!mStatus.ready()) {
            return;
        }
        if (mStatus == Status.LOCKED || mStatus == Status.LOCKED_BUT_NOT_RESTARTED) {
            return;
        }
        mRenderer.setOffset(offset);
        // No render is needed when the renderer does not use the offset for the current image.
        if (!mRenderer.isOffsetIgnored()) {
            mEngine.requestRender();
        }
    }

    /**
     * Every visibility change redraws and restarts the tick countdown; the timer itself runs only
     * while visible and only if the timer trigger is on.
     */
    public synchronized void onVisibilityChanged(boolean visible) {
        mEngine.requestRender();
        mTimerInvokeWaitingSeconds = WAITING_SECONDS_AFTER_STATUS_CHANGED;
        if (!mSettings.triggerTimer) {
            return;
        }
        if (visible) {
            restartTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * Repeated screen-off broadcasts are ignored until an unlock clears mLockedByBroadcast. It may
     * hand the next lock image to the renderer now and sets LOCKED_BUT_NOT_RESTARTED, which
     * onDrawFrame draws as blank.
     */
    public synchronized void onLocked() {
        if (!mStatus.ready()) {
            return;
        }
        if (mLockedByBroadcast) {
            return;
        }
        mLockedByBroadcast = true;
        // mLockedByBroadcast is set first so isLocked, and so the category, reflects the lock.
        determineCurrentCategory();
        if (selectImageOnLocked()) {
            WpChangerSettings.Categorized category = getCurrentCategorizedSetting();
            mRenderer.prepareBitmap(
                    getCurrentImageBitmap(), category.overlayEnabled, category.overlayColor);
            System.gc();
        }
        mStatus = Status.LOCKED_BUT_NOT_RESTARTED;
        mRenderer.setOffset(DEFAULT_OFFSET);

        // Clears any partial fade so the next drawn frame starts at full opacity.
        resetEffect();
        mEngine.requestRender();
    }

    /**
     * Called by the user-present receiver with false and by surface setup with the size flag.
     * Offset and colors are restored even when not ready; the final block runs only if the first
     * one did not return.
     */
    public void onUnlocked(boolean surfaceChanged) {
        synchronized (this) {
            mLockedByBroadcast = false;
            mTimerInvokeWaitingSeconds = WAITING_SECONDS_AFTER_STATUS_CHANGED;
            determineCurrentCategory();
            mDrawingInfo.setBorderAndOverlayColor(getCurrentCategorizedSetting());
            mRenderer.setOffset(mLastOffset);
            if (!mStatus.ready()) {
                return;
            }
            boolean changeImage = selectImageOnUnlocked();
            if (changeImage || surfaceChanged) {
                if (mSettings.effectOnUnlock && mSettings.effect != WpChangerSettings.Effect.NONE) {
                    // A plain unlock fades out and in through prepareChangeImage; after a surface
                    // change only a fade-in runs.
                    if (!surfaceChanged) { // Fade.
                        prepareChangeImage();
                    } else {
                        changeToSelectedImage(true);
                    }
                } else {
                    changeToSelectedImage(false);
                }
            } else {
                // No new image: any effect is ended and the current image is redrawn at full
                // opacity.
                setRenderRequester(null);
                resetEffect();
                mEngine.requestRender();
            }
        }

        synchronized (this) {
            mStatus = Status.NORMAL;
        }
    }

    /**
     * Same as a double tap, but without checking the double-tap trigger setting.
     */
    public synchronized void onChangeCommandReceived(Intent intent) {
        if (!mStatus.ready() || mCurrentCategory == null) {
            return;
        }
        onChangeEvent();
    }

    public void onSettingChangeCommandReceived(int seq) {
        synchronized (this) {

            if (!mStatus.ready() || mCurrentCategory == null) {
                return;
            }

            // Rescans all paths. The status stays LOADING_FILES, which blocks every trigger, until
            // the scan completes. A running effect is ended, so no fade-out loads an image from
            // the dropped paths; the scan's completion shows the selected image.
            WpChangerSettings newSettings =  WpChangerSettings.read(mContext);
            synchronized (this) {
                setRenderRequester(null);
                mStatus = Status.LOADING_FILES;
                mSettings = newSettings;
                mImagePaths = null;
                readTotalImageFilesInBackground();
            }
            // Applies the new settings' colors for the category chosen before the rescan.
            mDrawingInfo.setBorderAndOverlayColor(getCurrentCategorizedSetting());
        }
    }

    /**
     * Returns whether an image change was started.
     */
    public synchronized boolean onDoubleTap(MotionEvent event) {
        if (!mStatus.ready() || mCurrentCategory == null) {
            return false;
        }
        if (mSettings.triggerDoubleTap) {
            return onChangeEvent();
        }
        return false;
    }

    /**
     * Advances the selection and starts the change only if the current category cycles images.
     */
    private boolean onChangeEvent() {
        if (selectImageOnDoubleTap()) {
            prepareChangeImage();
            return true;
        }
        return false;
    }

    /**
     * Runs on the timer thread once per second; the countdown, the trigger setting and the elapsed
     * check must all pass before a change.
     */
    private synchronized void tickTimer() {
        if (!isVisible() || !mStatus.ready() || mCurrentCategory == null) {
            return;
        }
        if (mTimerInvokeWaitingSeconds > 0) {
            --mTimerInvokeWaitingSeconds;
            return;
        }
        if (mSettings.triggerTimer
                && getCurrentCategorizedSetting().changerEnabled) {
            if (isTimeElapsed()) {
                onTimeArrived();
            }
        }
    }

    /**
     * Example: with a 60 s interval the change is due once now ≥ last + 60000 + 1000 + 980 = last
     * + 61980 ms. A last time in the future, as after a clock change, counts as elapsed.
     */
    private boolean isTimeElapsed() {
        long current = System.currentTimeMillis();
        long lastTime
                = mChangerState.getCategorizedState(mCurrentCategory).lastChangedTimestamp;
        if (current < lastTime) { // Not correct.
            return true;
        } else {
            return !(current < lastTime + mSettings.intervalSeconds * 1000L
                    + TICK_TIMER_MS + 980);
        }
    }

    /**
     * Checks again for readiness, since this runs after tickTimer's checks and mChangerState
     * becomes null on destroy.
     */
    private void onTimeArrived() {
        if (!mStatus.ready() || mCurrentCategory == null || mChangerState == null) {
            return;
        }
        if (mSettings.triggerTimer && isVisible()) {
            if (selectImageOnTimer(getCurrentCategorizedSetting())) {
                prepareChangeImage();
            }
        }
    }

    /**
     * The cancelled Timer cannot be reused, so restartTimer always builds a new one.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void restartTimer() {
        stopTimer();
        mTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                tickTimer();
            }
        };
        // First tick one second after start, then every second.
        mTimer.schedule(timerTask, TICK_TIMER_MS, TICK_TIMER_MS);
    }

    /**
     * Called for each frame: flags the frame blank when not ready or locked but not restarted, and
     * feeds the active requester's frame count. The same DrawingInfo object is returned every
     * time.
     */
    public synchronized DrawingInfo onDrawFrame() {

        if (mStatus.ready() && mStatus != Status.LOCKED_BUT_NOT_RESTARTED) {
            mDrawingInfo.blank = false;
        } else {
            mDrawingInfo.blank = true;
        }
        if (mRenderRequester != null && !mRenderRequester.isTerminated()) {
            mRenderRequester.drawFrameCalled();
        }

        return mDrawingInfo;
    }

    /**
     * Keeps at most one requester active: the old one is terminated before the new one starts.
     */
    private void setRenderRequester(RenderRequester renderRequester) {
        if (mRenderRequester != null) {
            mRenderRequester.terminate();
        }
        mRenderRequester = renderRequester;
        if (mRenderRequester != null) {
            mRenderRequester.start();
        }
    }

    /**
     * Lock categories win while locked, landscape before portrait; then LANDSCAPE when landscape
     * and configured, else PORTRAIT. Example: locked in landscape with only LOCK_PORTRAIT and
     * LANDSCAPE configured gives LOCK_PORTRAIT.
     */
    private SettingsCategory determineCurrentCategory() {

        boolean locked = isLocked();
        SettingsCategory currentCategory = null;

        if (locked) {
            if (!mPortrait && mSettings.hasCategorizedSetting(SettingsCategory.LOCK_LANDSCAPE)) {
                currentCategory = SettingsCategory.LOCK_LANDSCAPE;
            }
            if (currentCategory == null && mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT)) {
                currentCategory = SettingsCategory.LOCK_PORTRAIT;
            }
        }
        if (currentCategory == null && !mPortrait && mSettings.hasCategorizedSetting(SettingsCategory.LANDSCAPE)) {
            currentCategory = SettingsCategory.LANDSCAPE;
        }
        if (currentCategory == null) {
            currentCategory = SettingsCategory.PORTRAIT;
        }

        mCurrentCategory = currentCategory;

        return currentCategory;
    }

    /**
     * Locked either by the screen-off flag or while the keyguard restricts input.
     */
    private boolean isLocked() {
        return mLockedByBroadcast
                || ((KeyguardManager) mContext.getSystemService(
                Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    public boolean isVisible() {
        return mEngine.isVisible();
    }

    WpChangerSettings getSetting() {
        return mSettings;
    }

    WpChangerSettings.Categorized getCurrentCategorizedSetting() {
        return mSettings.getCategorizedSetting(mCurrentCategory);
    }

    /**
     * Returns whether surface setup must reload the image. The selection advances only on rotation
     * with the rotation trigger on; a rotation always reloads, and a lock category never advances
     * here.
     */
    private boolean selectImageOnStart( boolean portraitChanged) {
        WpChangerSettings.Categorized current = getCurrentCategorizedSetting();
        if (!current.changerEnabled) {
            return portraitChanged;
        }

        boolean isLockOrientation = current.category == SettingsCategory.LOCK_PORTRAIT
                || current.category == SettingsCategory.LOCK_LANDSCAPE;
        if (isLockOrientation && !portraitChanged) {
            return false;
        }
        if (portraitChanged && mSettings.triggerRotation) {
            selectNextImage(current);
            return true;
        }
        return portraitChanged;
    }

    /**
     * Without a lock category, it advances the current category only when the lock trigger is on.
     * With one, it always returns true so the lock image is loaded, advancing when the lock
     * trigger is on or the timer interval has passed.
     */
    private boolean selectImageOnLocked() {
        WpChangerSettings.Categorized current = getCurrentCategorizedSetting();

        if (!mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT)) {
            if (mSettings.triggerLock && current.changerEnabled) {
                selectNextImage(current);
                return true;
            } else {
                return false;
            }
        }

        boolean isLockOrientation = current.category == SettingsCategory.LOCK_PORTRAIT
                || current.category == SettingsCategory.LOCK_LANDSCAPE;
        if (isLockOrientation && current.changerEnabled) {
            if (mSettings.triggerLock
                    || (mSettings.triggerTimer && isTimeElapsed())) { // TriggerOnLock and TriggerAtTime
                selectNextImage(current);
            }
        }
        return true;
    }

    /**
     * Returns whether unlocking must reload: with the lock trigger off, only when a lock category
     * exists to switch back from; with it on and a lock category, after advancing; with no lock
     * category, never.
     */
    private boolean selectImageOnUnlocked() {
        boolean hasLockCategory = mSettings.hasCategorizedSetting(SettingsCategory.LOCK_PORTRAIT);
        WpChangerSettings.Categorized current = getCurrentCategorizedSetting();
        if (!mSettings.triggerLock) {
            return hasLockCategory;
        } else if (hasLockCategory) {
            if (current.changerEnabled) {
                selectNextImage(current);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean selectImageOnDoubleTap() {

        WpChangerSettings.Categorized current = getCurrentCategorizedSetting();
        if (!current.changerEnabled) {
            return false;
        }
        selectNextImage(current);
        return true;
    }

    private boolean selectImageOnTimer(WpChangerSettings.Categorized current) {
        if (!current.changerEnabled) {
            return false;
        }
        selectNextImage(current);
        return true;
    }

    /**
     * NORMAL and SHUFFLE step forward and wrap: with 3 paths, index 2 becomes 3 and wraps to 0. A
     * wrap under SHUFFLE draws a new seed and reorders the list in place. RANDOM picks any index
     * other than the current one. The time is stamped and persisted.
     */
    private void selectNextImage(WpChangerSettings.Categorized current) {

        ChangerState.CategorizedState st = mChangerState.getCategorizedState(current.category);
        List<String> list = mImagePaths[current.category.ordinal()];
        switch (mSettings.order) {
            case NORMAL:
            case SHUFFLE:
                if (list == null) {
                    st.imageIndex = 0;
                } else {
                    st.imageIndex++;
                    if (st.imageIndex >= list.size()) {
                        st.imageIndex = 0;
                        if (mSettings.order == WpChangerSettings.Order.SHUFFLE) {
                            st.randomSeed = mRandom.nextLong();
                            reshuffleByRandomSeed(list, st.randomSeed);
                            // The paths cache keeps the new order too, for the next start.
                            if (!mIsPreview) {
                                // Written from the list now in mImagePaths, which
                                // reshuffleByRandomSeed reordered in place.
                                persistImagePathsToCache(mContext, mImagePaths);
                            }
                        }
                    }
                }
                break;
            case RANDOM:
                // With at least two entries another index always exists, so the loop ends; a
                // single entry keeps index 0.
                if (list != null && list.size() > 1) {
                    int next;
                    do {
                        next = mRandom.nextInt(list.size());
                    } while (next == st.imageIndex);
                    st.imageIndex = next;
                } else {
                    st.imageIndex = 0;
                }
                break;
        }
        st.lastChangedTimestamp = System.currentTimeMillis();
        if (!mIsPreview) {
            mChangerState.write(mContext, current.category);
        }
    }

    /**
     * Sorting first makes the result depend only on the set of paths and the seed, not on their
     * incoming order; both steps change the list in place.
     */
    private void reshuffleByRandomSeed(List<String> list, long randomSeed) {
        Collections.sort(list); // Make files sorted before shuffle.
        Collections.shuffle(list, new Random(randomSeed));
    }

    /**
     * With an effect, a fade-out runs first and its listener loads and fades in the new image from
     * the effect thread; without one the swap is immediate.
     */
    private void prepareChangeImage() {
        if (mSettings.effect != WpChangerSettings.Effect.NONE) {
            setRenderRequester(new EffectRenderRequester(
                    mSettings.effect, false, new OnEffectCompletedListener() {
                @Override
                public void onEffectCompleted() {
                    changeToSelectedImage(true);
                }
            }));
        } else {
            setRenderRequester(null);
            resetEffect();
            changeToSelectedImage(false);
        }
    }

    /**
     * Synchronized because the fade-out listener calls it from the effect thread.
     */
    private synchronized void changeToSelectedImage(boolean fadeIn) {
        // Decodes the bitmap on the calling thread before any fade-in starts.
        mDrawingInfo.drawingBitmap = getCurrentImageBitmap();

        if (fadeIn && mSettings.effect != WpChangerSettings.Effect.NONE) {
            setRenderRequester(new EffectRenderRequester(
                    mSettings.effect, true, null));
        } else {
            setRenderRequester(null);
            resetEffect();
            mEngine.requestRender();
        }
    }

    /**
     * Restores full image and border opacity without stopping a running requester.
     */
    private void resetEffect() {
        mDrawingInfo.alpha = 1.0F;
        float[] borderColor = mDrawingInfo.getBorderColorArgb();
        borderColor[0] = 1.0F;
    }

    /**
     * Multi-file categories decode the selected path, or build an error bitmap for no files or a
     * missing file; single-image categories decode their per-category cached file.
     */
    private Bitmap getCurrentImageBitmap() {
        WpChangerSettings.Categorized current = getCurrentCategorizedSetting();
        Bitmap bitmap;
        if (current.changerEnabled) {
            List<String> list = mImagePaths[current.category.ordinal()];
            ChangerState.CategorizedState st = mChangerState.getCategorizedState(current.category);
            int index = st.imageIndex;
            if (list == null || list.isEmpty()) {
                bitmap =
                        createErrorBitmap(ImageUtil.ErrorStatus.NO_FILE_IN_DIRS, null);
            } else {
                // The index can pass the end after a rescan that found fewer files; it restarts at
                // 0 and the state keeps that value.
                if (index >= list.size()) {
                    index = 0;
                    st.imageIndex = index;
                }
                String imagePath = list.get(index);
                if (!new File(imagePath).exists()) {
                    bitmap = createErrorBitmap(ImageUtil.ErrorStatus.NOT_FOUND_MULTI, imagePath);
                } else {
                    bitmap = readBitmapFromFile(current, new File(imagePath), -1);
                    if (!mIsPreview) {
                        // History moves only when the path differs, so reloading the same image at
                        // a new size keeps the previous path.
                        if (!TextUtils.equals(imagePath, st.latestImagePath)) {
                            st.previousImagePath = st.latestImagePath;
                            st.latestImagePath = imagePath;
                            mChangerState.write(mContext, current.category);
                        }
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(current.singleImageUri)) {
                bitmap = createErrorBitmap(ImageUtil.ErrorStatus.NOT_SELECTED, null);

            } else {
                // The single image is read from a private file named by a resource prefix plus the
                // category name, rotated by the stored orientation.
                String cacheFileName = mContext.getString(
                        R.string.res_category_cache_file_name_prefix) + current.category.name();
                File cacheFile = mContext.getFileStreamPath(cacheFileName);
                bitmap = readBitmapFromFile(
                        current, cacheFile, current.singleImageOrientation);
            }
        }

        return bitmap;
    }

    /**
     * Before the first surface size arrives, error bitmaps are 320 × 320.
     */
    private Bitmap createErrorBitmap(ImageUtil.ErrorStatus status, String file) {
        int width = mWidth, height = mHeight;
        if (width == 0) {
            width = ERROR_BITMAP_SIZE_DEFAULT;
            height = ERROR_BITMAP_SIZE_DEFAULT;
        }
        return ImageUtil.createErrorBitmap(
                mContext, width, height, status, file);
    }

    private Bitmap readBitmapFromFile(
            WpChangerSettings.Categorized current, File file, int orientationInt) {

        // Any error status from ImageUtil replaces the bitmap with an error bitmap that names the
        // file.
        ImageUtil.BitmapResult result = ImageUtil.readBitmap(
                mContext, file, mWidth, mHeight, current.resizeMethod, is16BitColorUsed(), orientationInt);
        Bitmap bitmap = result.bitmap;
        if (result.errorStatus != null) {
            bitmap = createErrorBitmap(result.errorStatus, file.getAbsolutePath());
        }
        return bitmap;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Format is the version int followed by the serialized array. Called from the scan thread and
     * from selectNextImage; any failure deletes the partial file so a broken cache is never read
     * back.
     */
    private void persistImagePathsToCache(Context context, List<String>[] imageFiles) {
        File cacheFile = getCacheFile(context);
        ObjectOutputStream out = null;
        boolean result = false;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(cacheFile)));
            out.writeInt(IMAGE_PATHS_CACHE_VERSION);
            out.writeObject(imageFiles);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "Error.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            if (!result) {
                cacheFile.delete();
            }
        }
    }

    /**
     * A missing file returns null without deleting anything. A version mismatch, wrong type, no
     * paths at all or a read error returns null and deletes the file, so the next start rescans.
     */
    private List<String>[] readImagePathsFromCache(Context context) {
        File cacheFile = getCacheFile(context);
        if (!cacheFile.exists()) {
            return null;
        }

        boolean result = false;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(
                    new FileInputStream(cacheFile)));
            int version = in.readInt();
            if (version != IMAGE_PATHS_CACHE_VERSION) {
                return null;
            }
            Object read = in.readObject();
            if (!(read instanceof List[])) {
                return null;
            }
            @SuppressWarnings("unchecked") List<String>[] imageFiles = (List<String>[]) read;
            int size = 0;
            for (List<String> list : imageFiles) {
                if (list != null) {
                    size += list.size();
                }
            }
            if (size == 0) { // Not probable, but do not return empty information.
                return null;
            }

            result = true;
            return imageFiles;
        } catch (ClassCastException e) {
            // Broken cache; deleted below.
        } catch (IOException | ClassNotFoundException e) {
            // Broken cache; deleted below.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            if (!result) {
                cacheFile.delete();
            }
        }

        return null;
    }

    /**
     * Kept in the app's cache directory under a name from resources.
     */
    private File getCacheFile(Context context) {
        return new File(context.getCacheDir(),
                context.getString(R.string.res_image_paths_cache_file_name));
    }
}
