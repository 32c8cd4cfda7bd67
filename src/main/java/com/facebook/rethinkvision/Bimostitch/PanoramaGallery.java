/*
 * Shows the image files in the device media store whose path has a folder named after the
 * configured album, as a one-column list or a two-column grid, and lets the user view, share, edit
 * or delete them. On resume the album name is read from the default shared preferences, and a
 * CursorLoader queries paths containing "/album/". The loaded cursor goes to the adapter, and the
 * hosting activity is told whether the gallery is empty. A tap opens the viewer; a long press
 * selects one row and opens an action mode that shares, edits or discards it. Share and edit first
 * copy the image to a private temporary file on a background task, and edit's output file is saved
 * across recreation and inserted into the media store when the editor returns OK.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * The fragment is its own loader callback, dialog listener and click listener for every row, so
 * each row's taps come back here and are turned into positions through the recycler view.
 */
public class PanoramaGallery extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogClickListener, View.OnLongClickListener, View.OnClickListener {
    /**
     * Bundle key under which the pending editor output path is saved and restored.
     */
    public static final String OUTPUT_FILE = "output_file";
    public static final String TAG = "com.facebook.rethinkvision.Bimostitch.PanoramaGallery";
    /**
     * One callback instance is reused for every action mode this fragment starts.
     */
    private ActionMode.Callback actionModeCallBack = new ActionModeCallBack();
    /**
     * Non-null only while the action mode is open; onDestroyActionMode resets it to null, and
     * onLongClick checks it so a second mode is never stacked on the first.
     */
    private ActionMode mActionMode = null;
    private CursorAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until setAlbum runs, and while it is null refreshGallery queries nothing.
     */
    private String albumName = null;
    /**
     * File the external editor is asked to write; set in startEditActivity and cleared in
     * onActivityResult whatever the result.
     */
    private File output_file;
    private PanoGalleryStateListener panoGalleryStateListener;
    /**
     * Selection state shared with the adapter, which receives this same array in
     * onActivityCreated.
     */
    private SparseBooleanArray selectedItems;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment_layout, container, false);
        this.mRecyclerView = view.findViewById(R.id.pano_recycler_view);
        this.mRecyclerView.setHasFixedSize(true);
        // On recreation, restores the pending editor output so a result that arrives after the
        // fragment was rebuilt can still be inserted.
        if (savedInstanceState != null) {
            String outputPath = savedInstanceState.getString(OUTPUT_FILE);
            if (outputPath != null) {
                this.output_file = new File(outputPath);
            }
        }
        // Created here so it already exists when onActivityCreated builds the adapter from it.
        this.selectedItems = new SparseBooleanArray();
        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.output_file != null) {
            outState.putString(OUTPUT_FILE, this.output_file.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The host must implement PanoGalleryStateListener; otherwise the attach fails at once with a
     * message naming the context.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.panoGalleryStateListener = (PanoGalleryStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PanoGalleryStateListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mAdapter = new CursorAdapterPanos(this.selectedItems);
        // The portrait_only resource picks a single-column list; otherwise the panoramas are laid
        // out two per row.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            this.mLayoutManager = new GridLayoutManager(getContext(), 2);
        }
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        this.mRecyclerView.setAdapter(this.mAdapter);
    }

    /**
     * restartLoader discards any earlier cursor, so a changed album name is queried again; nothing
     * happens without an album or read permission.
     */
    public void refreshGallery() {
        if (this.albumName != null && BimostitchActivity.checkReadPermission(getActivity())) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * A null path means caching failed, so no chooser is shown; the read grant lets the chosen app
     * open the shared URI.
     */
    private void createShareIntent(String path) {
        if (path != null) {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                    .setType("image/*")
                    .setStream(BitmapHelper.getUri(getActivity(), new File(path)));
            startActivity(builder.createChooserIntent().setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }

    /**
     * Setting this fragment as target with the request code makes the dialog report back through
     * onDialogButtonClicked.
     */
    public void showDiscardDialog() {
        DiscardDialog discardDialog = new DiscardDialog();
        discardDialog.setTargetFragment(this, Constants.DISCARD_DIALOG_REQUEST_CODE);
        discardDialog.show(getFragmentManager(), DiscardDialog.TAG);
    }

    /**
     * Returns false on every path; the edited image arrives later in onActivityResult under
     * EDIT_PANORAMA. If no app can handle ACTION_EDIT, output_file stays set and nothing starts.
     */
    public boolean startEditActivity(String path) {
        if (path != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);
            // The output name is built from the album name, so the edited copy is matched by the
            // album query after it is inserted.
            this.output_file = new File(BitmapHelper.getOutputName(this.albumName));
            intent.setDataAndType(BitmapHelper.getUri(getActivity(), new File(path)), "image/*");
            // The editor writes to output_file; grants reach only data and ClipData, so it goes in both.
            Uri output = BitmapHelper.getUri(getActivity(), this.output_file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.setClipData(ClipData.newRawUri(null, output));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Checking resolveActivity first avoids starting an intent no installed app can
            // handle.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, Constants.EDIT_PANORAMA);
            }
        }
        return false;
    }

    /**
     * Only the discard dialog is handled here. Either button closes the open action mode, and its
     * destroy callback clears the selection and shows the action button again.
     */
    public void onDialogButtonClicked(DialogFragment dialog, int requestCode, int which) {
        switch (requestCode) {
            case Constants.DISCARD_DIALOG_REQUEST_CODE:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only a non-negative selected position is deleted.
                        int selectedPosition = this.mAdapter.selectedPosition();
                        if (selectedPosition >= 0) {
                            deleteItem(selectedPosition);
                        }
                        if (this.mActionMode != null) {
                            this.mActionMode.finish();
                            return;
                        }
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        if (this.mActionMode != null) {
                            this.mActionMode.finish();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Removes the media store row whose data column equals the item's path, then updates the
     * adapter in place instead of reloading the cursor.
     */
    public void deleteItem(int position) {
        String path = (String) this.mAdapter.getItem(position);
        getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
        this.mAdapter.notifyItemRemoved(position);
        // Titles come from getItemCount() - position, so every row from position onward is
        // rebound to renumber it.
        this.mAdapter.notifyItemRangeChanged(position, this.mAdapter.getItemCount());
    }

    /**
     * Matches paths containing "/" + album + "/", so album "Pano" matches ".../Pano/a.jpg" but not
     * ".../Panorama/a.jpg", and orders rows by DATE_ADDED.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.Images.Media.DATA};
        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, "_data like ? ",
                new String[]{"%/" + this.albumName + "/%"}, MediaStore.Images.Media.DATE_ADDED);
    }

    /**
     * Hands the new cursor to the adapter, then reports emptiness so the activity can change its
     * own UI.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        CursorAdapter.setCursor(cursor, this.mAdapter);
        if (this.mAdapter.getItemCount() <= 0) {
            this.panoGalleryStateListener.onGalleryEmpty();
        } else {
            this.panoGalleryStateListener.onGalleryNotEmpty();
        }
    }

    /**
     * Drops the adapter's cursor when the loader resets, so the old cursor is no longer read.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        CursorAdapter.setCursor(null, this.mAdapter);
    }

    /**
     * Posting to the UI thread lets callers on any thread request the scroll.
     */
    public void scrollTo(final int position) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                PanoramaGallery.this.mLayoutManager.smoothScrollToPosition(PanoramaGallery.this.mRecyclerView, null, position);
            }
        });
    }

    /**
     * A plain tap ends any open selection mode first, then opens the tapped panorama in the
     * viewer.
     */
    @Override
    public void onClick(View v) {

        int position = mRecyclerView.getChildLayoutPosition(v);

        if (mActionMode != null) {
            mActionMode.finish();
            mAdapter.clearSelections();
        }

        String imagePath = (String) mAdapter.getItem(position);

        if (imagePath != null) {
            showPano(imagePath);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Starts selection mode only when none is open; otherwise the long press is left
        // unconsumed.
        if (mActionMode == null) {
            int position = mRecyclerView.getChildLayoutPosition(v);
            // Clearing before toggling keeps exactly one row selected when the mode begins.
            mAdapter.clearSelections();
            mAdapter.toggleSelection(position);
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallBack);
            return true;
        }
        return false;
    }

    /**
     * Only an OK result for a crop or edit request with a pending output file is inserted; the
     * gallery is then reloaded and scrolled to the top.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (requestCode == Constants.CROP_PANORAMA || requestCode == Constants.EDIT_PANORAMA) && this.output_file != null) {
            BimostitchActivity.insertImage(getActivity(), this.output_file, null);
            refreshGallery();
            scrollTo(0);
        }
        // Cleared on every result, including cancel, so a later result never reuses a stale file.
        this.output_file = null;
    }

    /**
     * Rereads the album preference each time the fragment resumes, so a name changed in settings
     * takes effect on return.
     */
    public void onResume() {
        super.onResume();
        setAlbum();
    }

    public void setAlbum() {
        this.albumName = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(Constants.KEY_EDIT_TEXT_PREFERENCE, null);
        refreshGallery();
    }

    public void showPano(String path) {
        Intent intent = new Intent(getActivity(), ViewerActivity.class);
        intent.putExtra(Constants.BIMOSTITCH_PANORAMA_PATHS, path);
        startActivity(intent);
    }

    /**
     * Copies an image to the share cache off the UI thread, then runs the edit or share action
     * with the copy's path.
     */
    private class ImageCacher extends AsyncTask<Void, Void, String> {
        private int action_id;
        private String path;

        public ImageCacher(String path, int action_id) {
            this.path = path;
            this.action_id = action_id;
        }

        @Override
        protected String doInBackground(Void... params) {
            return PanoramaGallery.cacheImage(PanoramaGallery.this.getActivity(), this.path);
        }

        @Override
        protected void onPostExecute(String path) {
            // R.id.Edit starts the editor, R.id.action_share starts sharing, and any other id does
            // nothing.
            if (this.action_id != R.id.Edit) {
                if (this.action_id == R.id.action_share) {
                    PanoramaGallery.this.createShareIntent(path);
                    return;
                }
                return;
            }
            PanoramaGallery.this.startEditActivity(path);
        }
    }

    public interface PanoGalleryStateListener {
        void onGalleryEmpty();

        void onGalleryNotEmpty();
    }

    /**
     * Each call writes the same file, pano_share.jpg, so it overwrites the previous copy. Returns
     * null when the private directory is unavailable or the image cannot be decoded.
     */
    public static String cacheImage(Context context, String path) {
        File privateStorageDir = BimostitchActivity.getPrivateStorageDir(context, Constants.TEMP_SHARE_DIR);
        if (privateStorageDir == null) {
            return null;
        }
        String sharePath = privateStorageDir.getPath() + File.separator + "pano_share.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            // A decoded Bitmap carries no metadata, so EXIF and XMP are copied from the source
            // after the JPEG is written at quality 100.
            BitmapHelper.saveBitmap(bitmap, sharePath, 100);
            // Pixel memory is freed as soon as the JPEG is written, before the metadata is copied.
            bitmap.recycle();
            BitmapHelper.copyExifData(path, sharePath);
            BitmapHelper.copy_xmp(path, sharePath);
            return sharePath;
        }
        return null;
    }

    /**
     * While the mode is open the activity's action button is hidden; onDestroyActionMode shows it
     * again.
     */
    public class ActionModeCallBack implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.panorama_gallery_menu, menu);
            ((BimostitchActivity) PanoramaGallery.this.getActivity()).hide_action_button();
            return true;
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        /**
         * Share and edit act on the first selected path only and finish the mode right after
         * starting the task. The task already holds its path, so clearing the selection does not
         * affect it.
         */
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId != R.id.action_share) {
                switch (itemId) {
                    // Discard leaves the mode open; onDialogButtonClicked closes it after either
                    // button.
                    case R.id.Discard:
                        PanoramaGallery.this.showDiscardDialog();
                        return true;
                    case R.id.Edit:
                        if (PanoramaGallery.this.mAdapter.getSelectedItemCount() > 0) {
                            new ImageCacher(PanoramaGallery.this.mAdapter.getSelectedImagePaths()[0], R.id.Edit).execute();
                        }
                        if (PanoramaGallery.this.mActionMode != null) {
                            PanoramaGallery.this.mActionMode.finish();
                        }
                        return true;
                    default:
                        return false;
                }
            } else {
                if (PanoramaGallery.this.mAdapter.getSelectedItemCount() > 0) {
                    new ImageCacher(PanoramaGallery.this.mAdapter.getSelectedImagePaths()[0], R.id.action_share).execute();
                }
                if (PanoramaGallery.this.mActionMode != null) {
                    PanoramaGallery.this.mActionMode.finish();
                }
                return true;
            }
        }

        /**
         * Resets the mode reference so the next long press can start a new mode.
         */
        public void onDestroyActionMode(ActionMode actionMode) {
            PanoramaGallery.this.mActionMode = null;
            PanoramaGallery.this.mAdapter.clearSelections();
            ((BimostitchActivity) PanoramaGallery.this.getActivity()).show_action_button();
        }
    }

    public class CursorAdapterPanos extends CursorAdapter {
        public CursorAdapterPanos(SparseBooleanArray selectedItems) {
            super(selectedItems);
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pano_gallery_item, parent, false);
            // Row clicks go to the fragment, which resolves the position itself with
            // getChildLayoutPosition.
            view.setOnClickListener(PanoramaGallery.this);
            view.setOnLongClickListener(PanoramaGallery.this);
            return new ViewHolder(view);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            String path = (String) getItem(position);
            if (path != null) {
                // The checkbox is visible only on selected rows, and INVISIBLE keeps the row
                // layout stable when it hides.
                if (selected(position)) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.pano_thumb_view.setSelected(true);
                    holder.checkBox.setChecked(true);
                } else {
                    holder.pano_thumb_view.setSelected(false);
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                // Numbers count down from the item count: with 5 items, position 0 shows "PANO #5"
                // and position 4 shows "PANO #1".
                holder.pano_tile.setText("PANO #" + (getItemCount() - position));
                Context context = PanoramaGallery.this.getContext();
                holder.pano_date.setText(BitmapHelper.getLastDateModified(path, context));
                Glide.with(context).load(path).apply(requestOptions).into(holder.pano_thumb_view);
            }
        }

        /**
         * Looks up the row's four child views once, so binding does not search the view tree
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            TextView pano_date;
            ImageView pano_thumb_view;
            TextView pano_tile;

            public ViewHolder(View view) {
                super(view);
                this.pano_thumb_view = view.findViewById(R.id.pano_thumb_view);
                this.pano_tile = view.findViewById(R.id.pano_title);
                this.pano_date = view.findViewById(R.id.pano_date);
                this.checkBox = view.findViewById(R.id.panocheckBox);
            }
        }
    }
}
