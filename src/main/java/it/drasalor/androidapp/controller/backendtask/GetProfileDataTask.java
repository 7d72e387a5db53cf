/*
 * Loads the user's profile from the backend, plus the country and language lists while they are
 * still missing. getURLs builds the list of URLs to request. processResult takes one response
 * together with its URL and picks the parser by comparing that URL with the countries and
 * languages URLs. Any other URL is parsed as profiles, and the first profile is stored.
 */
package it.drasalor.androidapp.controller.backendtask;

import android.app.Activity;

import it.drasalor.androidapp.controller.service.BackendService;
import it.drasalor.androidapp.controller.service.UserProfileService;
import it.drasalor.androidapp.controller.util.CustomTask;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.UserProfile;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class GetProfileDataTask extends BackendAsyncTask {
    
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    
    private GetProfileDataTask(Activity currentActivity, CustomTask postExecuteTask) {
        super(currentActivity, postExecuteTask,"getprofiledata");
    }

    public static void processProfileData(Activity currentActivity, CustomTask postExecuteTask) {
        new GetProfileDataTask(currentActivity, postExecuteTask).go();
    }

    @Override
    protected boolean processResult(String resultString, String url) {
        boolean done = false;
        // A null response returns false and touches no stored data.
        if (resultString != null) {
            try {
                JSONArray jsonArray = BackendService.getJSONArrayFromResult(resultString);
                if (url.equals(BackendService.getCountriesURL())) {
                    List<Country> countries = Country.getCountriesFromJSON(jsonArray);
                    UserProfileService.setCountries(countries);
                } else if (url.equals(BackendService.getLanguagesURL())) {
                    List<Language> languages = Language.getLanguagesFromJSON(jsonArray);
                    UserProfileService.setLanguages(languages);
                } else {
                    List<UserProfile> profiles = UserProfile.getProfilesFromJSON(jsonArray);
                    // An empty profile list stores nothing but still returns true, because done is
                    // set after the branch.
                    if (profiles.size() > 0) {
                        UserProfile profile = profiles.get(0);
                        UserProfileService.setUserProfile(profile);
                    }
                }
                done = true;
                
                
            } catch (Exception e) {
                // Any exception, not just a JSON error, is caught here and makes the method return
                // false.
                e.printStackTrace();
            }
        }
        return done;
    }
    
    @Override
    protected String[] getURLs() {
        List<String> urls = new LinkedList<String>();
        // The profile URL always comes first, and countries and languages are added only while
        // their lists are null. Example: countries loaded and languages null gives [profile,
        // languages], length 2.
        urls.add(BackendService.getProfileURL());
        
        if (UserProfileService.getCountries() == null) {
            urls.add(BackendService.getCountriesURL());
        }
        
        if (UserProfileService.getLanguages() == null) {
            urls.add(BackendService.getLanguagesURL());
        }
        
        String[] result = new String[urls.size()];
        int index = 0;
        for (String url : urls) {
            result[index++] = url;
        }
        return result;
    }
    
    @Override
    protected AtomicBoolean getIsRunning() {
        return isRunning;
    }
    
}
