/*
 * Saves an edited profile by comparing it with the profile from UserProfileService and building
 * one backend request per changed field. getURLs produces that list, in which an entry equal to
 * UPLOAD_PIC_CONST makes processResult upload the bitmap instead of reading a reply. processResult
 * receives each reply with its URL and flags a rejected username in the error fields. postExecute
 * then reads those fields to either run the success callback or show the stored message, so a
 * rejection in any one reply decides the final outcome.
 */
package it.drasalor.androidapp.controller.backendtask.profiletasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import it.drasalor.androidapp.controller.backendtask.BackendAsyncTask;
import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.PreferredTime;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.view.util.Constants;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileTask extends BackendAsyncTask{

	/**
	 * Shared by all instances through getIsRunning, not one per task.
	 */
	private static AtomicBoolean isRunning=new AtomicBoolean(false);
	
	private CustomTask successTask;
	private UserProfile newProfile;
	private Bitmap newProfilePic;
	/**
	 * errorMessage and error are set together in processResult when a username reply is not status
	 * 0; error starts false in the constructor, so a run without a rejected name counts as
	 * success.
	 */
	private String errorMessage;
	private boolean error;
	
	/**
	 * Added to the URL list when a new picture is given; processResult matches it with equals to
	 * upload the bitmap.
	 */
	public static String UPLOAD_PIC_CONST = "uploadPic"; 
	
	public UpdateProfileTask(Activity activity, CustomTask successTask,
			UserProfile newProfile, Bitmap newProfilePic) {
		// The base class gets null as its post-execute task; the caller's callback is kept in
		// successTask and run from postExecute instead.
		super(activity, null, "updateprofile");
		this.successTask = successTask;
		this.newProfile = newProfile;
		this.newProfilePic = newProfilePic;
		error=false;
	}

	@Override
	protected void postExecute(Boolean result) {
		// successTask receives true unless a username reply was rejected; replies for other fields
		// never set error.
		if (!error){
			successTask.execute(true);
		} else if (errorMessage!=null){
			Toast.makeText(context, errorMessage, Constants.TOAST_LENGTH).show();
		}
	}

	@Override
	protected AtomicBoolean getIsRunning() {
		return UpdateProfileTask.isRunning;
	}

	@Override
	protected boolean processResult(String result, String url) {
		UserProfileService.getUserProfile();
		// For this entry the bitmap is uploaded through BackendService and result is not read; a
		// null picture skips the upload.
		if (url.equals(UPLOAD_PIC_CONST)){
			if (newProfilePic!=null){
				BackendService.uploadImage(context, newProfilePic);
			}
		} else {
			Log.d("UpdateProfileTask", "result for url:" + url + result);
			// Any username request is recognised by the prefix built from an empty name. Any reply
			// other than status 0 (read as UpdateUsernameTask reads it) is taken as a rejected name.
			JSONArray reply = BackendService.getJSONArrayFromResult(result);
			JSONObject status = reply == null ? null : reply.optJSONObject(0);
			// A null array or a reply with no readable status also counts as rejected, because
			// optInt falls back to -1 there.
			if (url.startsWith(BackendService.getUpdateUserNameURL("")) && (status == null || status.optInt("status", -1) != 0)){
				error=true;
				errorMessage="Please choose another username.";
			}
		}
		// Always true, so the outcome is carried by error and errorMessage rather than by the
		// return value.
		return true;
	}

	@Override
	protected String[] getURLs() {
		List<String> urlList = new LinkedList<String>();
		// This profile is the baseline: each field is sent only when the new value is non-null and
		// differs from it.
		UserProfile userProfile = UserProfileService.getUserProfile();
		
		// Profile Pic
		if (newProfilePic!=null){
			// The picture entry is added first, so it is the first entry in the returned array.
			urlList.add(UPLOAD_PIC_CONST);
		}
		// country
		Country newCountry = newProfile.getCountry();
		// Countries are compared by id only.
		if(newCountry!=null && newCountry.getId() != userProfile.getCountry().getId()){
			urlList.add(BackendService.getUpdateCountryURL(newCountry));
		}
		// name
		String newName = newProfile.getName();
		if (newName!=null && !newName.equals(userProfile.getName())){
			urlList.add(BackendService.getUpdateUserNameURL(newName));
		}
		// preferred time
		PreferredTime newPreferredTime = newProfile.getPreferredTime();
		if (newPreferredTime!=null && !newPreferredTime.equals(userProfile.getPreferredTime())){
			urlList.add(BackendService.getUpdatePreferredTimeURL(newPreferredTime));
		}
		
		// update Languages to learn
		boolean languagesToLearnDirty = false;
		// check if update needed and only trigger in that case
		if (newProfile.getLanguagesToLearn().size()==userProfile.getLanguagesToLearn().size()){
			// Runs only when both sizes match and compares position by position, so a reorder
			// counts as a change: old [A, B] and new [B, A] differ at index 0. A size difference
			// such as [A] to [A, C] marks the list dirty without the loop. Two empty lists stay
			// clean, and null entries in the new list never mark it dirty.
			for (int i=0; i<newProfile.getLanguagesToLearn().size(); i++) {
				Language newLanguageToLearn = newProfile.getLanguagesToLearn().get(i);
				Language oldLanguageToLearn = null;
				if (userProfile.getLanguagesToLearn().size()>i) {
					oldLanguageToLearn= userProfile.getLanguagesToLearn().get(i);
				}
				if (newLanguageToLearn != null && !newLanguageToLearn.equals(oldLanguageToLearn)) {
					languagesToLearnDirty = true;
					break; 
				}
			}
		} else {
			languagesToLearnDirty = true;
		}
		if (languagesToLearnDirty) {
			// The whole new list is sent in one request, not only the changed entries.
			urlList.add(BackendService.getUpdateLanguagesToLearnURL(newProfile.getLanguagesToLearn()));
		}

		// update Languages to teach
		boolean languagesToTeachDirty = false;
		// check if update needed and only trigger if that IS the case
		if (newProfile.getLanguagesToTeach().size()==userProfile.getLanguagesToTeach().size()){
			// Same rule as for languages to learn: comparison by position, null new entries
			// ignored, and any size difference forces the update.
			for (int i=0; i<newProfile.getLanguagesToTeach().size(); i++) {
				Language newLanguageToTeach = newProfile.getLanguagesToTeach().get(i);
				Language oldLanguageToTeach = null;
				if (userProfile.getLanguagesToTeach().size()>i) {
					oldLanguageToTeach = userProfile.getLanguagesToTeach().get(i);
				}
				if (newLanguageToTeach != null && !newLanguageToTeach.equals(oldLanguageToTeach)) {
					languagesToTeachDirty = true;
					break; 
				}
			}
		} else {
			languagesToTeachDirty = true;
		}
		if (languagesToTeachDirty) {
			urlList.add(BackendService.getUpdateLanguagesToTeachURL(newProfile.getLanguagesToTeach()));
		}
		
		// description
		String newDescription = newProfile.getDescription();
		// A null description means unchanged; any other value that is not equal to the current
		// one, including an empty string, is sent.
		if (newDescription!=null && !newDescription.equals(userProfile.getDescription())){
			urlList.add(BackendService.getUpdateDescriptionURL(newDescription));
		}
		
		// building up array
		String[] urlArray = new String[urlList.size()];
		int i=0;
		// The copy keeps list order, so the requests follow the order in which the fields were
		// checked: picture, country, name, preferred time, languages to learn, languages to teach,
		// description.
		for (String url : urlList) {
			urlArray[i++]=url;
		}
		
		return urlArray;
	}

}
