/*
 * Serves as the app's main screen. It hosts the panorama gallery fragment, asks for storage
 * permissions, and gathers images or a video from pickers, the camera or a share intent. It hands
 * them to stitch, which either opens a preview screen or queues background work in
 * BimostitchJobService. Content URIs are turned into file paths on a background AsyncTask, and a
 * temporary JPEG copy in app-private storage is made when no path can be found. Progress and
 * completion come back as local broadcasts, and their UI updates go through runWhenReady, which
 * queues them in a list held by a RetainFragment while the activity is paused and drains it in
 * onResumeFragments. On completion the receiver clears temporary files, may delete the source
 * images, scans the results into the media store, and posts a notification when the activity is
 * not resumed.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BimostitchActivity extends AppCompatActivity implements OnDialogClickListener, PanoramaGallery.PanoGalleryStateListener {
	
	/**
	 * Bundle key under which image_count_before is saved in onSaveInstanceState and read back in
	 * onCreate after recreation.
	 */
	public static final String IMAGE_COUNT = "image_count";
	/**
	 * Number of rows in the media store image query, taken just before the camera app is launched.
	 * exitingCamera treats every row at or past this index as newly captured: 120 before and 124
	 * after gives rows 120 to 123.
	 */
	private int image_count_before = 0;
	/**
	 * Extra key that tells PreviewActivity the selected images came from the camera; it is only
	 * ever put as true.
	 */
	public static final String STITCHING_FROM_CAMERA = "camera_capture";
	/**
	 * Fixed id, so each new completion notification replaces the previous one instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private TextView empty_label;
	private CoordinatorLayout root_view;
	private ProgressBar main_progressbar;
	private FloatingActionButton floatingActionButton;
	/**
	 * True from onResumeFragments until onPause. While it is false, runWhenReady queues UI work
	 * instead of running it, and the receiver uses it to choose between a notification and a
	 * Snackbar.
	 */
	protected boolean mReady = false;
    /**
     * Taken from the RetainFragment in onCreate. If none is returned it stays null, and callbacks
     * arriving while the activity is not ready are dropped.
     */
    public List<Runnable> mPendingCallbacks = null;

	//Receives progress and completion reports from background stitching
	private BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		// Handles two kinds of broadcast on BACKGROUND_STITCH. When STITCH_DONE_FLAG is set it is
		// a completion report; otherwise the extras carry a progress array, which is forwarded to
		// onProgressUpdate.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getBooleanExtra(BimostitchJobService.STITCH_DONE_FLAG, false)){
				// Hiding the bar goes through runWhenReady, so it happens at once if the activity
				// is resumed, or on the next onResumeFragments if it is paused.
				runWhenReady(new Runnable(){
					Intent intent;
					Runnable setIntent(Intent intent){
						this.intent = intent;
						return this;
					}
					@Override
					public void run(){
						main_progressbar.setVisibility(View.GONE);
					}
				}.setIntent(intent));
				// paths stays null when there are no extras or no result array. Null is then read
				// as "no panorama produced".
				String[] paths = null;
				Bundle extras = intent.getExtras();
				if(extras != null){
					paths = extras.getStringArray(Constants.BIMOSTITCH_PANORAMA_PATHS);
				}
				// A missing DELETE_TEMP_FILES extra counts as true. Source images are only
				// auto-deleted inside this branch, so a job that keeps its temp files also keeps
				// the images it was given.
				if(intent.getBooleanExtra(BimostitchJobService.DELETE_TEMP_FILES, true)){
					clearDir(BimostitchActivity.this, Constants.TEMP_DIR);
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BimostitchActivity.this);
					// The auto-delete preference defaults to false. The images deleted are those
					// listed under SELECTED_IMAGES in the same broadcast, which deleteImages skips
					// when that array is null.
					if(sharedPref.getBoolean(Constants.KEY_AUTO_DELETE_PREFERENCE, false)){
						deleteImages(extras.getStringArray(Constants.SELECTED_IMAGES));
					}
				}
				if(paths != null){
					addToGallery(BimostitchActivity.this, paths);
				}
				// While not ready, the user learns of the result only through a notification,
				// shown when the notification preference is on (default true). The notification
				// carries the panorama count, or 0 when there are no paths. While ready, a
				// Snackbar appears only for a null result.
				if(!mReady){
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BimostitchActivity.this);
					if(sharedPref.getBoolean(Constants.KEY_NOTIFICATION_PREFERENCE, true)){
						if(paths != null){
							createNotification(paths.length);
						}
						else{
							createNotification(0);
						}
					}
				}
				else if(paths == null){
					Snackbar.make(root_view, getString(R.string.no_match), Snackbar.LENGTH_LONG).show();
				}
			}
			else{
				// Progress reports carry a string array whose first element updateProgress parses
				// as the progress bar value.
				Bundle extras = intent.getExtras();
				if(extras != null){
					String[] progress = extras.getStringArray(Constants.BIMOSTITCH_PROGRESS_MESSAGE);
					if(progress != null){
						onProgressUpdate(progress);
					}
				}
			}
		}
	};
    
     /**
      * The orientation is fixed from the portrait_only resource. Preference defaults are applied
      * before any preference read in this class, and setDefaultValues does not overwrite values
      * the user has already set.
      */
     protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        if(getResources().getBoolean(R.bool.portrait_only)) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} 
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
       
		setContentView(R.layout.activity_main);
		setSupportActionBar(findViewById(R.id.toolbar));
		root_view = findViewById(R.id.coordinator_layout);
		main_progressbar = findViewById(R.id.main_progressbar);
		Intent intent = getIntent();
		// Only on the first creation is the gallery fragment added, with the launching intent's
		// extras as its arguments, and permissions requested. After recreation the fragment
		// manager restores the fragment, so it is only refreshed, and the saved pre-camera image
		// count is restored.
		if(savedInstanceState == null){
			PanoramaGallery myFragment = new PanoramaGallery();
			if(intent != null) {
				myFragment.setArguments(intent.getExtras());
			}
			getSupportFragmentManager().beginTransaction().add(R.id.main_container, myFragment).commit();
			request_permissions();
		}
		else{
			Fragment gallery_fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_container);
    		if(gallery_fragment instanceof PanoramaGallery){
				((PanoramaGallery) gallery_fragment).refreshGallery();
			}
			image_count_before = savedInstanceState.getInt(IMAGE_COUNT);
		}
		// These views are looked up after the fragment transaction; empty_label is needed by
		// onGalleryEmpty and onGalleryNotEmpty.
		empty_label = findViewById(R.id.empty_label);
		floatingActionButton = findViewById(R.id.floatingActionButton);
		floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoPickers();
            }
        });
		floatingActionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
				Snackbar.make(root_view, getString(R.string.access_gallery), Snackbar.LENGTH_LONG).show();
                return true;
            }
        });
		// The receiver is registered here and removed only in onDestroy, so broadcasts still
		// arrive while the activity is paused. That is why onReceive checks mReady.
		LocalBroadcastManager.getInstance(this).registerReceiver(mProgressReceiver, new IntentFilter(BimostitchJobService.BACKGROUND_STITCH));
        RetainFragment mRetainFragment = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());
        if(mRetainFragment != null) {
            mPendingCallbacks = mRetainFragment.mPendingMainCallbacks;
        }
        // Images shared to the app in a multiple-send intent with an image MIME type are resolved
        // to paths off the UI thread and then stitched.
        if(intent != null){
            String action = intent.getAction();
			//Handle multiple images sent to the app
			String type = intent.getType();
			if (type != null && Intent.ACTION_SEND_MULTIPLE.equals(action) && type.startsWith("image/")) {
				handleSendMultipleImages(intent);
			}
        }
    }
	 
	/**
	 * Read access is asked for first. Write access is asked for here only when read is already
	 * granted; otherwise onRequestPermissionsResult asks for it after read is granted. If the user
	 * has refused before, an explanation dialog comes first. Below API 23 nothing is asked.
	 */
	public void request_permissions(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
					readPermissionExplanation();
				}
				else{
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},Constants.PERMISSIONS_REQUEST_READ_STORAGE);
				}
			}
			else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED){
				if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						writePermissionExplanation();
				}
				else{
						ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.PERMISSIONS_REQUEST_WRITE_STORAGE);
				}
			}
		}
	}
		 
	/**
	 * Keeps the pre-camera count so exitingCamera can still find the new photos if the activity is
	 * recreated while the camera app is open.
	 */
	@Override
	 public void onSaveInstanceState(Bundle state) {
	        state.putInt(IMAGE_COUNT, image_count_before);
			super.onSaveInstanceState(state);
	 }
    
   /**
    * A null array is ignored; each path is removed from the media store through deleteImage.
    */
   private void deleteImages(String[] paths){
		int i;
		if(paths != null){
			for(i = 0; i < paths.length; i++){
					deleteImage(paths[i]);		
			}	
		}
	}
	 
	 @Override
	public void onPause() {
		super.onPause();
		// From here on, runWhenReady queues work instead of running it, and completions raise a
		// notification instead of a Snackbar.
		mReady = false;
	}
	 
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mProgressReceiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled menu id returns true; any other id goes to the superclass.
		int id = item.getItemId();
		switch(id){
			case R.id.About:	
				about_dialog();
				return true;
			case R.id.Credits:	
				credits_dialog();
				return true;
			case R.id.Help:
				startHelpActivity();
				return true;
			case R.id.Settings:
				startSettingsActivity();
				return true;
			case R.id.Camera:
				show_capture_modes();
				return true;
			case R.id.Share_app:
				tellAFriend();
				return true;
			case R.id.feedback:
				send_feedback();
				return true;
			case R.id.more:
				goToDeveloperPage(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	//Handle multiple images sent to the app
	private void handleSendMultipleImages(Intent intent) {
		// The URIs come from EXTRA_STREAM and are resolved by PathLoader, which calls stitch when
		// it finishes.
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		new PathLoader(imageUris).execute();
	}

	private void startHelpActivity(){
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}
	
	private void startSettingsActivity(){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Does nothing unless both storage permissions are granted. It records the current image count
	 * first, so exitingCamera can find photos taken during this visit. It opens the still-image
	 * camera app rather than a single-capture intent, so no image data comes back in the result.
	 */
	public void startPhotoCameraActivity(){
			if(checkReadPermission(this)&&checkWritePermission(this)){
				Snackbar.make(root_view, getResources().getString(R.string.camera_notification), Snackbar.LENGTH_LONG).show();
				Cursor cursor = loadCursor();
				image_count_before = cursor.getCount();
				cursor.close();
				Intent takePictureIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
        				startActivityForResult(takePictureIntent, Constants.CAPTURE_IMAGES_FROM_CAMERA);
    			}
				else{
					Snackbar.make(root_view, getResources().getString(R.string.no_camera_app), Snackbar.LENGTH_LONG).show();
				}
			}
	}
	
	/**
	 * Records the image count like startPhotoCameraActivity. The recorded video arrives as a URI
	 * in the result, and CAPTURE_VIDEO routes it to startStitchingVideo with fromCamera true.
	 */
	public void startVideoCameraActivity(){
		if(checkReadPermission(this)&&checkWritePermission(this)){
			Snackbar.make(root_view, getResources().getString(R.string.camera_notification), Snackbar.LENGTH_LONG).show();
			Cursor cursor = loadCursor();
			image_count_before = cursor.getCount();
			cursor.close();
			Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
        			startActivityForResult(takeVideoIntent, Constants.CAPTURE_VIDEO);
    		}
			else{
				Snackbar.make(root_view, getResources().getString(R.string.no_camera_app), Snackbar.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens the document picker with multiple selection. If no activity handles it, pickImages is
	 * used instead. Both use REQUEST_PICK_IMAGES_SAF, so either result ends in startStitchingSAF.
	 */
	public void startImageSelection(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		try{
			startActivityForResult(intent, Constants.REQUEST_PICK_IMAGES_SAF);
		}
		catch(ActivityNotFoundException anfe){
			pickImages();
		}
	}
	
	/**
	 * Falls back to ACTION_PICK through a chooser, allowing multiple selection; the result is read
	 * from ClipData the same way.
	 */
	public void pickImages(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_with)), Constants.REQUEST_PICK_IMAGES_SAF);
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Glide's memory cache is cleared first to free memory before stitching. Nothing happens
	 * without both storage permissions. With the preview preference on (default false), the paths
	 * go to PreviewActivity; otherwise the work is queued in BimostitchJobService with a Snackbar
	 * notice.
	 */
	public void stitch(String[] paths, BimostitchSettings settings) {
		Glide.get(this).clearMemory();
		if(checkReadPermission(this)&&checkWritePermission(this)){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				if(sharedPref.getBoolean(Constants.KEY_PREVIEW_PREFERENCE, false)){
					Intent intent = new Intent(this, PreviewActivity.class);
					Bundle extras = new Bundle();
					if(settings.stitchingFromCamera) {
							extras.putBoolean(STITCHING_FROM_CAMERA, true);
					}
					extras.putStringArray(Constants.SELECTED_IMAGES, paths);
					intent.putExtras(extras);
					startActivity(intent);
				}
				else{
							Snackbar.make(root_view, getString(R.string.stitching_in_progress), Snackbar.LENGTH_LONG).show();
							//Start background stitching
							BimostitchJobService.enqueueWork(this, settings, paths, true);
				}
		}
	}

	/**
	 * Video variant of stitch. The same permission and preview-preference checks apply, but the
	 * URI goes to PreviewActivity as intent data and to the job service in place of a path array.
	 */
	public void stitch(Uri uri, BimostitchSettings settings) {
		Glide.get(this).clearMemory();
		if(checkReadPermission(this)&&checkWritePermission(this)){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			if(sharedPref.getBoolean(Constants.KEY_PREVIEW_PREFERENCE, false)){
				Intent intent = new Intent(this, PreviewActivity.class);
				intent.setData(uri);
				Bundle extras = new Bundle();
				if(settings.stitchingFromCamera) {
					extras.putBoolean(STITCHING_FROM_CAMERA, true);
				}
				intent.putExtras(extras);
				startActivity(intent);
			}
			else{
				Snackbar.make(root_view, getString(R.string.stitching_in_progress), Snackbar.LENGTH_LONG).show();
				//Start background stitching
				BimostitchJobService.enqueueWork(this, settings, uri, true);
			}
		}
	}

	/**
	 * Camera captures use default settings with stitchingFromCamera set, so PreviewActivity
	 * receives the camera flag.
	 */
	public void stitchCameraPhotos(String[] paths){
		BimostitchSettings settings = new BimostitchSettings(this);
		settings.stitchingFromCamera = true;
		stitch(paths, settings);
	}
	
	/**
	 * Scans each path into the media store so results show up in other gallery apps; a null array
	 * is ignored.
	 */
	public static void addToGallery(Context appcontext, String[] paths){
			int i;
			if(paths == null)
				return;
			int len = paths.length;
			for(i = 0; i < len; i++){
				insertImage(appcontext, new File(paths[i]), null);
			}
	}
								
	/**
	 * Tries the store app's market: scheme first. If no app handles it, opens the store's web
	 * page, but only if something can resolve that intent; otherwise nothing happens.
	 */
	public static void goToMarket(Context appcontext) {
                Uri marketUri = Uri.parse("market://details?id=" + appcontext.getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                try{
                appcontext.startActivity(marketIntent);
                }
                catch(android.content.ActivityNotFoundException anfe){
                    String link = "http://play.google.com/store/apps/details?id=" + appcontext.getPackageName();
                    Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    if (implicit.resolveActivity(appcontext.getPackageManager()) != null) {
                        appcontext.startActivity(implicit);
                    }
                }
   }

    @Override
    public void onDialogButtonClicked(DialogFragment dialog, int requestCode, int which) {
        //Nothing to do here
    }

	/**
	 * Results are dispatched by request code. Picker and video results are used only on RESULT_OK,
	 * while the camera case runs whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
			// Hands results of requests made by fragments (the gallery's editor) on to them.
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
			switch(requestCode){
					case Constants.REQUEST_PICK_IMAGES:
						if(resultCode == RESULT_OK)
								startStitching(imageReturnedIntent);
						break;
					// The still-image camera returns no data, so new photos are found by comparing
					// media store row counts in exitingCamera.
					case Constants.CAPTURE_IMAGES_FROM_CAMERA:
							exitingCamera();
							break;
					case Constants.REQUEST_PICK_VIDEO:
						if(resultCode == RESULT_OK){
							startStitchingVideo(imageReturnedIntent, false);
						}
						break;
					case Constants.CAPTURE_VIDEO:
							if(resultCode == RESULT_OK){
								startStitchingVideo(imageReturnedIntent, true);
							}
							break;
					case Constants.REQUEST_PICK_IMAGES_SAF:
						if(resultCode == RESULT_OK)	
								startStitchingSAF(imageReturnedIntent);
						break;
			}
		}
	
	/**
	 * A result without a data URI is ignored; fromCamera separates a recorded video from a picked
	 * one.
	 */
	private void startStitchingVideo(Intent intent, boolean fromCamera){
		Uri uri = intent.getData();
		if(uri != null) {
			BimostitchSettings settings = new BimostitchSettings(this);
			settings.stitchingFromCamera = fromCamera;
			stitch(uri, settings);
		}
	}

	/**
	 * The in-app picker ImageDisplay returns its chosen file paths as a string array under
	 * SELECTED_IMAGES. A missing intent, extras or array starts nothing.
	 */
	private void startStitching(Intent intent) {
		if(intent == null)
				return;
		Bundle extras = intent.getExtras();
		if(extras != null) {
				String[] paths = extras.getStringArray(Constants.SELECTED_IMAGES);
				if(paths != null) {
					stitch(paths, new BimostitchSettings(this));
				}
		}
	}
	
	/**
	 * Reads every URI from the ClipData and resolves them on PathLoader's worker thread, since
	 * resolution may decode and copy whole images. An empty ClipData starts nothing.
	 */
	private void startStitchingSAF(Intent intent) {
		if (intent == null) {
			return;
		}
		ClipData clipData = intent.getClipData();
		if (clipData != null) {
			int numUris = clipData.getItemCount();
			if(numUris <= 0){
				return;
			}
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			int i;
			for(i = 0; i < numUris; i++){
				imageUris.add(clipData.getItemAt(i).getUri());
			}
			new PathLoader(imageUris).execute();
		}
	}
	
	//Handle multiple images selected with SAF
	private class PathLoader extends AsyncTask<Void, Void, String[]> {
		
		/**
		 * URIs from the share intent or the picker ClipData, in selection order; each index
		 * becomes the matching index in the path array.
		 */
		private ArrayList<Uri> uris;
		  
		  public PathLoader(ArrayList<Uri> uris) {
			  this.uris = uris;
		  }
		  
		   /**
		    * getPathsSAF runs off the UI thread; onPostExecute then calls stitch on the UI thread
		    * with default settings. A null result, from a null or empty list, starts nothing.
		    */
		   @Override
		   protected String[] doInBackground(Void... nothing) { 
				return  getPathsSAF(uris);
		  }
		   
		  @Override
		  protected void onPreExecute() {
			  Snackbar.make(root_view, getString(R.string.initializing), Snackbar.LENGTH_LONG).show();
		  }
		  
		  @Override
		    protected void onPostExecute(String[] paths) {
			   // must check paths is not null
			  if(paths!=null)
				  stitch(paths, new BimostitchSettings(BimostitchActivity.this));
		  }
		   
	 };
	
	/**
	 * Rows past image_count_before are photos added since the camera launched, newest last because
	 * loadCursor sorts by DATE_ADDED. Fewer than two new photos starts nothing; for example, 120
	 * before and 121 after gives one path and no stitch.
	 */
	private void exitingCamera(){
		Cursor cursor = loadCursor();
		String[] paths = getImagePaths(cursor, image_count_before);
		if(paths!=null&&paths.length>1)
		{
			stitchCameraPhotos(paths);
  		}
		cursor.close();
	}
	 	 
	/**
	 * Asks the media scanner to index one file; the listener, which may be null, is called when
	 * the scan finishes.
	 */
	public static void insertImage(Context context, File file, MediaScannerConnection.OnScanCompletedListener listener){
	//Code to update external album when it gets updated
		MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg", "image/png"}, listener);
	}
	
	/**
	 * Subfolder of the shared Pictures directory. It is created if missing, but the result of
	 * mkdirs is not checked.
	 */
	public static File getAlbumStorageDir(String albumName) {
            File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
            file.mkdirs();
            return file;
    }

	/**
	 * Subfolder of the app's external files directory, created the same way as getAlbumStorageDir.
	 */
	public static File getPrivateStorageDir(Context context, String albumName){
    	File file = new File(context.getExternalFilesDir(null), albumName);
    	file.mkdirs();
    	return file;
    }

	/**
	 * Deletes only the entries directly inside the folder. File.delete fails on a non-empty
	 * subfolder, so nested content stays.
	 */
	public static void clearDir(Context context, String albumName) {

		//private storage
        File dir = new File(context.getExternalFilesDir(null), albumName);
		if(dir.isDirectory()){
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				(new File(dir, children[i])).delete();
			}
		}
	}

	//clear dir except for the files listed in filter
	public static void clearDir(Context context, String albumName, String[] filter){

		//private storage
		File dir = new File(context.getExternalFilesDir(null), albumName);
		// A file is kept only when its full path equals a filter entry exactly. With a null filter
		// every entry is deleted, as in the other overload.
		if(dir.isDirectory()){
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++) {

				File child = children[i];
				boolean filtered = false;
				if(filter != null){
					for(int j = 0; j < filter.length; j++){
						if(child.getPath().equals(filter[j])){
							filtered = true;
							break;
						}
					}
				}
				if(!filtered) {
					child.delete();
				}
			}
		}
	}
	 	
	/**
	 * Called by the gallery fragment through PanoGalleryStateListener to show the empty-state
	 * label.
	 */
	@Override
	public void onGalleryEmpty(){
		empty_label.setVisibility(View.VISIBLE);
	}
	 
	@Override
	public void onGalleryNotEmpty(){
		empty_label.setVisibility(View.GONE);
	}
	
	/**
	 * Returns only the file path column for all external images, sorted by DATE_ADDED ascending.
	 * getImagePaths relies on this order to find the newest rows at the end.
	 */
	public Cursor loadCursor(){
		String[] projection = { MediaStore.Files.FileColumns.DATA };
		return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);	
	}
	
	/**
	 * Copies the paths of rows from image_count to the end. With 124 rows and image_count 120, rem
	 * is 4 and rows 120 to 123 fill paths[0] to paths[3]. It returns null when there are no new
	 * rows.
	 */
	public String[] getImagePaths(Cursor cursor, int image_count){
			int rem_image_count = cursor.getCount() - image_count;
			if(rem_image_count <= 0)
					return null;
			String[] paths = new String[rem_image_count];
			int image_path_column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int i = image_count;
	       		while (i < cursor.getCount()) {
	       			cursor.moveToPosition(i);
				paths[i-image_count] = cursor.getString(image_path_column_index);
				i++;
			}
				return paths;
	}
	
	/**
	 * The flag lives in its own preferences file, not the default one. Cancel closes the dialog
	 * and leaves the activity open.
	 */
	public void onBackPressed(){
		// The exit dialog keeps appearing until the user picks rate, which
		// sets dontshowagain and then exits.
		SharedPreferences preferences = getSharedPreferences(Constants.APP_RATER, MODE_PRIVATE);
         	boolean dontshowagain = preferences.getBoolean(Constants.APP_RATER_DONT_SHOW, false);
         	if(!dontshowagain){
         		AlertDialog.Builder builder = new AlertDialog.Builder(this);
         		builder.setTitle(R.string.exit_tile).setMessage(R.string.sure)
         				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
         					public void onClick(DialogInterface dialog, int which) { 
         							BimostitchActivity.super.onBackPressed();
         					}
         				})
         				.setNegativeButton(R.string.cancel, null)
         				.setNeutralButton(R.string.rate, new DialogInterface.OnClickListener() {
         					public void onClick(DialogInterface dialog, int which) {
         						goToMarket(BimostitchActivity.this);
         						SharedPreferences preferences = getSharedPreferences(Constants.APP_RATER, MODE_PRIVATE);
        						SharedPreferences.Editor editor = preferences.edit();
               	  				if(editor!= null){
               	  	  				editor.putBoolean(Constants.APP_RATER_DONT_SHOW, true);
									editor.commit();
               	  				}
               	  				BimostitchActivity.super.onBackPressed();
         					}
         				});
         				builder.show();
         	}
         	else{
					super.onBackPressed();
         	}
	}
	
	/**
	 * CLEAR_TOP together with SINGLE_TOP brings an existing BimostitchActivity to the front,
	 * finishing the activities above it, instead of starting a second copy.
	 */
	public static void navigateUpToHome(Context context){
        Intent home_intent = new Intent(context, BimostitchActivity.class);
        home_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(home_intent);
}
	 	 
	/**
	 * Same fallback as goToMarket: the market: search first, then the web search page only if an
	 * app can open it.
	 */
	public static void goToDeveloperPage(Context appcontext) {
            Uri marketUri = Uri.parse("market://search?q=pub:Example Apps");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                try{
                    appcontext.startActivity(marketIntent);
                }
		catch(android.content.ActivityNotFoundException anfe){
			String link = "http://play.google.com/store/search?q=pub:Example Apps";
			Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			if (implicit.resolveActivity(appcontext.getPackageManager()) != null) {
				appcontext.startActivity(implicit);
			}
		}
        }

	/**
	 * After OK, the permission is requested again and the answer arrives in
	 * onRequestPermissionsResult. Dismissing the dialog any other way requests nothing.
	 */
	public void readPermissionExplanation() {
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 	builder.setTitle(R.string.perm_tile).setMessage(getString(R.string.perm_body))
		 	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int which) { 
		 					dialog.dismiss();
		 					ActivityCompat.requestPermissions(BimostitchActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},Constants.PERMISSIONS_REQUEST_READ_STORAGE);
		 			}
		 	});
		 	builder.show();
	}
	
	/**
	 * Write-permission counterpart of readPermissionExplanation, using the same title and message.
	 */
	public void writePermissionExplanation() {
	 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 	builder.setTitle(R.string.perm_tile).setMessage(getString(R.string.perm_body))
		 	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		 			public void onClick(DialogInterface dialog, int which) { 
		 					dialog.dismiss();
		 					ActivityCompat.requestPermissions(BimostitchActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.PERMISSIONS_REQUEST_WRITE_STORAGE);
		 			}
		 	});
		 	builder.show();
	}
	 
	/**
	 * A refusal of either permission closes the activity; an empty grantResults, from a cancelled
	 * request, counts as a refusal. A read grant refreshes the gallery so images become visible,
	 * then starts the same rationale-or-request step for write access.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_READ_STORAGE: {
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Fragment gallery_fragment = this.getSupportFragmentManager().findFragmentById(R.id.main_container);
    					if(gallery_fragment instanceof PanoramaGallery){
							((PanoramaGallery) gallery_fragment).refreshGallery();
						}
						//Check for the next permission
						if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
							!= PackageManager.PERMISSION_GRANTED){
							if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
									writePermissionExplanation();
							}
							else{
								ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constants.PERMISSIONS_REQUEST_WRITE_STORAGE);
							}
						}
                } else {
                    finish();
                }
                return;
            }
            case Constants.PERMISSIONS_REQUEST_WRITE_STORAGE:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                else{
                    finish();
                }
                return;
            }
        }
    }
	
	/**
	 * Below API 23 storage permissions are granted at install, so only newer versions check at
	 * runtime.
	 */
	public static boolean checkReadPermission(Context context){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
					if (perm != PackageManager.PERMISSION_GRANTED) {
        					return false;
					}
					return true;
			} 
			else { //permission is automatically granted on sdk<23 upon installation
					return true;
			}
	}
	
	/**
	 * Same check as checkReadPermission, for write access.
	 */
	public static boolean checkWritePermission(Context context){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (perm != PackageManager.PERMISSION_GRANTED) {
        					return false;
					}
					return true;
			} 
			else { //permission is automatically granted on sdk<23 upon installation
					return true;
			}
	}

	/**
	 * The text appends the count after the message, so 3 panoramas gives the text followed by "
	 * 3". Tapping opens BimostitchActivity through a TaskStackBuilder, and auto-cancel removes the
	 * notification once it is tapped. Request code 0 with FLAG_UPDATE_CURRENT reuses one
	 * PendingIntent and updates its extras.
	 */
	public void createNotification(int pano_count){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, BimostitchJobService.CHANNEL_ID)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle(getResources().getString(R.string.notification_title))
			.setContentText(getResources().getString(R.string.notification_text) + " " + pano_count);
        Intent resultIntent = new Intent(this, BimostitchActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the Intent to the task stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =	stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(resultPendingIntent);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	}
	
	/**
	 * Finds the media store _ID of the row whose file path matches path under LIKE with the path
	 * passed as given, then deletes that row by its id.
	 */
	private void deleteImage(String path){
            Uri images_table = MediaStore.Images.Media.getContentUri("external");
            String[] projection = {MediaStore.Images.Media._ID};
            Cursor cursor = getContentResolver().query(images_table, projection,
                    MediaStore.Images.Media.DATA + " LIKE ?",
                    new String[]{path},
                    null);
            // A path with no row, as when the image was removed meanwhile, deletes nothing.
            if(cursor.moveToFirst())
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=?", new String[]{"" + cursor.getInt(cursor.getColumnIndex(projection[0]))});
            cursor.close();
    }
	 
    /**
     * Builds the message from a fixed introduction, the about_body resource, the installed version
     * name and a fixed tools list, then shows it in a MessageDialog. If the package lookup fails,
     * no dialog appears.
     */
    public void about_dialog(){
			try{
				String about = getString(R.string.about_title);
				String text = "Bimostitch is an automated panorama stitcher based on advanced image recognition algorithms:\n\nby Alex Sample(AS)\n\n";
				text += getString(R.string.about_body);
				PackageInfo pInfo= getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				version="\n\nVersion "+version;
				String libs = "\n\nTools:\n\nAndroid SDK, NDK, XmpUtil class\nAdobe XMP library\nAndroid Studio\nMicrosoft Visual Studio C++\nGlide\nGoogle VR SDK";
				text+=version;
				text+=libs;
				FragmentManager fm = getSupportFragmentManager();
				MessageDialog message_dialog = new MessageDialog();
				Bundle args = new Bundle();
				args.putString(MessageDialog.MESSAGE, text);
				args.putString(MessageDialog.MESSAGE_TITLE, about);
				message_dialog.setArguments(args);
				message_dialog.show(fm, MessageDialog.TAG);
        }
	catch(PackageManager.NameNotFoundException nnfe){
	}
    }
	 
    /**
     * Builds the credits from fixed text plus a translators list and shows it in a MessageDialog
     * under the credits title.
     */
    public void credits_dialog(){
		String credits = getString(R.string.credits);
		String text = "Computer vision algorithms used in this app were developed from ground-up over a course of 4 years by Alex Sample (AS)\n\n\n";
            String trans = "Translations:\n\nRussian-Jordan Example\nGerman-Casey Example\nSpanish-Google Translate";
            text+=trans;
		FragmentManager fm = getSupportFragmentManager();
		MessageDialog message_dialog = new MessageDialog();
		Bundle args = new Bundle();
		args.putString(MessageDialog.MESSAGE, text);
		args.putString(MessageDialog.MESSAGE_TITLE, credits);
		message_dialog.setArguments(args);
    		message_dialog.show(fm, MessageDialog.TAG);
    }
	 
    /**
     * Shares a plain-text message with the app's store link built from the package name; a
     * Snackbar appears when no app can take the share.
     */
    public void tellAFriend(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		String payload=getResources().getString(R.string.check_this_app)+" http://play.google.com/store/apps/details?id="+getPackageName();
		intent.putExtra(Intent.EXTRA_TEXT,payload);
		if (intent.resolveActivity(getPackageManager()) != null) {
        		startActivity(intent);
    	}
		else{
			Snackbar.make(root_view, getResources().getString(R.string.no_share_app), Snackbar.LENGTH_LONG).show();
		}
    }
	 
    /**
     * ACTION_SENDTO with a mailto: URI limits the handlers to email apps; the subject comes from a
     * string resource.
     */
    public void send_feedback(){
		Intent feedback = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto","feedback@mail.example", null));
		feedback.putExtra(Intent.EXTRA_EMAIL, "feedback@mail.example");
		feedback.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feed_back));
		if(feedback.resolveActivity(getPackageManager()) != null) {
			   startActivity(feedback);
		}
		else{
			Snackbar.make(root_view, getResources().getString(R.string.no_share_app), Snackbar.LENGTH_LONG).show();
		}
    }
	 
	/**
	 * Matched on URI authority alone; getRealPathFromURI uses it to choose how to look up the file
	 * path.
	 */
	static boolean isGooglePhotos(Uri uri) {
    	return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}
	 
	/**
	 * Authority of the system media documents provider, whose document ids getRealPathFromURI
	 * splits to find the media store row.
	 */
	static boolean isMediaDocument(Uri uri) {
    	return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	  
	  /**
	   * Copies the image behind a URI into the private temp folder as temp<index>.jpg, raising
	   * index until the name is unused. With index 2 and temp2.jpg and temp3.jpg already present,
	   * it writes temp4.jpg. The image is fully decoded to a Bitmap and saved at quality 100. It
	   * returns null for a URI with no authority, an undecodable stream, or an I/O failure.
	   */
	  public static String getTempImage(Context context, Uri uri, int index){
	  		File tmp_dir=null;
			String temp_dir_path=null;
			File second_tmp=null;
	  		if(uri.getAuthority() != null) { 
				try {  
						//Manually Create temp dir
						tmp_dir=getPrivateStorageDir(context, Constants.TEMP_IMG_DIR);
						if(tmp_dir==null)
							return null;
						else
							temp_dir_path=tmp_dir.getPath();
						//Use a while loop to find an unused temp file path and avoid duplicate files
						second_tmp=new File(temp_dir_path+File.separator+"temp"+index+".jpg");
						while(second_tmp.exists()){
							index++;
							second_tmp=new File(temp_dir_path+File.separator+"temp"+index+".jpg");
						}
						// Open input stream.
						InputStream input = context.getContentResolver().openInputStream(uri);
						Bitmap bitmap=BitmapFactory.decodeStream(input);
						input.close();
						// Check if bitmap is null.
						if(bitmap==null)
								return null;
						else{
							// Save bitmap to file temporarily.
							BitmapHelper.saveBitmap(bitmap, second_tmp.getPath(), 100);
							bitmap.recycle();
							return second_tmp.getPath();
						}
				}
				catch(FileNotFoundException fnpe){
					return null;
				}
				catch(IOException ioe){
					return null;
				}
	  		}
			return null;
	  }
			 
	 /**
	  * Each URI is first resolved to an existing file path; otherwise it is copied to a temp file,
	  * using its list index as the starting name number. A null or empty list returns null, which
	  * PathLoader treats as nothing to stitch.
	  */
	 private String[] getPathsSAF(ArrayList<Uri> uris){
		 	if(uris!=null){
				int numUris = uris.size();
				if (numUris <= 0) {
					return null;
				}
				final String[] paths = new String[numUris];
				int i=0;
				for(i = 0; i < numUris; i++){
					Uri uri =uris.get(i);
					String paths_i = getRealPathFromURI(this, uri);
					if(paths_i != null){
						paths[i] = paths_i;
					}
					else{
						paths[i]=getTempImage(this, uri, i);
					} 
				}
				return paths;
		  }
		  else{
		  		return null;
		  }
	}

	 /**
	  * The pick intent is limited to the package named by Constants.GOOGLE_PHOTOS. If that app is
	  * not installed, the document picker is used instead.
	  */
	 private void startGooglePhotos(){
		 	Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.setAction(Intent.ACTION_PICK);
			intent.setPackage(Constants.GOOGLE_PHOTOS);
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, Constants.REQUEST_PICK_IMAGES_SAF);
			}
			else{ //start the default image selection
				startImageSelection();
			}
	}

	/**
	 * Item positions follow R.array.photo_pickers: 0 opens the photo app picker, 1 the document
	 * picker, 2 the in-app picker, and any other position the video picker.
	 */
	private void showPhotoPickers(){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.pick_with).setItems(R.array.photo_pickers,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
								startGooglePhotos();
						}
						else if(which == 1){
								startImageSelection();
						}
						else if(which == 2){
								startInbuiltImageSelection();
						}
						else{
								selectVideo();
						}
					}
			});
			ab.show();
	}

	 /**
	  * Positions follow R.array.capture_modes: 0 opens the photo camera, 1 the video camera, and
	  * other positions do nothing.
	  */
	 private void show_capture_modes(){
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.capture_mode).setItems(R.array.capture_modes,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){
							startPhotoCameraActivity();
						}
						else if(which == 1){
							startVideoCameraActivity();
						}
					}
			});
			ab.show();
	}

	/**
	 * Returns through REQUEST_PICK_IMAGES, and startStitching reads the chosen paths.
	 */
	public void startInbuiltImageSelection(){
			//Start Bimostitch Image selection activity
			Intent intent = new Intent(this, ImageDisplay.class);
			startActivityForResult(intent, Constants.REQUEST_PICK_IMAGES);
	}

	/**
	 * The picked video arrives as a URI under REQUEST_PICK_VIDEO and is stitched with fromCamera
	 * false.
	 */
	public void selectVideo(){
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_video)), Constants.REQUEST_PICK_VIDEO);
	}

	public void show_action_button(){
					floatingActionButton.show();
	}
	
	public void hide_action_button(){
					floatingActionButton.hide();
	}

	@Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mReady = true;
        // process deferred callbacks
        if (mPendingCallbacks != null) {
            int index = mPendingCallbacks.size();
            while (index-- > 0) {
                final Runnable callback = mPendingCallbacks.remove(0);
                runOnUiThread(callback);
            }
        }
    }

	/**
	 * Shows the bar on the first report and sets its value from the first element parsed as an
	 * integer; "45" sets progress to 45.
	 */
	protected void updateProgress(String... values) {
		if (main_progressbar.getVisibility() != View.VISIBLE) {
			main_progressbar.setVisibility(View.VISIBLE);
		}
		main_progressbar.setProgress(Integer.parseInt(values[0]));
	}

	/**
	 * Wraps the report in a Runnable so it can wait in the pending list while the activity is
	 * paused.
	 */
	public void onProgressUpdate(String... progress) {
		runWhenReady(new Runnable(){
               String[] report;
               Runnable setReport(String[] report){
                  this.report = report;
                  return this;
               }
               @Override
               public void run(){
				   updateProgress(report);
               }
           }.setReport(progress));
	}

	/**
	 * Runs now when ready; otherwise queues the callback for onResumeFragments, or drops it when
	 * there is no pending list.
	 */
	public void runWhenReady(final Runnable callback) {
        if (mReady) {
            runOnUiThread(callback);
        } else if (mPendingCallbacks != null) {
            mPendingCallbacks.add(callback);
        }
    }

	/**
	 * Gets the absolute file path of local media files
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		// A media documents id such as image:42 names a media store row. The part after the colon
		// is used as the _ID whose file path column is read.
		if(isMediaDocument(contentUri)){
			String wholeID = DocumentsContract.getDocumentId(contentUri);
			// An id shorter than two characters returns null without querying.
			if(wholeID.length()<2) {
				return null;
			}
			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];
			String[] column = { MediaStore.Images.Media.DATA };
			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";
			try {
				Cursor cursor = context.getContentResolver().
							query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									column, sel, new String[]{id}, null);
				String filePath = null;
				int columnIndex = cursor.getColumnIndex(column[0]);
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
				return filePath;
			} catch (IllegalStateException e) {
				return null;
			}
		}
		else if(isGooglePhotos(contentUri)) {
			// Queries the provider itself and reads the file path column only if it exists in the
			// returned row.
			try {
				Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
				String filePath = null;  // default is null
				if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
					filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
				cursor.close();
				return filePath;
			} catch (IllegalStateException e) {
				return null;
			}
		}
	// URIs from any other provider have no path lookup here, so getPathsSAF copies them to temp
	// files.
	return null;
  }

}
