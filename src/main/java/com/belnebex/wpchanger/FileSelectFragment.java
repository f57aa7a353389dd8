/*
 * Lets the user browse the file system and pick either an image file or a whole directory,
 * reporting the choice to the hosting activity through FileSelectCallback and then popping itself
 * off the back stack. mHistory is a stack of visited directories whose last entry is the one
 * shown: item clicks push a directory, onBackPressed pops one, and refresh rebuilds the list from
 * the last entry. FileArrayAdapter draws rows with directories first and fills their thumbnails
 * through the fragment's ImageProcessor. The start directory comes from the "default_dir" argument
 * stored by setDefaultDir, falling back to external storage.
 */
package com.belnebex.wpchanger;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnebex.wpchanger.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileSelectFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "wpc-file-sel";

    private FileArrayAdapter mAdapter;
    private LinkedList<File> mHistory;
    private ListView mLvFiles;
    private TextView mTvCurrentDirectory;
    private ImageUtil.ImageProcessor mImageProcessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and passed into each adapter built in onCreateView,
        // so it outlives view recreation.
        mImageProcessor = ImageUtil.ImageProcessor.createWithDefaultCacheSize(getActivity(), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mImageProcessor = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_selection, container, false);

        mTvCurrentDirectory = (TextView) view.findViewById(R.id.tvCurrentDirectory);
        mLvFiles = (ListView) view.findViewById(R.id.lvDirectories);
        view.findViewById(R.id.btnFileSelectCancel).setOnClickListener(this);
        view.findViewById(R.id.btnFileSelectHere).setOnClickListener(this);

        mAdapter = new FileArrayAdapter(getActivity(), R.layout.file_dialog_item, new ArrayList<File>(),
                mImageProcessor);
        mHistory = new LinkedList<File>();
        mLvFiles.setAdapter(mAdapter);
        mLvFiles.setFastScrollEnabled(true);
        mLvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = (File) parent.getItemAtPosition(position);
                File last = mHistory.getLast();
                // Position 0 is the ".." row whenever the shown directory has a parent, because
                // refresh adds it first. The real parent is pushed instead of the ".." path, so
                // going up also grows the history and back returns to the child.
                if (last.getParentFile() != null && position == 0) {
                    entry = last.getParentFile();
                } else if (!entry.isDirectory()) {
                    // file
                    onFileSelected(entry);
                    return;
                }

                mHistory.add(entry);
                refresh(true);
            }
        });

        // A file path is replaced by its directory, e.g. "/sdcard/Pictures/a.jpg" gives
        // "/sdcard/Pictures". A missing directory, or a path with no parent, falls back to
        // external storage.
        File defaultDir = null;
        if (getArguments() != null && getArguments().containsKey("default_dir")) {
            defaultDir = new File(getArguments().getString("default_dir"));
            if (!defaultDir.isDirectory()) {
                defaultDir = defaultDir.getParentFile();
            }
            if (defaultDir != null && !defaultDir.exists()) {
                defaultDir = null;
            }
        }
        if (defaultDir == null) {
            defaultDir = Environment.getExternalStorageDirectory();
        }

        // Each new view starts with exactly one history entry, which refresh needs since it reads
        // getLast.
        mHistory.clear();
        mHistory.add(defaultDir);
        refresh(false);

        getActivity().setTitle(R.string.lbl_cat_dlg_title_select_file);
        return view;
    }

    /**
     * Returns false once the popped entry was the last one, leaving the history empty so the
     * caller handles back itself.
     */
    boolean onBackPressed() {
        if (!mHistory.isEmpty()) {
            mHistory.removeLast();
        }
        if (mHistory.isEmpty()) {
            return false;
        }

        refresh(true);
        return true;
    }

    /**
     * Requires a non-empty history. The ".." row goes first and unsorted, then the filtered
     * entries sorted by FILE_NAME_COMPARATOR. listFiles yields null if the directory cannot be
     * read, leaving only "..".
     */
    protected void refresh(boolean scrollToTop) {
        File current = mHistory.getLast();
        mTvCurrentDirectory.setText(current.getAbsolutePath());
        mAdapter.clear();

        if (current.getParentFile() != null) {
            mAdapter.add(new File(current, ".."));
        }

        File[] list = current.listFiles(WpChangerLiveWallpaper.IMAGE_OR_DIR_FILE_FILTER);
        if (list != null) {
            Arrays.sort(list, FileArrayAdapter.FILE_NAME_COMPARATOR);
            addAllToAdapter(mAdapter, list);
        }

        if (scrollToTop) {
            mAdapter.notifyDataSetChanged();
            // Posted so the selection is applied after the list has taken in the new items.
            mLvFiles.post(new Runnable() {
                @Override
                public void run() {
                    mLvFiles.setSelection(0);
                }
            });
        }
    }

    private void addAllToAdapter(FileArrayAdapter adapter, File[] list) {
        // ArrayAdapter.addAll exists only from Honeycomb on; older versions add entries one by
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            addAllToAdapterHoneycomb(adapter, list);
        } else {
            for (File f : list) {
                adapter.add(f);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addAllToAdapterHoneycomb(FileArrayAdapter adapter, File[] list) {
        adapter.addAll(list);
    }

    private void onFileSelected(File file) {
        // The host activity must implement FileSelectCallback, or the cast throws
        // ClassCastException.
        if (WpChangerLiveWallpaper.isImageFile(file)) {
            ((FileSelectCallback) getActivity()).fileSelected(file);
            backToPreviousFragment();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnFileSelectCancel) {
            backToPreviousFragment();
        } else if (view.getId() == R.id.btnFileSelectHere) {
            selectHere();
        }
    }

    private void backToPreviousFragment() {
        getFragmentManager().popBackStack();
    }

    /**
     * Reports the directory currently shown, i.e. the last history entry.
     */
    private void selectHere() {
        ((FileSelectCallback) getActivity()).directorySelected(mHistory.getLast());
        backToPreviousFragment();
    }

    /**
     * Stores the key that onCreateView reads to choose the start directory.
     */
    public static void setDefaultDir(Bundle args, String defaultDir) {
        args.putString("default_dir", defaultDir);
    }

    private static class FileArrayAdapter extends ArrayAdapter<File> {
        static final int MAX_THUMBNAIL_IN_ROW = 3;
        /**
         * Directories sort before files, and each group by case-sensitive name. For example, dir
         * "b", file "A.jpg" and dir "a" give "a", "b", "A.jpg".
         */
        static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                int stringDiff = lhs.getName().compareTo(rhs.getName());
                boolean lIsDirectory = lhs.isDirectory();
                boolean rIsDirectory = rhs.isDirectory();
                if (lIsDirectory) {
                    return rIsDirectory ? stringDiff : -1;
                } else {
                    return rIsDirectory ? 1 : stringDiff;
                }
            }
        };

        /**
         * File rows fill only slot 0; directory rows fill all three thumbnail slots.
         */
        private class ViewHolder {
            TextView tvName;
            final ImageView[] ivThumbnails = new ImageView[MAX_THUMBNAIL_IN_ROW];
        }

        private final ImageUtil.ImageProcessor mImageProcessor;
        private final int mDirThumbnailSize;
        private final int mFileThumbnailSize;

        public FileArrayAdapter(Context context, int textViewResourceId, List<File> objects,
                                ImageUtil.ImageProcessor imageProcessor) {
            super(context, textViewResourceId, objects);
            mImageProcessor = imageProcessor;
            mDirThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.dir_thumbnail_size_wo_padding);
            mFileThumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.file_thumbnail_size_wo_padding);
        }

        /**
         * 1 marks a directory and 0 a file, matching the two row layouts. With getViewTypeCount
         * returning 2, a recycled convertView always has the layout and ViewHolder shape of its
         * row. The ".." entry is a directory too.
         */
        @Override
        public int getItemViewType(int position) {
            File f = getItem(position);
            return f.isDirectory() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            File f = getItem(position);
            boolean isDirectory = f.isDirectory();
            ViewHolder viewHolder;
            // The layout is chosen by type only on first inflation; recycled views already match
            // thanks to getItemViewType.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                int resource = isDirectory ? R.layout.file_dialog_dir_item : R.layout.file_dialog_item;
                view = inflater.inflate(resource, null);

                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) view.findViewById(R.id.tvDirectoryName);
                viewHolder.ivThumbnails[0] = (ImageView) view.findViewById(R.id.ivThumbnail1);
                if (isDirectory) {
                    viewHolder.ivThumbnails[1] = (ImageView) view.findViewById(R.id.ivThumbnail2);
                    viewHolder.ivThumbnails[2] = (ImageView) view.findViewById(R.id.ivThumbnail3);
                }

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String name = f.getName();
            if (isDirectory) {
                // Directory names get a trailing slash, so the ".." entry shows as "../".
                viewHolder.tvName.setText(name + "/");
                mImageProcessor.loadBitmap(f, viewHolder.ivThumbnails, mDirThumbnailSize);
            } else {
                viewHolder.tvName.setText(name);
                // A one-element array limits a file row to its single thumbnail and the smaller
                // file size.
                mImageProcessor.loadBitmap(f, new ImageView[] { viewHolder.ivThumbnails[0] }, mFileThumbnailSize);
            }

            return view;
        }

        /**
         * Must cover every value getItemViewType returns, 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * Implemented by the host activity; each selection calls exactly one method before the
     * fragment pops itself.
     */
    public interface FileSelectCallback {
        void directorySelected(File directory);
        void fileSelected(File file);
    }
}
