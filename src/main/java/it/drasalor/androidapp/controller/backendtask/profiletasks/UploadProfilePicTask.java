package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.view.util.Constants;

/**
 * Asynchronous upload of the user's profile picture.
 * Also shows a progress dialog while uploading.
 *
 */
public class UploadProfilePicTask extends AsyncTask<String, Void, Boolean>{

	Bitmap profilePic; 
	ProgressDialog progress;
	Activity activity;

	/**
	 * Constructor. Sets the attributes needed for the processing.
	 * @param activity
	 * @param profilePic Profile Picture
	 * 
	 */
	public UploadProfilePicTask(Activity activity, Bitmap profilePic) {
		super();
		this.profilePic = profilePic;
		this.activity = activity;
		// The dialog is created and shown in the constructor, so the task has to be built on the
		// UI thread with a live activity.
		this.progress = new ProgressDialog(activity);
		progress.setTitle("Loading");
		progress.setMessage("Wait while loading...");
		progress.show();
	}

	/**
	 * Shows a confirmation on success and dismisses the progress dialog.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected final synchronized void onPostExecute(Boolean result) {
		if (result) {
			Toast.makeText(activity, "profile pic has been saved.", Constants.TOAST_LENGTH).show();
		}
		progress.dismiss();
	}

	/**
	 * Uploads the profile picture to the backend.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected Boolean doInBackground(String... urls) {
		// A failed request gives null, and then no confirmation is shown.
		return BackendService.uploadImage(activity, profilePic) != null;
	}
	
}
