/*
 * Renders the settings window to a PNG by hand, then optionally runs the wallpaper on the same
 * 1080 by 1920 size. The decor view is measured and laid out at exactly that size, drawn into an
 * ARGB_8888 bitmap and compressed. The image step turns on the portrait changer with the given
 * folder, brings the wallpaper up through WallpaperHost and polls its saved portrait state until
 * that state names an image.
 */
package com.belnebex.wpchanger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Android is the host and Robolectric stands in for it. Opens the settings as the
 * launcher does and writes target/settings.png; then, with -Dimages=FOLDER, saves that folder for
 * the portrait category, starts the wallpaper as the system does and prints the image it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WpChangerSettingsActivity.class.getName());
        Activity activity = Robolectric.buildActivity(WpChangerSettingsActivity.class, launcher).setup().get();
        View window = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly the bitmap's size makes the drawing fill the 1080 by
        // 1920 picture.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/settings.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Settings window: " + png.getAbsolutePath());

        String images = System.getProperty("images");
        // Without -Dimages the run ends after the screenshot.
        if (images == null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        WpChangerSettings.Categorized portrait = WpChangerSettings.read(context)
                .getCategorizedSetting(WpChangerSettings.SettingsCategory.PORTRAIT);
        portrait.setChangerEnabled(context, true);
        // The folder is stored as an absolute path, so a relative -Dimages value is resolved
        // against the working directory first.
        portrait.addMultiFiles(context, new File(images).getAbsolutePath());

        new WallpaperHost().surface(1080, 1920);
        // awaitState polls up to 200 times, 50 ms apart. If no image shows within about 10
        // seconds, it returns the last state and the printed path can still be null.
        String shown = WallpaperHost.awaitState(WpChangerSettings.SettingsCategory.PORTRAIT,
                state -> state.latestImagePath != null).latestImagePath;
        System.out.println("Wallpaper shows: " + shown);
    }
}
