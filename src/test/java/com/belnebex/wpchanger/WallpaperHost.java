package com.belnebex.wpchanger;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/**
 * Plays the system's part for the wallpaper, which Robolectric does not: a mounted storage, the
 * engine's connection (preview flag) and visibility, and the engine's lifecycle calls.
 */
class WallpaperHost {
    final WpChangerLiveWallpaper service;
    final WallpaperService.Engine engine;
    final SurfaceHolder holder;

    WallpaperHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.setupService(WpChangerLiveWallpaper.class);
        engine = service.onCreateEngine();
        Class<?> wrapperClass = Class.forName(
                "android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Object wrapper = unsafe.allocateInstance(wrapperClass);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
    }

    /** A surface of the given size, shown. */
    WallpaperHost surface(int width, int height) {
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        setVisible(true);
        return this;
    }

    void setVisible(boolean visible) {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        engine.onVisibilityChanged(visible);
    }

    /** Screen off as on a device: the keyguard comes up, SCREEN_OFF is sent, the wallpaper hidden. */
    void screenOff() {
        keyguard(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        setVisible(false);
    }

    /** Screen on under the keyguard: the wallpaper is shown again. */
    void screenOn() {
        setVisible(true);
    }

    /** The user unlocks: the keyguard goes and USER_PRESENT is sent. */
    void unlock() {
        keyguard(false);
        broadcast(Intent.ACTION_USER_PRESENT);
    }

    /** The keyguard shown or gone. */
    static void keyguard(boolean shown) {
        Shadows.shadowOf((KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(shown);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the last frame drawn was blank, once the render thread has done all it was asked. */
    boolean lastFrameBlank() throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(engine, "mRenderThread")).submit(() -> { }).get();
        Object controller = ReflectionHelpers.getField(engine, "mController");
        Object drawingInfo = ReflectionHelpers.getField(controller, "mDrawingInfo");
        return ReflectionHelpers.getField(drawingInfo, "blank");
    }

    void destroy() {
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    /** The wallpaper's saved state for a category, once the condition holds (or after 10 s). */
    static WpChangerController.ChangerState.CategorizedState awaitState(
            WpChangerSettings.SettingsCategory category, Condition condition) throws InterruptedException {
        WpChangerController.ChangerState.CategorizedState state = null;
        for (int i = 0; i < 200; i++) {
            state = WpChangerController.ChangerState.read(
                    org.robolectric.RuntimeEnvironment.getApplication()).getCategorizedState(category);
            if (condition.holds(state)) {
                break;
            }
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return state;
    }

    /** Writes a real PNG of one colour, as a camera or download would leave it. */
    static File image(File dir, String name, int rgb, int width, int height) throws java.io.IOException {
        dir.mkdirs();
        java.awt.image.BufferedImage picture =
                new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        File file = new File(dir, name);
        javax.imageio.ImageIO.write(picture, "png", file);
        return file;
    }

    interface Condition {
        boolean holds(WpChangerController.ChangerState.CategorizedState state);
    }
}
