/*
 * Shows the device's image albums in a list and tells the host activity which album to open. Once
 * the activity is created, and only if read permission is granted, a CursorLoader queries
 * MediaStore for every external image's id, bucket id, bucket name and data column, sorted by date
 * added. The finished cursor goes to CursorAdapter.setCursorAlbums, and the first row is then
 * selected. Selecting a row builds an ImageDisplay intent carrying that row's bucket id, marks
 * only that row in the shared selectedItems array, and hands the intent to the host's
 * OnShowPhotosListener.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

public class AlbumDisplayFrag extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener{

    public static final String TAG = AlbumDisplayFrag.class.getName();
    private CursorAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Shared with the adapter, which reads it through selected(position) to decide which row shows
     * its arrow.
     */
    private SparseBooleanArray selectedItems;
    /**
     * This is the host activity, set in onAttach and cleared in onDetach; updateImageSelector
     * calls it directly, so a selection must happen while the fragment is attached.
     */
    private OnShowPhotosListener showPhotosListener;

    public interface OnShowPhotosListener {
        /**
         * adjustPager is true when the selection follows a finished load and false when it follows
         * a row click.
         */
        void showPhotos(Intent intent, boolean adjustPager);
    }

    public AlbumDisplayFrag(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.main_fragment_layout,
                container, false /* attachToRoot */);
        TextView tile = v.findViewById(R.id.tab_tile);
        tile.setText(R.string.albums);

        mRecyclerView = v.findViewById(R.id.pano_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // This array must exist before onActivityCreated, because the adapter built there is given
        // it.
        selectedItems = new SparseBooleanArray();
        return v;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here at attach time, not later on
            // the first selection.
            showPhotosListener = (OnShowPhotosListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnShowPhotosListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        showPhotosListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView so it can take the selectedItems array that
        // onCreateView created.
        mAdapter = new CursorAdapterAlbum(selectedItems);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        // Without read permission no loader starts, the adapter stays empty, and
        // updateImageSelector does nothing.
        if(BimostitchActivity.checkReadPermission(getActivity())) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args){
        String[] projection = { MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        String orderBy = MediaStore.Images.ImageColumns.DATE_ADDED;

        // A null selection and null arguments query all external images, in ascending DATE_ADDED
        // order.
        return new CursorLoader(
                getActivity(),   // Context
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data){
        CursorAdapter.setCursorAlbums(data, mAdapter);
        // After each load or reload, row 0 becomes the selected album.
        updateImageSelector(0, true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader){
        // The loader's cursor is about to be closed, so the adapter is handed null instead.
        CursorAdapter.setCursorAlbums(null, mAdapter);
    }

    @Override
    public void onClick(View v){
        // Every row view has this fragment as its click listener, so the clicked view is mapped
        // back to its adapter position here.
        int pos =  mRecyclerView.getChildLayoutPosition(v);
        updateImageSelector(pos, false);
    }

    /**
     * Does nothing while the adapter is empty. Clearing first leaves exactly one row marked, and
     * adjustPager is forwarded to the listener.
     */
    public void updateImageSelector(int position, boolean adjustPager){
        if (mAdapter.getItemCount()>0){
            Intent intent = new Intent(getActivity(), ImageDisplay.class);
            // Position indexes the adapter's bucket_id list, so the intent carries that album's
            // bucket id.
            intent.putExtra(Constants.SELECTED_ALBUM, mAdapter.bucket_id.get(position));
            mAdapter.clearSelections();
            mAdapter.toggleSelection(position);
            showPhotosListener.showPhotos(intent, adjustPager);
        }
    }

    public class CursorAdapterAlbum extends CursorAdapter {

        public CursorAdapterAlbum(SparseBooleanArray selectedItems){
            super(selectedItems);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView album_tile;
            public TextView photo_count;
            public ImageView album_cover;
            public ImageView arrow;

            public ViewHolder(View v){
                super(v);
                album_cover = v.findViewById(R.id.album_cover);
                album_tile = v.findViewById(R.id.album_title);
                photo_count = v.findViewById(R.id.photo_count);
                arrow= v.findViewById(R.id.arrow_pointer);
            }
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_picker_item,
                    parent, false);
            // Each row shares one listener; onClick finds the row from the view.
            v.setOnClickListener(AlbumDisplayFrag.this);
            return new ViewHolder(v);
        }

        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position){
            ViewHolder item = (ViewHolder) holder;
            String album = photo_albums.get(position);

            // Rows whose album name is null are shown blank.
            if (album != null){
                // Only the selected row shows its arrow; the other branch hides it, because a
                // recycled holder may still show it.
                if (selected(position))
                    item.arrow.setVisibility(View.VISIBLE);
                else item.arrow.setVisibility(View.INVISIBLE);
                item.album_tile.setText(album);
                // The photo count is looked up by the row's bucket id, not by its position.
                item.photo_count.setText(String.valueOf(photo_count.get(bucket_id.get(position))));
                Glide.with(AlbumDisplayFrag.this.getContext()).load(paths.get(position)).apply(requestOptions).into(item.album_cover);
            }
            else {
                // A recycled holder would otherwise keep the previous album's row.
                item.arrow.setVisibility(View.INVISIBLE);
                item.album_tile.setText(null);
                item.photo_count.setText(null);
                Glide.with(AlbumDisplayFrag.this.getContext()).clear(item.album_cover);
            }
        }
    }
}
