/*
 * Shows and edits the wallpaper settings of one category, named in the fragment arguments, and
 * writes each change back through that category's settings object. onCreateView reads the stored
 * settings, binds the views and draws every section. Each change handler writes one setting and
 * then redraws only the section it affects. The changer checkbox switches between a single picked
 * image, copied into private storage, and a list of files and directories with thumbnails. Results
 * from the color, transparency and list dialogs and from file selection come back through the
 * callback methods and the public methods near the end.
 */
package com.belnebex.wpchanger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnebex.wpchanger.dialogs.ColorPickerDialogFragment;
import com.belnebex.wpchanger.dialogs.ConfirmationDialogFragment;
import com.belnebex.wpchanger.dialogs.SelectListDialogFragment;
import com.belnebex.wpchanger.dialogs.TransparencyDialogFragment;
import com.belnebex.wpchanger.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class SettingsCategoryFragment extends Fragment
        implements View.OnClickListener, ColorPickerDialogFragment.ColorSelectedCallback,
        TransparencyDialogFragment.TransparencySelectedCallback
{
    private static final String TAG = "set-category-fragment";

    /**
     * Bundle key holding the category's enum name, written by setArgCategory and read back with
     * valueOf in onCreateView.
     */
    private static final String ARG_KEY_CATEGORY = "category";
    /**
     * Request code passed to the image picker and checked in onActivityResult, so results for
     * other requests are ignored.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    /** Subdirectory of the cache directory holding a copy of an image to share with an external app. */
    private static final String SHARED_IMAGE_DIR = "image";
    /**
     * Fixed name inside the shared directory, so each share in openImage overwrites the copy from
     * the one before.
     */
    private static final String SHARED_IMAGE_FILE_NAME = "shared_image";

    /**
     * Tags given to the color picker so colorSelected can tell which color the result is for.
     */
    private static final String SELECT_COLOR_TAG_BORDERS = "borders";
    private static final String SELECT_COLOR_TAG_OVERLAY = "overlay";

    /**
     * Created with the looper of the thread that builds the fragment; the worker thread in
     * showMultiLatestImages posts view updates through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Filled in onCreateView before any section is drawn; showMultiLatestImages reads its screen
     * width to size the decoded images.
     */
    private DisplayMetrics mMetrics;
    private WpChangerSettings.SettingsCategory mCategory;
    private WpChangerSettings.Categorized mCategorizedSettings;
    /**
     * Loads thumbnails for the multi-file rows; it must exist before showMultiDirectories first
     * runs.
     */
    private ImageUtil.ImageProcessor mImageProcessor;

    private RelativeLayout mRlayCatMultiLatestImage;
    private ImageView mIvCatMultiLatest;
    private TextView mTvCatMultiLatest;
    private ImageView mIvCatMultiPrevious;
    private TextView mTvCatMultiPrevious;
    private TextView mTvCatResizeMethodSummary;
    private TextView mTvCatColorOfBordersSummary;
    private View mVwCatColorOfBordersSample;
    private TextView mTvCatColorOfOverlay;
    private TextView mTvCatColorOfOverlaySummary;
    private View mVwCatColorOfOverlaySample;
    private TextView mTvCatAlphaOfOverlay;
    private TextView mTvCatAlphaOfOverlaySummary;
    private View mVwCatAlphaOfOverlaySample;
    private LinearLayout mLlayCatColorOfOverlay;
    private LinearLayout mLlayCatAlphaOfOverlay;

    private TextView mTvCatSingleImageSummary;
    private LinearLayout mLlayCatSingleImage;
    private ImageView mIvCatSingleImageThumbnail;
    private LinearLayout mLlayCatMultiImage;
    private LinearLayout mLlayCatMultiFiles;
    /**
     * Pixel sizes read from resources in onCreateView and passed to the thumbnail loaders for
     * directory rows and file rows.
     */
    private int mDirThumbnailSize;
    private int mFileThumbnailSize;

    /**
     * Set category to a fragment.
     * @param args The arguments of the fragment or an activity.
     * @param category The category of the settings.
     */
    public static void setArgCategory(Bundle args, WpChangerSettings.SettingsCategory category) {
        // Only the enum name is stored; onCreateView turns it back with valueOf.
        args.putString(ARG_KEY_CATEGORY, category.name());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created first because showSingleOrMulti, called at the end of this method, may load
        // thumbnails with it.
        mImageProcessor = ImageUtil.ImageProcessor.createWithDefaultCacheSize(getActivity(), false);

        mDirThumbnailSize = getResources().getDimensionPixelSize(R.dimen.dir_thumbnail_size_wo_padding);
        mFileThumbnailSize = getResources().getDimensionPixelSize(R.dimen.file_thumbnail_size_wo_padding);

        final Bundle args = getArguments();
        final String categoryName = args.getString(ARG_KEY_CATEGORY);
        // A missing argument falls back to PORTRAIT; a name that is not a constant of the enum
        // makes valueOf throw IllegalArgumentException.
        mCategory = WpChangerSettings.SettingsCategory.valueOf(categoryName != null ? categoryName : WpChangerSettings.SettingsCategory.PORTRAIT.name());

        // Settings are read once here; later handlers update this object and redraw from it
        // instead of reading again.
        mCategorizedSettings = WpChangerSettings.Categorized.read(getActivity(), mCategory);

        View view = inflater.inflate(R.layout.fragment_wp_settings_category, container, false);

        mRlayCatMultiLatestImage = (RelativeLayout) view.findViewById(R.id.rlayCatMultiLatestImage);
        mIvCatMultiLatest = (ImageView) view.findViewById(R.id.ivCatMultiLatest);
        mTvCatMultiLatest = (TextView) view.findViewById(R.id.tvCatMultiLatest);
        mIvCatMultiPrevious = (ImageView) view.findViewById(R.id.ivCatMultiPrevious);
        mTvCatMultiPrevious = (TextView) view.findViewById(R.id.tvCatMultiPrevious);
        mTvCatResizeMethodSummary = (TextView) view.findViewById(R.id.tvCatResizeMethodSummary);
        mTvCatColorOfBordersSummary = (TextView) view.findViewById(R.id.tvCatColorOfBordersSummary);
        mVwCatColorOfBordersSample = view.findViewById(R.id.vwCatColorOfBordersSample);
        mTvCatColorOfOverlay = (TextView) view.findViewById(R.id.tvCatColorOfOverlay);
        mTvCatColorOfOverlaySummary = (TextView) view.findViewById(R.id.tvCatColorOfOverlaySummary);
        mVwCatColorOfOverlaySample = view.findViewById(R.id.vwCatColorOfOverlaySample);
        mTvCatAlphaOfOverlay = (TextView) view.findViewById(R.id.tvCatAlphaOfOverlay);
        mTvCatAlphaOfOverlaySummary = (TextView) view.findViewById(R.id.tvCatAlphaOfOverlaySummary);
        mVwCatAlphaOfOverlaySample = view.findViewById(R.id.vwCatAlphaOfOverlaySample);
        mLlayCatColorOfOverlay = (LinearLayout) view.findViewById(R.id.llayCatColorOfOverlay);
        mLlayCatAlphaOfOverlay = (LinearLayout) view.findViewById(R.id.llayCatAlphaOfOverlay);
        mTvCatSingleImageSummary = (TextView) view.findViewById(R.id.tvCatSingleImageSummary);
        mLlayCatSingleImage = (LinearLayout) view.findViewById(R.id.llayCatSingleImage);
        mIvCatSingleImageThumbnail = (ImageView) view.findViewById(R.id.ivCatSingleImageThumbnail);
        mLlayCatMultiImage = (LinearLayout) view.findViewById(R.id.llayCatMultiImage);
        mLlayCatMultiFiles = (LinearLayout) view.findViewById(R.id.llayCatMultiFiles);

        mIvCatMultiLatest.setOnClickListener(this);
        mIvCatMultiPrevious.setOnClickListener(this);

        view.findViewById(R.id.llayCatColorOfBorders).setOnClickListener(this);
        view.findViewById(R.id.llayCatColorOfOverlay).setOnClickListener(this);
        view.findViewById(R.id.llayCatAlphaOfOverlay).setOnClickListener(this);

        // Each checkbox change handler compares with the stored value and writes only when it
        // differs, so the setChecked calls below with the stored values write nothing.
        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkCatEnableOverlay, R.id.llayCatEnableOverlay, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onEnableOverlayChanged(isChecked);
            }
        });

        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkCatFixImage, R.id.llayCatFixImage, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFixImageChanged(isChecked);
            }
        });

        WpChangerSettingsActivity.setRelativeActivate(view, R.id.chkCatEnableChanger, R.id.llayCatEnableChanger, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onEnableChangerChanged(isChecked);
            }
        });

        view.findViewById(R.id.tvCatMultiAddFile).setOnClickListener(this);
        view.findViewById(R.id.tvCatSelectSingleImage).setOnClickListener(this);
        view.findViewById(R.id.llayCatSelectSingleImage).setOnClickListener(this);
        view.findViewById(R.id.llayCatResizeMethod).setOnClickListener(this);


        ((CheckBox) view.findViewById(R.id.chkCatEnableOverlay)).setChecked(mCategorizedSettings.overlayEnabled);
        ((CheckBox) view.findViewById(R.id.chkCatFixImage)).setChecked(mCategorizedSettings.imageFixed);
        ((CheckBox) view.findViewById(R.id.chkCatEnableChanger)).setChecked(mCategorizedSettings.changerEnabled);

        // The metrics must be filled before showSingleOrMulti, because the latest-image preview
        // computes its width from widthPixels.
        mMetrics = new DisplayMetrics();
        FragmentActivity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        showResizeMethod();
        showColorOfBorders();
        showColorOfOverlay();
        showSingleOrMulti();

        activity.setTitle(mCategory.getDescriptionStrId());

        return view;
    }

    private void showResizeMethod() {
        final FragmentActivity activity = getActivity();
        // The format string gets the localized name of the current resize method as its argument.
        mTvCatResizeMethodSummary.setText(activity.getString(
                R.string.lbl_cat_resize_method_summary,
                activity.getString(mCategorizedSettings.resizeMethod.getDescriptionStrId())));
    }

    private void showColorOfBorders() {
        // ORing in 0xFF000000 makes toHexString always return eight digits starting with "ff", and
        // substring(2) leaves RRGGBB; for 0x80123456 the result is "ff123456", giving "123456",
        // and 0x0000000A gives "00000a".
        final String colorHex = Integer.toHexString(0xFF_00_00_00 | mCategorizedSettings.borderColor).substring(2);
        mTvCatColorOfBordersSummary.setText(getActivity().getString(R.string.lbl_cat_color_of_borders_summary, colorHex));

        // The sample is drawn fully opaque whatever alpha the stored color has.
        mVwCatColorOfBordersSample.setBackgroundColor(0xFF_00_00_00 | mCategorizedSettings.borderColor);
    }

    private void showColorOfOverlay() {
        // All overlay color and alpha views follow the overlay checkbox, so they look disabled
        // while the overlay is off.
        mLlayCatColorOfOverlay.setEnabled(mCategorizedSettings.overlayEnabled);
        mTvCatColorOfOverlay.setEnabled(mCategorizedSettings.overlayEnabled);
        mTvCatColorOfOverlaySummary.setEnabled(mCategorizedSettings.overlayEnabled);
        mVwCatColorOfOverlaySample.setEnabled(mCategorizedSettings.overlayEnabled);

        mLlayCatAlphaOfOverlay.setEnabled(mCategorizedSettings.overlayEnabled);
        mTvCatAlphaOfOverlay.setEnabled(mCategorizedSettings.overlayEnabled);
        mTvCatAlphaOfOverlaySummary.setEnabled(mCategorizedSettings.overlayEnabled);
        mVwCatAlphaOfOverlaySample.setEnabled(mCategorizedSettings.overlayEnabled);


        final String colorHex = Integer.toHexString(0xFF_00_00_00 | mCategorizedSettings.overlayColor).substring(2);
        // The shift sign-extends, so the mask keeps only the top byte; 0x80123456 >> 24 is
        // 0xFFFFFF80, and masking gives 128.
        final int alpha = (mCategorizedSettings.overlayColor >> 24) & 0x000000FF;

        mTvCatColorOfOverlaySummary.setText(getActivity().getString(R.string.lbl_cat_color_of_overlay_summary, colorHex));
        // The color sample drops the alpha, while the alpha sample below uses the stored color
        // with its alpha, so the two samples can look different.
        mVwCatColorOfOverlaySample.setBackgroundColor(0xFF_00_00_00 | mCategorizedSettings.overlayColor);

        mTvCatAlphaOfOverlaySummary.setText(getActivity().getString(R.string.lbl_cat_alpha_of_overlay_summary, alpha));
        mVwCatAlphaOfOverlaySample.setBackgroundColor(mCategorizedSettings.overlayColor);
    }

    private void showSingleOrMulti() {
        // When the changer is on, the multi list and the latest and previous previews are shown;
        // otherwise only the single-image section is shown.
        if (mCategorizedSettings.changerEnabled) {
            mRlayCatMultiLatestImage.setVisibility(View.VISIBLE);
            mLlayCatSingleImage.setVisibility(View.GONE);
            mLlayCatMultiImage.setVisibility(View.VISIBLE);
            showMultiLatestImages();
            showMultiDirectories();
        }
        else {
            mRlayCatMultiLatestImage.setVisibility(View.GONE);
            mLlayCatSingleImage.setVisibility(View.VISIBLE);
            mLlayCatMultiImage.setVisibility(View.GONE);
            showSingleImage();
        }
    }

    /**
     * Reads the latest and previous image paths from the changer state and decodes both on a
     * worker thread. The results are then applied on the main thread through mHandler. An empty or
     * missing path leaves that slot blank.
     */
    private void showMultiLatestImages() {
        final WpChangerController.ChangerState.CategorizedState state = getChangerCategorizedState();

        final File latest = TextUtils.isEmpty(state.latestImagePath) ? null : new File(state.latestImagePath);
        final File previous = TextUtils.isEmpty(state.previousImagePath) ? null : new File(state.previousImagePath);

        // The preview width is the screen width minus a margin; with a screen width of 1080 and a
        // margin of 40 it is 1040, and fileToBitmap asks for 520 by half the height.
        final int imageWidth = mMetrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.multi_latest_image_horizontal_margin);
        final int imageHeight = getResources().getDimensionPixelSize(R.dimen.multi_latest_image_height);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap latestBitmap = latest == null ? null : fileToBitmap(latest);
                final Bitmap previousBitmap = previous == null ? null : fileToBitmap(previous);

                // Posting is skipped when the fragment has been detached during decoding, since
                // its views would no longer be shown.
                if (isAdded()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check is repeated on the main thread because the fragment may
                            // be removed between posting and running. The first check only saves a
                            // post that would be pointless.
                            if (isAdded()) {
                                if (previousBitmap != null) {
                                    mTvCatMultiPrevious.setText(getString(R.string.lbl_cat_multi_image_previous) + ' ' + previous.getName());
                                    mIvCatMultiPrevious.setImageBitmap(previousBitmap);
                                }
                                else {
                                    mTvCatMultiPrevious.setText(null);
                                    mIvCatMultiPrevious.setImageBitmap(null);
                                }

                                if (latestBitmap != null) {
                                    mTvCatMultiLatest.setText(getString(R.string.lbl_cat_multi_image_latest) + ' ' + latest.getName());
                                    mIvCatMultiLatest.setImageBitmap(latestBitmap);
                                }
                                else {
                                    mTvCatMultiLatest.setText(null);
                                    mIvCatMultiLatest.setImageBitmap(null);
                                }

                                // The preview area is hidden only when neither image could be
                                // decoded.
                                if (previousBitmap == null & latestBitmap == null) {
                                    mRlayCatMultiLatestImage.setVisibility(View.GONE);
                                }
                                else {
                                    mRlayCatMultiLatestImage.setVisibility(View.VISIBLE);
                                }

                                System.gc();
                            }
                        }
                    });
                }
            }

            // Runs on the worker thread; it returns null once the fragment has no activity, and
            // the caller then shows that slot as empty.
            private Bitmap fileToBitmap(File file) {
                final FragmentActivity activity = getActivity();
                if (activity == null)
                    return null;

                return ImageUtil.readBitmap(activity, file, imageWidth / 2, imageHeight / 2,
                        WpChangerSettings.ResizeMethod.WIDTH, true, -1).bitmap;
            }
        }).start();
    }

    /**
     * Reads the changer state anew on each call, so the paths match the state at that moment
     * rather than when the view was created.
     */
    private WpChangerController.ChangerState.CategorizedState getChangerCategorizedState() {
        final WpChangerController.ChangerState readState = WpChangerController.ChangerState.read(getActivity());
        return readState.getCategorizedState(mCategory);
    }

    private void showMultiDirectories() {
        // Clearing first keeps repeated calls from adding rows twice, since the list is rebuilt
        // after every add and remove.
        mLlayCatMultiFiles.removeAllViews();

        final List<String> multiFiles = mCategorizedSettings.multiFiles;
        if (multiFiles == null || multiFiles.isEmpty())
            return;

        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        int multiFilesIndex = 0;
        // The loop keeps the index in step with the list, so the tag set on each row is that
        // entry's position in multiFiles.
        for (String path : mCategorizedSettings.multiFiles) {
            final File f = new File(path);

            final View layout;
            final ImageView[] ivThumbnails;
            final int thumbnailSize;
            // Only an existing directory gets the three-thumbnail row; a file, or a path that no
            // longer exists, gets the one-thumbnail file row.
            if (f.exists() && f.isDirectory()) {
                layout = inflater.inflate(R.layout.multi_dir_name, mLlayCatMultiFiles, false);
                ivThumbnails = new ImageView[] {
                        (ImageView) layout.findViewById(R.id.ivThumbnail1),
                        (ImageView) layout.findViewById(R.id.ivThumbnail2),
                        (ImageView) layout.findViewById(R.id.ivThumbnail3) };
                thumbnailSize = mDirThumbnailSize;
            }
            else {
                layout = inflater.inflate(R.layout.multi_file_name, mLlayCatMultiFiles, false);
                ivThumbnails = new ImageView[] {
                        (ImageView) layout.findViewById(R.id.ivThumbnail1) };
                thumbnailSize = mFileThumbnailSize;
            }

            mImageProcessor.loadBitmap(f, ivThumbnails, thumbnailSize);

            ((TextView) layout.findViewById(R.id.tvCatFileOrDirName)).setText(path);

            View descriptionVG = layout.findViewById(R.id.vgCatFileOrDirName);
            // onClick reads this tag back as an Integer and passes it to confirmRemoveDirectory.
            descriptionVG.setTag(multiFilesIndex);
            descriptionVG.setOnClickListener(this);

            mLlayCatMultiFiles.addView(layout);

            multiFilesIndex++;
        }
    }

    /**
     * The summary shows the stored URI, or the "none" label when no URI is stored. The thumbnail
     * is loaded from the private copy made by updateSingleImage, not from the URI itself, using
     * the stored orientation.
     */
    private void showSingleImage() {
        String uriString = mCategorizedSettings.singleImageUri;
        final boolean noImageSet = TextUtils.isEmpty(uriString);
        if (noImageSet) {
            uriString = getActivity().getString(R.string.lbl_cat_single_image_none);
        }

        mTvCatSingleImageSummary.setText(uriString);

        if (noImageSet) {
            // INVISIBLE, not GONE, keeps the space of the thumbnail so the row keeps its layout.
            mIvCatSingleImageThumbnail.setVisibility(View.INVISIBLE);
            mIvCatSingleImageThumbnail.setImageBitmap(null);
        }
        else {
            mIvCatSingleImageThumbnail.setVisibility(View.VISIBLE);

            final File cacheFile = getActivity().getFileStreamPath(getCacheFileName());

            new ImageUtil.SingleImageProcessor().loadBitmap(
                    cacheFile, mCategorizedSettings.singleImageOrientation,
                    mIvCatSingleImageThumbnail,
                    mFileThumbnailSize);
        }
    }

    /**
     * Writes only on a real change; the redraw enables or disables the overlay color and alpha
     * rows.
     */
    private void onEnableOverlayChanged(boolean isChecked) {
        if (mCategorizedSettings.overlayEnabled != isChecked) {
            mCategorizedSettings.setOverlayEnabled(getActivity(), isChecked);
            showColorOfOverlay();
        }
    }

    /**
     * Turning the changer on or off switches the shown section between single image and file list.
     */
    private void onEnableChangerChanged(boolean isChecked) {
        if (mCategorizedSettings.changerEnabled != isChecked) {
            mCategorizedSettings.setChangerEnabled(getActivity(), isChecked);
            showSingleOrMulti();
        }
    }

    private void onFixImageChanged(boolean isChecked) {
        if (mCategorizedSettings.imageFixed != isChecked) {
            mCategorizedSettings.setImageFixed(getActivity(), isChecked);
        }
    }

    /**
     * Dispatches on view id; the file-row id is shared by every row, and the row's tag says which
     * entry was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivCatMultiLatest) {
            openImage(true);
        }
        else if (v.getId() == R.id.ivCatMultiPrevious) {
            openImage(false);
        }
        else if (v.getId() == R.id.llayCatResizeMethod) {
            openSelectResizeMethodDialog();
        }
        else if (v.getId() == R.id.llayCatColorOfBorders) {
            openBordersSelectColorDialog();
        }
        else if (v.getId() == R.id.llayCatColorOfOverlay) {
            openOverlaySelectColorDialog();
        }
        else if (v.getId() == R.id.llayCatAlphaOfOverlay) {
            openTransparencyDialog();
        }
        else if (v.getId() == R.id.tvCatSelectSingleImage  ||  v.getId() == R.id.llayCatSelectSingleImage) {
            openImagePicker();
        }
        else if (v.getId() == R.id.tvCatMultiAddFile) {
            moveToFileSelectionFragment();
        }
        else if (v.getId() == R.id.vgCatFileOrDirName) {
            confirmRemoveDirectory((Integer) v.getTag());
        }
    }

    /**
     * Opens the latest or previous wallpaper image in an external viewer. The file is first copied
     * into the cache directory and shared through FileProvider with read permission. Nothing
     * happens when the path is empty or the file is gone, and failures are logged.
     */
    private void openImage(boolean isLatest) {
        String path;

        WpChangerController.ChangerState.CategorizedState state = getChangerCategorizedState();
        if (isLatest) {
            path = state.latestImagePath;
        }
        else {
            path = state.previousImagePath;
        }

        if (TextUtils.isEmpty(path)) {
            return;
        }

        final File srcFile = new File(path);
        if (!srcFile.exists())
            return;


        // Copy the image file into a temporary file in the cache directory for sharing.
        File cacheDir = getActivity().getCacheDir();
        File imageCacheDir = new File(cacheDir, SHARED_IMAGE_DIR);
        // A plain file with the directory's name is deleted so that mkdir can create the directory
        // in its place.
        if (imageCacheDir.exists()) {
            if (imageCacheDir.isFile()) {
                imageCacheDir.delete();
            }
        }
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdir();
        }
        final File contentSharedFile = new File(imageCacheDir, SHARED_IMAGE_FILE_NAME);

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(contentSharedFile);
            FileChannel fci = in.getChannel();
            FileChannel fco = out.getChannel();


            fci.transferTo(0, fci.size(), fco);
            // Both streams are closed and set to null so the finally block does not close them a
            // second time.
            try { in.close(); out.close(); } catch (IOException ign) { }
            in = null;
            out = null;

            // Share the file by using FileProvider
            Uri contentUri;
            try {
                // The authority must match a provider declared for this app; for a file outside
                // the provider's configured paths getUriForFile throws IllegalArgumentException,
                // which ends the call after logging.
                contentUri =
                        FileProvider.getUriForFile(
                                getContext(),
                                "com.belnebex.wpchanger.fileprovider",
                                contentSharedFile);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Cannot be shared.");
                return;
            }

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, "image/*");
            // The viewer gets read access only to this one URI, through the flag on the intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

        }
        catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app to view the image.");
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found when sharing file.");
        }
        catch (IOException e) {
            Log.e(TAG, "IOException when sharing file.");
        }
        finally {
            try { if (in != null) { in.close(); } } catch (IOException ign) { }
            try { if (out != null) { out.close(); } } catch (IOException ign) { }
        }

    }

    private void openSelectResizeMethodDialog() {
        // Items are built in ordinal order, so the index the dialog returns maps back to the enum
        // in onResizeMethodSelect.
        final WpChangerSettings.ResizeMethod[] resizeMethods = WpChangerSettings.ResizeMethod.values();
        String[] items = new String[resizeMethods.length];

        for (int i = 0 ; i < resizeMethods.length; i++) {
            items[i] = getActivity().getString(resizeMethods[i].getDescriptionStrId());
        }

        // The current method's ordinal preselects its item; -1 is passed when no method is set.
        SelectListDialogFragment.show(
                getActivity(), WpChangerSettingsActivity.SELECT_DIALOG_ID_RESIZE_METHOD,
                items,
                mCategorizedSettings.resizeMethod == null ? -1 : mCategorizedSettings.resizeMethod.ordinal(),
                R.string.lbl_cat_resize_method);
    }

    /**
     * Package-private and called with the index chosen in the resize dialog; an index outside the
     * enum's range throws ArrayIndexOutOfBoundsException.
     */
    void onResizeMethodSelect(int which) {
        WpChangerSettings.ResizeMethod method = WpChangerSettings.ResizeMethod.values()[which];
        mCategorizedSettings.setResizeMethod(getActivity(), method);
        showResizeMethod();
    }

    /**
     * Asks before removing the entry at index; the index travels with the dialog and comes back in
     * removeDirectoryConfirmationOk. A null or out-of-range index does nothing.
     */
    private void confirmRemoveDirectory(Integer index) {
        if (index == null)
            return;

        final int iIndex = index;
        if (iIndex < 0  ||  iIndex >= mCategorizedSettings.multiFiles.size())
            return;

        String dirPath = mCategorizedSettings.multiFiles.get(iIndex);

        ConfirmationDialogFragment.show(getActivity(),
                getString(R.string.lbl_cat_dlg_title_remove_file),
                getString(R.string.lbl_cat_dlg_msg_remove_file, dirPath),
                WpChangerSettingsActivity.CONFIRMATION_DIALOG_ID_REMOVE_MULTI_DIR, iIndex);
    }

    private void openBordersSelectColorDialog() {
        ColorPickerDialogFragment.show(
                this,
                SELECT_COLOR_TAG_BORDERS,
                mCategorizedSettings.borderColor);
    }

    private void openOverlaySelectColorDialog() {
        ColorPickerDialogFragment.show(
                this,
                SELECT_COLOR_TAG_OVERLAY,
                mCategorizedSettings.overlayColor);
    }

    @Override
    public void colorSelected(int color, String tag) {
        // Any tag other than the borders tag is treated as the overlay color.
        if (SELECT_COLOR_TAG_BORDERS.equals(tag)) {
            mCategorizedSettings.setBorderColor(getActivity(), color);
            showColorOfBorders();
        }
        else {
            mCategorizedSettings.setOverlayColor(getActivity(), color);
            showColorOfOverlay();
        }
    }

    private void openTransparencyDialog() {
        // The mask and shift take the top byte as 0 to 255; for 0x40FF0000 the alpha passed is 64,
        // together with the full color for the preview.
        final int alpha = (mCategorizedSettings.overlayColor & 0xFF_00_00_00) >> 24 & 0x000000FF;
        TransparencyDialogFragment.show(
                this, "",
                alpha,
                mCategorizedSettings.overlayColor);
    }

    @Override
    public void transparencySelected(String tag, int transparency) {
        // Only the alpha of the stored overlay color changes; the redraw updates both overlay
        // samples and the alpha summary.
        mCategorizedSettings.setOverlayColorAlpha(getActivity(), transparency);
        showColorOfOverlay();
    }

    private void openImagePicker() {
        try {
            // GET_CONTENT with CATEGORY_OPENABLE limits the choice to images that can be opened as
            // a stream, which updateSingleImage needs.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.msg_cat_no_image_picker, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a result without a URI leaves the single image as it was.
        if (requestCode == REQUEST_CODE_PICK_IMAGE  &&  resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            if (uri != null) {
                updateSingleImage(uri);
                // Redraws through showSingleOrMulti, which shows the new image only when the
                // changer is off.
                showSingleOrMulti();
            }
        }
    }

    /**
     * Copy the picked image into this app's private storage and save it as the single image.
     * @param imageUri The image URI to be copied.
     */
    private void updateSingleImage(Uri imageUri) {
        // The orientation is read from the content URI before copying; 0 here triggers the EXIF
        // fallback after the copy.
        final int orientation = ImageUtil.getOrientation(getActivity(), imageUri);

        final String cacheFileName = getCacheFileName();

        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            // The picked image is opened first: one that can't be read leaves the earlier copy as it was.
            bis = new BufferedInputStream(getActivity().getContentResolver().openInputStream(imageUri));
            // The copy goes to a per-category file in private app storage, overwriting any earlier
            // copy for the same category.
            bos = new BufferedOutputStream(getActivity().openFileOutput(cacheFileName, Context.MODE_PRIVATE));

            int byteRead = -1;
            // Copies one byte at a time; the buffered streams keep this from becoming one system
            // call per byte.
            while ((byteRead = bis.read()) != -1) {
                bos.write(byteRead);
            }

            try { bis.close(); } catch (IOException ignored) { }
            bis = null;
            // The output is closed before the EXIF read below, so that read sees the whole file.
            // A failed flush on close goes to the IOException toast and the stored URI stays.
            bos.close();
            bos = null;

            // Fall back to the EXIF orientation of the copied file when the orientation is unknown
            int o = orientation;
            if (orientation == 0) {
                final File cacheFile = getActivity().getFileStreamPath(cacheFileName);
                o = ImageUtil.getOrientationFromExif(cacheFile);
            }

            final String uriString = imageUri.toString();
            // The URI and orientation are saved only after the whole copy has succeeded, so a
            // failed copy keeps the old settings.
            mCategorizedSettings.setSingleImageUriAndOrientation(getActivity(), uriString, o);
        }
        catch (FileNotFoundException e) {
            // A FileNotFoundException from opening either stream shows the not-found message;
            // other IO errors show the write-failed message.
            Toast.makeText(getActivity(), R.string.msg_err_image_not_found, Toast.LENGTH_SHORT).show();
        }
        catch (IOException e) {
            Toast.makeText(getActivity(), R.string.msg_err_image_write_failed, Toast.LENGTH_SHORT).show();
        }
        finally {
            if (bis != null) { try { bis.close();} catch (IOException ignored) { } }
            if (bos != null) { try { bos.close();} catch (IOException ignored) { } }
        }
    }

    /**
     * The prefix from resources is followed by the enum name, so each category has its own copy
     * file; for PORTRAIT the name ends in "PORTRAIT".
     */
    private String getCacheFileName() {
        return getString(R.string.res_category_cache_file_name_prefix) + mCategory.name();
    }

    private void moveToFileSelectionFragment() {
        // File selection starts at the most recently added entry, or with null when the list is
        // empty.
        String initialDirectory = mCategorizedSettings.multiFiles.isEmpty() ?
                null :
                mCategorizedSettings.multiFiles.get(mCategorizedSettings.multiFiles.size() - 1) ;
        ((WpChangerSettingsActivity)getActivity()).moveToFileSelection(initialDirectory);
    }

    /**
     * Process a file selected in the file selection.
     * @param file The selected file
     */
    public void fileSelected(File file) {
        // Files and directories are stored the same way; showMultiDirectories decides on each
        // redraw which kind of row an entry gets.
        directorySelected(file);
    }

    /**
     * Process a directory selected in the file selection.
     * @param directory The selected directory
     */
    public void directorySelected(File directory) {
        // Guards against a call before onCreateView has read the settings, and against an empty
        // selection.
        if (mCategorizedSettings == null || directory == null)
            return;

        // The absolute path is stored, and the list is redrawn so the new entry shows with its
        // thumbnail.
        mCategorizedSettings.addMultiFiles(getActivity(), directory.getAbsolutePath());
        showMultiDirectories();
    }

    /**
     * Process the confirmation of removing a file or directory.
     * @param index The index of file or directory being deleted.
     */
    public void removeDirectoryConfirmationOk(int index) {
        // The bounds are checked again because the list may differ from when the dialog was
        // opened.
        if (index < 0  ||  index >= mCategorizedSettings.multiFiles.size())
            return;

        mCategorizedSettings.removeMultiFilesAt(getActivity(), index);
        showMultiDirectories();
    }

}
