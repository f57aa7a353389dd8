package com.belnebex.wpchanger.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.belnebex.wpchanger.R;
import com.belnebex.wpchanger.WpChangerLiveWallpaper;
import com.belnebex.wpchanger.WpChangerSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Utility class for image.
 */
public final class ImageUtil {
    /**
     * debug flag.
     */
    private static final boolean DEBUG = false;
    /**
     * tag for log.
     */
    private static final String TAG = "wpc-image-util";

    /**
     * Don't call.
     */
    private ImageUtil() {}

    /**
     * Error status.
     */
    public enum ErrorStatus {
        /**
         * No image file.
         */
        NOT_FOUND,
        /**
         * Image files not found (multiple).
         */
        NOT_FOUND_MULTI,
        /**
         * Not select directories.
         */
        NOT_SELECTED,
        /**
         * No file in directories.
         */
        NO_FILE_IN_DIRS,
        /**
         * Out of memory.
         */
        OUT_OF_MEMORY,
        /**
         * Illegal image file.
         */
        ILLEGAL_IMAGE
    }

    /**
     * Result of reading an image file.
     */
    public static class BitmapResult {
        /**
         * bitmap of image file.
         */
        public Bitmap bitmap;
        /**
         * error status.
         */
        public ErrorStatus errorStatus;

        /**
         * constructor.
         * instantiate if the image file was acquired successfully.
         * @param bitmap bitmap of image file.
         */
        public BitmapResult(Bitmap bitmap) {
            // errorStatus stays null, which marks success.
            this.bitmap = bitmap;
        }

        /**
         * constructor.
         * instantiate if the image file was NOT acquired successfully.
         * @param errorStatus Error status.
         */
        public BitmapResult(ErrorStatus errorStatus) {
            // bitmap stays null on failure.
            this.errorStatus = errorStatus;
        }
    }

    /**
     * Image acquisition class for preview.
     */
    public static class SingleImageProcessor {
        /**
         * AsyncTaskInstances for this instance.
         */
        private class SingleBitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
            /**
             * ImageView for displaying images.
             */
            private final WeakReference<ImageView> mIvRef;
            /**
             * File path of image file to acquire.
             */
            private final String mFilePath;
            /**
             * Orientation of image file.
             */
            private final int mOrientation;
            /**
             * size of image file to acquire.
             */
            private final int mThumbnailSize;

            /**
             * Constructor.
             * @param iv ImageView for assigning images to be acquired.
             * @param filePath File path of image file to acquire.
             * @param orientation Orientation of image file.
             * @param thumbnailSize Size of image to acquire
             */
            public SingleBitmapWorkerTask(final ImageView iv, final String filePath, final int orientation,
                    final int thumbnailSize) {
                // Weak so a pending decode doesn't keep a discarded view alive; onPostExecute
                // skips a collected view.
                mIvRef = new WeakReference<ImageView>(iv);
                mFilePath = filePath;
                mOrientation = orientation;
                mThumbnailSize = thumbnailSize;
            }

            @Override
            protected Bitmap doInBackground(Void... none) {
                Bitmap bitmap = decodeSampledBitmapFromFile(mFilePath, mThumbnailSize);
                // rotateImage recycles the unrotated bitmap. A failed decode returns null, and the
                // view keeps the blank image set in loadBitmap.
                if (bitmap != null && mOrientation != 0) {
                    bitmap = rotateImage(bitmap, mOrientation);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                if (isCancelled()) {
                    return;
                }

                final ImageView iv = mIvRef.get();
                if (bitmap != null && iv != null) {
                    // The result is shown only if the view still wants this file. loadBitmap sets
                    // the tag before starting the task, so a later call on the same view makes
                    // earlier results stale.
                    if (mFilePath.equals(iv.getTag())) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }

        /**
         * Asynchronous execution of image file acquisition. Set the acquired image file to ImageView.
         * @param imageFile Image file to be acquired.
         * @param orientation Orientation of image file.
         * @param imageView ImageView for setting images.
         * @param thumbnailSize Size of image file to acquire.
         */
        public void loadBitmap(final File imageFile, final int orientation, final ImageView imageView,
                final int thumbnailSize) {
            final String filePath = imageFile.getAbsolutePath();
            // The tag is set and the old image cleared before the task starts, so any earlier
            // task's onPostExecute for this view sees a mismatch.
            imageView.setTag(filePath);
            imageView.setImageBitmap(null);
            (new SingleBitmapWorkerTask(imageView, filePath, orientation, thumbnailSize)).execute();
        }
    }

    /**
     * Image acquisition class for thumbnails.
     */
    public static class ImageProcessor {
        /**
         * The number of bytes per pixel excluding the header(BMP). (2: RGB_565)
         */
        private static final int BYTES_PER_PIXEL = 2;
        /**
         * Size of the header part excluding the BMP pixel part.
         */
        private static final int BITMAP_HEADER_SIZE = 54;

        /**
         * A cache consisting of Bitmap of directories set in the list directory.
         */
        private final LruCache<String, Bitmap> mMemoryCache;
        /**
         * Handler for setting image files to ImageView.
         */
        private final Handler mHandler;
        /**
         * An array of directory / image file path set in the list directory.
         */
        private final Map<String, String[]> mDirFilesForThumbnail = new HashMap<String, String[]>();
        /**
         * Thread for image acquisition.
         */
        Thread mWorkerThread;
        /**
         * Queue of image acquisition file references.
         */
        final Queue<BitmapTask> mTaskQueue = new ConcurrentLinkedQueue<BitmapTask>();

        /**
         * Constructor.
         * @param bitmapCache Specify cache of directory thumbnail.
         */
        public ImageProcessor(final LruCache<String, Bitmap> bitmapCache) {
            // The cache may be null. Every cache access checks for that, so the processor then
            // works without caching.
            mMemoryCache = bitmapCache;
            // A no-argument Handler binds to the Looper of the constructing thread. This processor
            // must be created on a Looper thread, normally the UI thread, because handleMessage
            // touches views there.
            mHandler = new BitmapTaskHandler();
        }

        /**
         * Create a cache of thumbnails of directories. Create Handler for setting image files to ImageView.
         * @param context Caller's context.
         * @param smallMemory True if it is assumed that there is not much memory.
         * @return An instance of this class to use thumbnails.
         */
        public static ImageProcessor createWithDefaultCacheSize(final Context context, boolean smallMemory) {
            // cache of directory thumbnail.
            LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    getCacheSize((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE), smallMemory)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cost is in bytes, to match the byte budget from getCacheSize, and
                    // assumes RGB_565 thumbnails at 2 bytes per pixel. For example, a 100x100
                    // thumbnail costs 54 + 2 * 100 * 100 = 20054.
                    return BITMAP_HEADER_SIZE + (BYTES_PER_PIXEL * bitmap.getWidth() * bitmap.getHeight());
                }
            };
            return new ImageProcessor(cache);
        }

        /**
         * Get cache size for semi-automatic memory management.
         * @param manager ActivityManagerManager instance.
         * @param smallMemory True if it is assumed that there is not much memory.
         * @return Maximum cache size (number of bytes).
         */
        private static int getCacheSize(final ActivityManager manager, boolean smallMemory) {
            // memory class of the device (MB)
            int memClass = manager.getMemoryClass();
            // cache size in bytes: a fraction of the memory class
            int cacheSize = (1024 * 1024 / (smallMemory ? 32 : 16)) * memClass;

            // The budget is a number of bytes per MB of the app's memory class: 32768 with
            // smallMemory, 65536 without. For example, memory class 64 gives 2 MiB or 4 MiB.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return cacheSize;
            } else {
                // From API 11 on, the larger of the two budgets wins. For example, large memory
                // class 256 without smallMemory gives 32768 * 256 = 8 MiB, which beats 4 MiB from
                // memory class 64.
                return Math.max(cacheSize, getLargeCacheSize(manager, smallMemory));
            }
        }

        /**
         * Get cache size for semi-automatic memory management. Requires API level 11 or higher.
         * @param manager ActivityManagerManager instance.
         * @param smallMemory True if it is assumed that there is not much memory.
         * @return Maximum cache size (number of bytes).
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static int getLargeCacheSize(final ActivityManager manager, boolean smallMemory) {
            // large memory class of the device (MB)
            int memClass = manager.getLargeMemoryClass();
            // cache size in bytes: a fraction of the large memory class
            int cacheSize = (1024 * 1024 / (smallMemory ? 64 : 32)) * memClass;
            // This gives 16384 bytes per MB of large memory class with smallMemory, and 32768
            // without.
            return cacheSize;
        }

        /**
         * Cache the image file Bitmap.
         * @param key Cache key.
         * @param bitmap Bitmap
         */
        void addBitmapToMemoryCache(final String key, final Bitmap bitmap) {
            if (mMemoryCache != null) {
                synchronized (mMemoryCache) {
                    // The check and the put share the lock, so the first bitmap cached for a key
                    // is kept. A second decode of the same path doesn't replace it.
                    if (getBitmapFromMemCache(key) == null) {
                        mMemoryCache.put(key, bitmap);
                    }
                }
            }
        }

        /**
         * Get the image file Bitmap from the cache.
         * @param key File path of the image file to retrieve from the cache.
         * @return Returns Bitmap if the image file exists in the cache, null otherwise.
         */
        private Bitmap getBitmapFromMemCache(final String key) {
            return (mMemoryCache == null) ? null : mMemoryCache.get(key);
        }

        /**
         * Asynchronous execution of image file acquisition. Set the acquired image file to ImageView.
         * @param iconFile Directory to get image file.
         * @param imageViewList Array of ImageView for setting images.
         * @param thumbnailSize Size of the thumbnail to get.
         */
        public void loadBitmap(final File iconFile, final ImageView[] imageViewList,
                final int thumbnailSize) {
            String[] filePaths;
            if (iconFile.isDirectory()) {
                // The parent-directory entry gets no thumbnails, so all its views are hidden.
                if (iconFile.getName().equals("..")) {
                    filePaths = new String[0];
                } else {
                    // get image file paths from directory
                    filePaths = getImageFilePaths(iconFile, imageViewList.length);
                }
            } else {
                // set single image file path
                filePaths = new String[] { iconFile.getAbsolutePath() };
            }

            // Views beyond the available paths are made INVISIBLE rather than GONE, so the row
            // keeps its layout.
            for (int i = 0; i < imageViewList.length; i++) {
                ImageView currentImageView = imageViewList[i];

                // is need image file path
                if (i < filePaths.length && filePaths[i] != null) {
                    currentImageView.setVisibility(View.VISIBLE);
                    String filePath = filePaths[i];

                    // If the image file exists in the cache, set it directly to ImageView.
                    Bitmap bitmap = getBitmapFromMemCache(filePath);
                    if (bitmap != null) {
                        // The tag and image are set together under the view's lock, which the
                        // worker and handler also take when comparing tags.
                        synchronized (currentImageView) {
                            currentImageView.setTag(filePath);
                            currentImageView.setImageBitmap(bitmap);
                        }
                    } else {
                        // image file does not exist in the cache.
                        synchronized (currentImageView) {
                            currentImageView.setTag(filePath);
                            currentImageView.setImageBitmap(null);
                        }

                        // Adding the task and checking mWorkerThread share the lock the worker
                        // holds while it sees an empty queue and clears mWorkerThread. A task
                        // queued just as the worker exits is therefore either picked up by it or
                        // starts a new worker, and at most one worker runs at a time.
                        synchronized (ImageProcessor.this) {
                            // add task for fetching bitmap
                            BitmapTask task = new BitmapTask(filePath, currentImageView, thumbnailSize);
                            mTaskQueue.add(task);

                            // is worker thread?
                            if (mWorkerThread == null) {
                                // create worker thread
                                startWorkerThread();
                            }
                        }
                    }

                } else {
                    // This ImageView is not needed. Its tag is cleared, so a task still pending for
                    // an earlier path no longer matches and can't show a stale image here.
                    currentImageView.setVisibility(View.INVISIBLE);
                    synchronized (currentImageView) {
                        currentImageView.setTag(null);
                        currentImageView.setImageBitmap(null);
                    }
                }
            }
        }

        /**
         * Start the thread to get image files.
         */
        private void startWorkerThread() {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    boolean done = false;
                    while (!done) {
                        // This lock pairs with the one in loadBitmap. The empty check and clearing
                        // mWorkerThread must happen together, or a task added between them would
                        // sit in the queue with no worker.
                        synchronized (ImageProcessor.this) {
                            if (mTaskQueue.isEmpty()) {
                                // get all task
                                done = true;
                                mWorkerThread = null;
                                break;
                            }
                        }

                        // run image file acquisition task
                        runTask();
                    }
                }
            };
            // The worker drains the queue and exits; it clears mWorkerThread itself, under the
            // lock.
            mWorkerThread = new Thread(runnable);
            mWorkerThread.start();
        }

        /**
         * Execute image file acquisition task.
         */
        void runTask() {
            // get task information
            BitmapTask task = mTaskQueue.poll();

            // A null task means the queue is already drained. poll needs no lock because the queue
            // is concurrent.
            if (task != null && task.path != null) {
                final ImageView imageView = task.imageViewRef.get();
                if (imageView == null) {
                    // task is no effective
                    return;
                }

                // The tag is the path the view currently wants. If the view was rebound since
                // queuing, the decode is skipped. Locking the view pairs with loadBitmap and the
                // handler, which touch the tag under the same lock.
                synchronized (imageView) {
                    if (!task.path.equals(imageView.getTag())) {
                        // task is no effective
                        return;
                    }
                }

                // The cache is checked again because an earlier task for the same path may have
                // decoded and cached it after this task was queued.
                Bitmap bitmap = getBitmapFromMemCache(task.path);
                if (bitmap == null) {
                    bitmap = decodeSampledBitmapFromFile(task.path, task.thumbnailSize);
                    if (bitmap != null) {
                        // cache Bitmap
                        addBitmapToMemoryCache(task.path, bitmap);
                    }
                }

                task.bitmap = bitmap;
                // The bitmap goes through mHandler so the view is updated on the handler's thread,
                // not on the worker.
                Message message = Message.obtain(mHandler, 0, task);
                mHandler.sendMessage(message);
            } else {
                return;
            }

        }

        /**
         * Cache of array of directory / image file path set in list directory. Acquire an array of image file paths of
         * the specified directory.
         * @param dir The directory to retrieve the image file path.
         * @param needNumber Maximum number of image file paths.
         * @return Array of image file paths. (null elements are allowed)
         */
        private String[] getImageFilePaths(final File dir, final int needNumber) {
            String dirPath = dir.getAbsolutePath();
            // Listings are cached by directory path for the lifetime of this processor, so later
            // changes in the directory aren't seen. The array length is fixed by the needNumber of
            // the first call for that path.
            if (mDirFilesForThumbnail.containsKey(dirPath)) {
                return mDirFilesForThumbnail.get(dirPath);
            } else {
                // Slots past the number of matching files stay null, and loadBitmap hides views
                // whose slot is null.
                String[] filePaths = new String[needNumber];

                // listFiles returns null when the directory can't be listed, leaving every slot
                // null.
                File[] files = dir.listFiles(WpChangerLiveWallpaper.IMAGE_FILE_FILTER);
                if (files != null) {
                    // files.length maybe less than filePaths.length
                    Arrays.sort(files, WpChangerLiveWallpaper.NAME_COMPARATOR);

                    int max = Math.min(needNumber, files.length);
                    for (int i = 0; i < max; i++) {
                        filePaths[i] = files[i].getAbsolutePath();
                    }
                }

                mDirFilesForThumbnail.put(dirPath, filePaths);

                return filePaths;
            }
        }

        /**
         * Handler for setting image files to ImageView.
         */
        static class BitmapTaskHandler extends Handler {
            @Override
            public void handleMessage(final Message message) {
                BitmapTask task = (BitmapTask) message.obj;
                ImageView iv = task.imageViewRef.get();
                if (iv == null) {
                    return;
                }

                synchronized (iv) {
                    // This drops results, failed ones too, for a view that has since been bound to
                    // another path.
                    if (task.path != null && !task.path.equals(iv.getTag())) {
                        return;
                    }
                    // A failed decode hides the view and clears its tag.
                    if (task.path == null || task.bitmap == null) {
                        iv.setVisibility(View.INVISIBLE);
                        iv.setTag(null);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageBitmap(task.bitmap);
                        iv.setTag(task.path);
                    }
                }
            }
        }

        /**
         * Instance of information required to acquire image file.
         */
        private class BitmapTask {
            /**
             * File path of the image file to be acquired.
             */
            public final String path;
            /**
             * ImageView for setting images.
             */
            public final WeakReference<ImageView> imageViewRef;
            /**
             * Size of the thumbnail to get.
             */
            public final int thumbnailSize;
            /**
             * Field for setting the acquired image.
             */
            public Bitmap bitmap;

            /**
             * Constructor.
             * @param path The path of the image file to get.
             * @param iv ImageView for setting images.
             * @param thumbnailSize Size of the thumbnail to get.
             */
            public BitmapTask(final String path, final ImageView iv, final int thumbnailSize) {
                this.path = path;
                // Weak so queued tasks don't keep views alive; runTask and the handler skip a
                // collected view.
                this.imageViewRef = new WeakReference<>(iv);
                this.thumbnailSize = thumbnailSize;
            }
        }
    }

    /**
     * Get Bitmaps with the resized size.
     * @param inputStream InputStream of target image.
     * @param inSampleSize Set arbitrary power of 2 values. Values less than 2 will get the original size image. The
     *            values that are not powers of 2 are rounded down to the nearest power.
     * @param needARGB8888 Returns Bitmap.Config.ARGB_8888 if true is specified, Bitmap.Config.RGB_565 if false.
     * @return Bitmap with the resized size.
     */
    private static Bitmap getResizedBitmap(final InputStream inputStream, final int inSampleSize,
            final boolean needARGB8888) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // BitmapFactory uses a power of two, rounding down, and treats values below 1 as 1; for
        // example, 6 decodes at 4.
        opt.inSampleSize = inSampleSize;
        // ARGB_8888 takes 4 bytes per pixel; RGB_565 takes 2 and has no alpha.
        opt.inPreferredConfig = (needARGB8888) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        return BitmapFactory.decodeStream(inputStream, null, opt);
    }

    /**
     * Get the original size Bitmap.
     * @param inputStream InputStream of target image.
     * @param needARGB8888 Returns Bitmap.Config.ARGB_8888 if true is specified, Bitmap.Config.RGB_565 if false.
     * @return original size Bitmap.
     */
    private static Bitmap getBitmap(final InputStream inputStream, final boolean needARGB8888) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = (needARGB8888) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        return BitmapFactory.decodeStream(inputStream, null, opt);
    }

    /**
     * Rotate Bitmap by angle.
     * @param src Bitmap to rotate.
     * @param angle angle of rotation.
     * @return Rotated bitmap.
     * @throws OutOfMemoryError If the bitmap of the transformation destination falls short of memory
     */
    private static Bitmap rotateImage(final Bitmap src, final int angle) throws OutOfMemoryError {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // For 90 or 270 the result has width and height swapped. src is recycled right after this,
        // so callers may use only the returned bitmap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
        // delete original bitmap to save memory
        src.recycle();
        // This is only a hint to the VM, placed after recycle so the old pixels can be reclaimed
        // before the next large allocation.
        System.gc();
        return rotatedBitmap;
    }

    /**
     * Modify the angle of normalization to 0 to 270 degrees. If it is other than 0, 90, 180, 270 degrees, round it
     * down to a multiple of 90 degrees.
     * @param orientation The angle before modification. (degree)
     * @return The modified angle.
     */
    private static int normalizeOrientation(final int orientation) {
        if (orientation == 0) {
            return orientation;
        }

        // Examples: -90 -> 270, 450 -> 90, 135 -> 90.
        int normalized = orientation;

        // fix orientation : 0 to 360
        if (normalized < 0) {
            normalized += 360;
        }
        normalized %= 360;

        // fix orientation : 0, 90, 180, 270
        normalized -= (normalized % 90);

        return normalized;
    }

    /**
     * Get the image size of the image file.
     * @param imageFile Target image file
     * @return X is the image width, y is the height
     * @throws FileNotFoundException If you can't open the target image file
     * @throws IOException An exception occurred during image file closing
     */
    public static Point getImageSize(final File imageFile) throws FileNotFoundException, IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(inputStream, null, opt);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        // With inJustDecodeBounds no pixels are allocated and only outWidth and outHeight are
        // filled. They stay -1 when the header can't be decoded.
        return new Point(opt.outWidth, opt.outHeight);
    }

    /**
     * Gets the orientation of the specified image file. NOTE: Must not be called from the UI thread.
     * @param context Caller's context.
     * @param imageFile The target image file.
     * @return Image file orientation (degree).
     */
    public static int getOrientationForFile(final Context context, final File imageFile) {
        int orientation = 0;
        // get orientation from image file data
        Cursor cursor = null;

        ContentResolver resolver = context.getContentResolver();
        try {
            // The file is looked up by absolute path in the external images table. An invalid
            // argument or a database error leaves the orientation at 0.
            cursor = MediaStore.Images.Media.query(
                    resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                    MediaStore.Images.Media.DATA + " = ?",
                    new String[] { imageFile.getAbsolutePath() }, null);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (SQLiteException e) {
            // ignore
        }

        if (cursor != null) {
            // No row for the path, or an unreadable value, also gives 0.
            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                try {
                    // Column 0 is the only projected column, ORIENTATION.
                    orientation = cursor.getInt(0);
                    // modification orientation : 0, 90, 180, 270
                    orientation = normalizeOrientation(orientation);
                } catch (Exception e) {
                    // ignore
                }
            }
            // The cursor is closed whenever one was returned, even if reading failed.
            cursor.close();
        }
        return orientation;
    }

    /**
     * Create a bitmap of the error.
     * @param context Caller's context.
     * @param width Width of bitmap.
     * @param height Height of bitmap.
     * @param errorStatus Error status.
     * @param detailErrorParam Additional parameters displayed at Error status.
     * @return A Bitmap with an error message.
     */
    public static Bitmap createErrorBitmap(final Context context, final int width, final int height,
            final ErrorStatus errorStatus, final String detailErrorParam) {
        // RGB_565 is enough because the message is opaque white on black.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        String errorTitle;
        String detailErrorMessage;

        // A null status shows the internal-error text.
        if (errorStatus == null) {
            errorTitle = context.getString(R.string.msg_err_internal);
            detailErrorMessage = context.getString(R.string.msg_err_internal_smry);
        } else {
            switch (errorStatus) {
            case OUT_OF_MEMORY:
                errorTitle = context.getString(R.string.msg_err_out_of_memory);
                detailErrorMessage = context.getString(R.string.msg_err_out_of_memory_smry);
                break;
            case NOT_FOUND:
                errorTitle = context.getString(R.string.msg_err_not_found);
                detailErrorMessage = context.getString(R.string.msg_err_not_found_smry, detailErrorParam);
                break;
            case NOT_FOUND_MULTI:
                errorTitle = context.getString(R.string.msg_err_not_found_multi);
                detailErrorMessage = context.getString(R.string.msg_err_not_found_multi_smry, detailErrorParam);
                break;
            case ILLEGAL_IMAGE:
                errorTitle = context.getString(R.string.msg_err_illegal_image);
                detailErrorMessage = context.getString(R.string.msg_err_illegal_image_smry, detailErrorParam);
                break;
            case NOT_SELECTED:
                errorTitle = context.getString(R.string.msg_err_not_selected);
                detailErrorMessage = context.getString(R.string.msg_err_not_selected_smry);
                break;
            case NO_FILE_IN_DIRS:
                errorTitle = context.getString(R.string.msg_err_no_file_in_dirs);
                detailErrorMessage = context.getString(R.string.msg_err_no_file_in_dirs_smry);
                break;
            default:
                errorTitle = context.getString(R.string.msg_err_internal);
                detailErrorMessage = context.getString(R.string.msg_err_internal_smry);
                break;
            }
        }

        Canvas canvas = new Canvas(bitmap);
        // error title
        Paint paintErrMsg = new Paint();
        TextPaint textPaint = new TextPaint();
        paintErrMsg.setColor(Color.WHITE);
        paintErrMsg.setAntiAlias(true);
        paintErrMsg.setTextSize(context.getResources().getDimension(R.dimen.error_msg_text_size));
        // detail error message
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.error_smry_text_size));

        // Vertical start position of error title. Act as if it was written in the center of 1/2 screen.
        float y = (height / 2 - paintErrMsg.getTextSize()) / 2;
        // Draw a string with the title drawn vertically and horizontally left justified
        canvas.drawColor(Color.BLACK);
        // The y passed to drawText is the baseline. For example, height 800 and text size 40 give
        // (400 - 40) / 2 = 180.
        canvas.drawText(errorTitle, 0, y, paintErrMsg);

        // Wordwrap a string horizontally so that it fits in the width below the title
        StaticLayout staticLayout = new StaticLayout(detailErrorMessage, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
        // Actually draw a horizontally wrapped string
        canvas.translate(0, y + paintErrMsg.getTextSize() + 4);
        // The canvas origin now sits just below the title (baseline + text size + 4 px), so the
        // summary draws from there, wrapped to the bitmap width.
        staticLayout.draw(canvas);

        return bitmap;
    }


    /**
     * Read image files
     * @param imageFile image file reading
     * @param trimWidth width of image file to read
     * @param trimHeight Height of image file to read
     * @param orientation Orientation of image file (negative to look it up)
     * @return When successful, set the read image file in BitmapResult.bitmap. In case of failure, BitmapResult.errorStatus is set.
     */
    public static BitmapResult readBitmap(final Context context, final File imageFile, final int trimWidth, final int trimHeight,
            final WpChangerSettings.ResizeMethod resizeMethod, final boolean lowColor, int orientation) {
        InputStream inputStream = null;
        try {
            Point imageSize = getImageSize(imageFile);
            // getImageSize reads only the header. A file BitmapFactory can't parse leaves sizes of
            // -1 and is rejected here, before the decode stream is opened.
            if (imageSize.x <= 0 || imageSize.y <= 0) {
                return new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
            }

            // A negative value means the orientation is looked up through MediaStore. That is a
            // content provider query and must not run on the UI thread.
            if (orientation < 0) {
                orientation = getOrientationForFile(context, imageFile);
            }
            // image size after rotation
            boolean swapped = orientation != 0 && orientation != 180;

            // aspect ratio of image file
            float imageAspectRatio = (float) imageSize.y / (float) imageSize.x;
            // aspect ratio of screen
            float screenAspectRatio = (float) trimHeight / (float) trimWidth;
            // if true, the sample rate is based on the width; otherwise on the height
            boolean needFit;

            switch (resizeMethod) {
            case WIDTH:
                needFit = true;
                break;

            case HEIGHT:
                needFit = false;
                break;

            case ENTIRE:
                // This samples along the axis where the image is smaller relative to the screen,
                // so the decoded bitmap covers the screen on both axes. For example, 1000x4000 on
                // a 500x1000 screen (aspect 4 > 2) samples by width at 2, giving 500x2000;
                // sampling by height would give 4 and 250x1000. A quarter-turned image is compared
                // by its aspect after rotation, as it is sampled and shown.
                needFit = ((swapped ? 1 / imageAspectRatio : imageAspectRatio) > screenAspectRatio);
                break;

            case NO_BORDERS:
                // Landscape screens sample by width; portrait or square screens sample by height.
                needFit = (trimWidth > trimHeight);
                break;

            default:
                needFit = false;
                break;
            }

            // Open input stream of image file
            inputStream = new BufferedInputStream(new FileInputStream(imageFile));

            // Any orientation other than 0 or 180 counts as a quarter turn. A 4000x3000 image at
            // 90 is sampled as 3000 wide by 4000 high, matching the bitmap after rotateImage.
            int rotatedHeight = swapped ? imageSize.x : imageSize.y;
            int rotatedWidth = swapped ? imageSize.y : imageSize.x;

            int sampleRate;
            if (needFit) {
                // Integer truncation plus BitmapFactory's round-down to a power of two keep the
                // decoded side at or above the target. For example, 3000 px on a 1080 px target
                // gives 2.77 -> 2 and decodes to 1500; 5000 gives 4 and decodes to 1250.
                sampleRate = (int) (rotatedWidth / (float) trimWidth);
            } else {
                sampleRate = (int) (rotatedHeight / (float) trimHeight);
            }

            // bitmap for display
            Bitmap bitmap;
            // A rate of 0 or 1 means no reduction. lowColor selects RGB_565, which uses half the
            // memory of ARGB_8888.
            if (sampleRate >= 2) {
                // for reduction
                bitmap = getResizedBitmap(inputStream, sampleRate, !lowColor);
            } else {
                // not need reduction
                bitmap = getBitmap(inputStream, !lowColor);
            }

            if (bitmap == null) {
                return new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
            } else {
                // rotate for display
                if (orientation != 0) {
                    // rotateImage recycles the decoded bitmap; an OutOfMemoryError from the copy
                    // is reported as OUT_OF_MEMORY.
                    bitmap = rotateImage(bitmap, orientation);
                }

                return new BitmapResult(bitmap);
            }

        } catch (FileNotFoundException fnfe) {
            // The FileNotFoundException handler sits before the IOException one because it is a
            // subclass. That order is what maps a missing file to NOT_FOUND instead of
            // ILLEGAL_IMAGE.
            Log.e(TAG, "getBitmap", fnfe);
            return new BitmapResult(ErrorStatus.NOT_FOUND);
        } catch (IOException ioe) {
            Log.e(TAG, "getBitmap", ioe);
            return new BitmapResult(ErrorStatus.ILLEGAL_IMAGE);
        } catch (OutOfMemoryError oome) {
            // This covers both the decode and the copy in rotateImage; the stream is still closed
            // in finally.
            return new BitmapResult(ErrorStatus.OUT_OF_MEMORY);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Get orientation information from the image file URI. Call from APIs that do not allow processing in UI thread.
     * @param context Caller's context.
     * @param imageFileUri The URI of the target image file.
     * @return orientation information
     */
    public static int getOrientation(final Context context, final Uri imageFileUri) {
        int orientation = 0;
        Cursor cursor = null;

        ContentResolver resolver = context.getContentResolver();

        // get orientation from image file data
        try {
            // Here the URI itself selects the row, so no selection is passed.
            cursor = MediaStore.Images.Media.query(resolver, imageFileUri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (SQLiteException e) {
            // ignore
        }
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                try {
                    orientation = cursor.getInt(0);
                } catch (Exception e) {
                    // ignore
                }
            }
            cursor.close();
        }

        // modify orientation
        orientation = normalizeOrientation(orientation);

        return orientation;
    }

    /**
     * Acquire bitmap for display from image file. Call from APIs that do not allow processing in UI thread.
     * @param filePath File path of image file.
     * @param reqSize Request size of the bitmap to retrieve.
     * @return Returns bitmap if it can be read from the image file; otherwise returns null.
     */
    private static Bitmap decodeSampledBitmapFromFile(final String filePath, final int reqSize) {
        InputStream inputStream = null;
        try {
            // open input stream of image file
            File imageFile = new File(filePath);
            Point imageSize = getImageSize(imageFile);
            inputStream = new BufferedInputStream(new FileInputStream(imageFile));

            // The smaller axis ratio is used so neither side drops below reqSize, and
            // BitmapFactory rounds it down to a power of two. For example, 4000x3000 with reqSize
            // 200 gives min(20, 15) = 15, decodes at 8, and yields 500x375. An image smaller than
            // reqSize gives 0 and decodes at full size. reqSize must be positive, or the division
            // throws. The result is always RGB_565, which the cache's sizeOf assumes.
            return getResizedBitmap(inputStream, Math.min(imageSize.x / reqSize, imageSize.y / reqSize), false);

        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }
    
    /**
     * 指定されたファイルのEXIFよりOrientation情報を取得します。
     * @param file Orientationを取得するJPEGファイル
     * @return Orientation(フィールドが存在しない場合は0)
     */
    public static int getOrientationFromExif(final File file) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            
            // A missing tag reads as ORIENTATION_NORMAL; mirrored and transposed values fall
            // through to 0.
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            }
        } catch (IOException e) {
            // ignore
        }
        
        // This is also reached when the file can't be read for EXIF.
        return 0;
    }
}
