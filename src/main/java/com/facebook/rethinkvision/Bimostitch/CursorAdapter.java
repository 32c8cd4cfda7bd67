/*
 * Backs a RecyclerView of gallery images with paths read from a MediaStore cursor, in one of two
 * modes: one row per image (setCursor) or one row per album (setCursorAlbums). Both loaders empty
 * every list, fill the paths and set item_count, then notify the view. Selection lives in a
 * SparseBooleanArray passed in by the caller and shared with it, so clear() and clearSelections()
 * also empty the caller's selection. Selected positions are turned back into file paths through
 * getItem.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * photo_albums, cover_id, paths and bucket_id are parallel lists in album mode: index i holds
	 * the same album in each.
	 */
	public ArrayList<String> photo_albums;
	public ArrayList<String> cover_id;
	/**
	 * Maps a bucket id to the number of images seen for it. It is also used to spot the first row
	 * of each bucket.
	 */
	public HashMap<String, Integer> photo_count;
	public ArrayList<String> paths;
	public ArrayList<String> bucket_id;
	RequestOptions requestOptions;
	private SparseBooleanArray selectedItems;
	private int item_count = 0;

	public CursorAdapter(SparseBooleanArray items) {
		selectedItems = items;
		photo_albums = new ArrayList<String>();
		cover_id = new ArrayList<String>();
		photo_count = new HashMap<String, Integer>();
		paths = new ArrayList<String>();
		bucket_id = new ArrayList<String>();
		requestOptions = new RequestOptions();
		requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
		requestOptions.skipMemoryCache(false);
	}

	/**
	 * item_count is left unchanged here, so each loader sets it itself.
	 */
	public void clear() {
		photo_albums.clear();
		cover_id.clear();
		photo_count.clear();
		paths.clear();
		bucket_id.clear();
		selectedItems.clear();
	}

	public boolean selected(int position) {
		return selectedItems.get(position, false);
	}

	public void toggleSelection(int pos) {
		if (selectedItems.get(pos, false)) {
			selectedItems.delete(pos);
		}
		else {
			selectedItems.put(pos, true);
		}
		notifyItemChanged(pos);
	}

	public void selectAll() {
		int count = getItemCount();
		// Marks positions 0 to count-1. With five rows, keys 4 down to 0 are set.
		for (int i = count - 1; i >= 0; i--)
			selectedItems.put(i, true);
		notifyDataSetChanged();
	}

	/*
	 * Retrieve the position of a selected image.
	 * if no item is selected, then return -1;
	 */
	public int selectedPosition() {
		// SparseBooleanArray keeps its keys in ascending order, so this is the lowest selected
		// position.
		return (selectedItems.size() > 0) ? selectedItems.keyAt(0) : -1;
	}

	public void clearSelections() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public int getSelectedItemCount() {
		return selectedItems.size();
	}

	public String[] getSelectedImagePaths() {
		// Returns null rather than an empty array when nothing is selected. Otherwise the paths
		// come in ascending position order.
		String[] s = null;
		int size = selectedItems.size();
		int j = 0;

		if (size > 0) {
			s = new String[size];

			// Get the image paths from the stored selected images array
			for (int i = 0; i < size; i++) {
				j = selectedItems.keyAt(i);
				s[i] = (String) getItem(j);
			}
		}
		return s;
	}

	@Override
	public int getItemCount() {
		return item_count;
	}

	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the rows shift.
		return position;
	}

	public static void setCursor(Cursor cur, CursorAdapter adp) {
		// The count is read before clear(), so a null cursor yields zero rows and the loop below
		// never touches it.
		adp.item_count = (cur == null) ? 0 : cur.getCount();
		adp.clear();

		if (adp.item_count > 0) {
			for (int ndx = 0; ndx < adp.item_count; ndx++) {
				// Reads the cursor backwards. With three rows, positions 2, 1 and 0 become rows 0,
				// 1 and 2.
				cur.moveToPosition(adp.item_count - ndx - 1);
				adp.paths.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
			}
		}
		adp.notifyDataSetChanged();
	}

	public static void setCursorAlbums(Cursor cur, CursorAdapter adp) {
		int count = (cur != null) ? cur.getCount() : 0;
		adp.clear();

		// Iterate through the returned cursor
		for (int ndx = 0; ndx < count; ndx++) {
			cur.moveToPosition(ndx);
			int bucket = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			String bucketId = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
			// The first row of each bucket supplies the album's name, cover id and path; later
			// rows only bump the count. For buckets A, A, B this gives two albums with counts A=2
			// and B=1.
			if (!adp.photo_count.containsKey(bucketId)) {
				// Fill the parallel arrays
				adp.photo_albums.add(cur.getString(bucket));
				adp.cover_id.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID)));
				adp.paths.add(cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA)));
				adp.photo_count.put(bucketId, 1);
				adp.bucket_id.add(bucketId);
			} else
				adp.photo_count.put(bucketId, (adp.photo_count.get(bucketId) + 1));
		}
		// The row count is the number of distinct buckets, not the number of cursor rows.
		adp.item_count = adp.paths.size();
		adp.notifyDataSetChanged();
	}
}
