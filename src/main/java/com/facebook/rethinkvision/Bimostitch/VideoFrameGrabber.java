/*
 * Samples a video at a fixed frame rate and hands the frames back one at a time as mutable
 * ARGB_8888 bitmaps scaled to a requested size. The constructor works out the step between samples
 * and the usable duration, both in microseconds, and capped at three minutes. A cursor index
 * advances on each grabNextFrame call. grabCurrentFrame re-reads the last frame returned without
 * moving the cursor, and reset rewinds to the start. Call release when finished to free the
 * retriever.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

public class VideoFrameGrabber {
	private MediaMetadataRetriever mediaMetadataRetriever;
	private long duration;
	private long time_interval;
	private int fps;
	private int index;
	private long maximum_duration;
	private int orientation;
	
	public VideoFrameGrabber(Context context, Uri media_uri, int fps) {
		this.fps = fps;
		mediaMetadataRetriever = new MediaMetadataRetriever();
		orientation = ExifInterface.ORIENTATION_UNDEFINED;
		// Three minutes in microseconds, which is 180,000,000.
		maximum_duration = 3 * 60 * 1000000L;
		// Microseconds between samples. At 10 fps this is 100,000, so a 2-second clip (2,000,000
		// µs) gives indices 0 to 19, which is 20 frames.
		time_interval = (long) (1000000 / ((double) this.fps));
		try {
			mediaMetadataRetriever.setDataSource(context, media_uri);
			duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			// The retriever reports duration in milliseconds, and multiplying by 1000 converts it
			// to the microseconds that getFrameAtTime expects.
			duration = Math.min(duration * 1000, maximum_duration);
		} catch (IllegalArgumentException e) {
			// A source the retriever rejects gets a zero duration, so both grab methods return
			// null straight away.
			duration = 0;
		}
		reset();
	}
	
	public Bitmap grabNextFrame(int width, int height) {
		long t0 = time_interval * index;
		if (t0 < duration) {
			// The cursor moves forward before the frame is fetched, so a frame that cannot be
			// decoded is skipped rather than retried.
			index++;
			// OPTION_CLOSEST_SYNC returns the sync frame nearest to t0, which may not be the exact
			// sample time.
			Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(t0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (bitmap != null) {
				Bitmap scaled = BitmapHelper.scale_bitmap(bitmap, width, height, orientation);
				// Each intermediate bitmap is recycled only if it is a different object from the
				// next step's result, because recycling the same object would destroy the returned
				// frame.
				if (bitmap != scaled) {
					bitmap.recycle();
				}
				Bitmap frame = scaled.copy(Bitmap.Config.ARGB_8888, true);
				if (frame != scaled) {
					scaled.recycle();
				}
				return frame;
			}
		}
		return null;
	}
	
	public Bitmap grabCurrentFrame(int width, int height) {
		// Returns null until grabNextFrame has advanced the cursor at least once.
		if (index <= 0)
			return null;
		long t0 = time_interval * (index - 1);
		if (t0 < duration) {
			Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(t0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (bitmap != null) {
				Bitmap scaled = BitmapHelper.scale_bitmap(bitmap, width, height, orientation);
				if (bitmap != scaled) {
					bitmap.recycle();
				}
				Bitmap frame = scaled.copy(Bitmap.Config.ARGB_8888, true);
				if (frame != scaled) {
					scaled.recycle();
				}
				return frame;
			}
		}
		return null;
	}
	
	public void release() {
		try {
			mediaMetadataRetriever.release();
		} catch (Throwable t) {
			// Rethrows whatever release throws without wrapping it, even if it is a checked
			// exception.
			throw sneakyThrow(t);
		}
	}
	
	public void reset() {
		index = 0;
	}
	
	public long getDuration() {
		return duration;
	}
	
	public long getTime_interval() {
		return time_interval;
	}
	
	public int getIndex() {
		return index;
	}

	// rethrows any throwable (including checked ones) without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
