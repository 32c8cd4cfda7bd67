/*
 * Shows the images of one media album in a three-column grid and lets the user pick several of
 * them to hand to the host activity. A CursorLoader queries MediaStore for file paths, and
 * CursorAdapterImages draws each row with Glide. Each tap is sent to onClick, which starts a
 * contextual action mode on the first tap and toggles that item in selectedItems, a map the
 * adapter shares. While a selection is active, mActionMode is non-null, and ending it clears the
 * selection. onCreateView must run before onActivityCreated, because it creates the views and the
 * selection map that the adapter receives.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

public class ImageSelectorFrag extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogClickListener, View.OnClickListener {
    public static final String TAG = ImageSelectorFrag.class.getName();
    /**
     * Bucket id that filters the query; it is also read when setAlbum restarts the loader.
     */
    private String album;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CursorAdapter mAdapter;


    public class CursorAdapterImages extends CursorAdapter {

        public CursorAdapterImages(SparseBooleanArray item) {
            super(item);
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.grid_item, parent, false);
            // Taps go to the fragment rather than the holder, so onClick works out the position
            // from the recycler view.
            itemView.setOnClickListener(ImageSelectorFrag.this);
            return new ViewHolder(itemView);

        }


        /**
         * Replace the contents of a view (invoked by the layout manager)
         */

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ViewHolder vh = (ViewHolder) holder;


            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            boolean selected = selected(position);
            // The checkbox is shown and ticked only for selected items, and the thumbnail's
            // selected state follows the same flag.
            vh.image_thumb_view.setSelected(selected);

            if (selected) {
                vh.checkBox.setVisibility(View.VISIBLE);
            } else {
                vh.checkBox.setVisibility(View.INVISIBLE);
            }

            vh.checkBox.setChecked(selected);

            // mAdapter is this same adapter instance, so getItem returns the path string read from
            // the cursor's DATA column.
            Glide.with(getContext()).load((String) mAdapter.getItem(position)).apply(requestOptions).into(vh.image_thumb_view);

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image_thumb_view;
            public CheckBox checkBox;

            public ViewHolder(View v) {
                super(v);
                image_thumb_view = v.findViewById(R.id.thumbView);
                checkBox = v.findViewById(R.id.imgcheckBox);
            }
        }
    }


    public interface OnImagesSelectedListener {
        void onImagesSelected(String[] photos);
    }

    private ActionMode.Callback actionModeCallBack = new ActionModeCallBack();
    private SparseBooleanArray selectedItems;
    private OnImagesSelectedListener mCallback;
    /**
     * Non-null only while the contextual bar is showing; it serves as the flag for selection mode.
     */
    private ActionMode mActionMode = null;


    @Override
    public void onClick(View view) {

        int pos = mRecyclerView.getChildLayoutPosition(view);
        // if mActionMode is not null, then in selection mode
        // check first if action mode is null
        if (mActionMode == null) {
            // Any onPrepareActionMode call made during this start still sees mActionMode as null,
            // so updateContextualActionBar returns early instead of finishing a mode with nothing
            // selected yet.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallBack);
        }

        mAdapter.toggleSelection(pos);
        // Called after the toggle so the title shows the new count, or so the mode ends when the
        // last item is deselected.
        updateContextualActionBar();

    }


    public class ActionModeCallBack implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.image_selector_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            updateContextualActionBar();

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.Merge:
                    startStitching();
                    return true;

                case R.id.Select_all:
                    mAdapter.selectAll();
                    updateContextualActionBar();
                    return true;

                case R.id.Deselect_all:
                    // Finishing the mode runs onDestroyActionMode, which clears every selection,
                    // so deselect-all needs no separate call.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mAdapter.clearSelections();
        }


    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Fails fast when the host cannot receive the chosen paths.
            mCallback = (OnImagesSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnImagesSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // selectedItems was created in onCreateView, which runs before this callback, so the
        // adapter receives a non-null map.
        mAdapter = new CursorAdapterImages(selectedItems);
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Without read permission, no loader is created, and setAlbum later skips its restart as
        // well.
        if (BimostitchActivity.checkReadPermission(getActivity())) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_fragment_layout, container, false);
        Bundle args = getArguments();
        if (args != null) {
            album = args.getString(Constants.SELECTED_ALBUM);

        } else {
            album = null;
        }

        TextView frag_tile = v.findViewById(R.id.tab_tile);
        frag_tile.setText(R.string.photos);
		mRecyclerView = v.findViewById(R.id.pano_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        selectedItems = new SparseBooleanArray();
        return v;
    }


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // Fetches only the DATA path column for rows whose bucket id matches album, ordered by the
        // date-added column; album + "" turns a null album into the text "null".
        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.Media.BUCKET_ID + " like ? ",
                new String[]{album + ""},
                MediaStore.Video.Media.DATE_ADDED
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        CursorAdapter.setCursor(data, mAdapter);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The cursor is dropped, and any open selection mode is ended because its positions no
        // longer point at valid rows.
        CursorAdapter.setCursor(null, mAdapter);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void onDialogButtonClicked(DialogFragment dialog, int requestCode, int which) {

    }


    /**
     * This method updates the mActionMode, as per
     * the number of images present
     */

    public void updateContextualActionBar() {
        if (mActionMode == null) {
            return;
        }

        int totalCount = 0;
        int selectedCount = 0;
        if (mAdapter != null) {
            totalCount = mAdapter.getItemCount();
            selectedCount = mAdapter.getSelectedItemCount();
        }
        // With no rows, the method returns and leaves the title and the mode as they are.
        if (totalCount <= 0) {
            return;
        }
        if (selectedCount > 0) {
            // For example, three selected items give the title "3 " followed by the selected
            // string.
            mActionMode.setTitle(selectedCount + " " + getActivity().getResources().getString(R.string.selected));
        } else {
            // Zero selected ends the mode, which clears mActionMode through onDestroyActionMode.
            mActionMode.finish();
        }

    }

    public void startStitching() {

        // The paths must be read before stopActionMode, because ending the mode clears the
        // selection.
        String[] photoUrlArray = mAdapter.getSelectedImagePaths();
        if (photoUrlArray != null) {
            stopActionMode();
            // Stitching needs at least two images; a single path leads to a message dialog instead
            // of the callback.
            if (photoUrlArray.length > 1)
                mCallback.onImagesSelected(photoUrlArray);
            else
                showMessage(getActivity().getResources().getString(R.string.select_more));
        }


    }

    public void showMessage(String message) {
        DialogFragment alter = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(MessageDialog.MESSAGE, message);
        args.putString(MessageDialog.MESSAGE_TITLE, getActivity().getResources().getString(R.string.stitcher));
        alter.setArguments(args);
        // The request code lets a dialog report back to this fragment as its target.
        alter.setTargetFragment(this, Constants.MESSAGE_DIALOG_REQUEST_CODE);
        alter.show(getFragmentManager(), MessageDialog.TAG);
    }


    public boolean stopActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            return true;
        }
        return false;
    }

    public void setAlbum(String name) {
        album = name;

        // An album change ends any selection, since the selected positions belong to the old list.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        if (BimostitchActivity.checkReadPermission(getActivity())) {
            // Restarts only a loader that already exists; before onActivityCreated, the new album
            // is simply used by initLoader.
            if (getLoaderManager().getLoader(0) != null) {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }


}
