/*
 * Builds and holds a user profile from server JSON. mapJSONObject reads required keys, which throw
 * JSONException when absent, and substitutes defaults for optional ones, delegating the language
 * arrays to Language.getLanguagesFromJSON and the country object to Country.mapJSONObject.
 * getProfilesFromJSON applies it to each array element. getProfilePic does not return the stored
 * file name as is but prefixes the backend root URL and the profile image folder.
 */
package it.drasalor.androidapp.model;

import it.drasalor.androidapp.controller.service.BackendService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private int id;
    private boolean isOnline;
    private boolean emailVerified;
    private int userId;
    private Country country;
    /**
     * Path segment placed between BackendService.getRootURL() and the stored file name in
     * getProfilePic; shared by all profiles.
     */
    private static String PROFILE_PICS = "profile-images/";
    private String profilePic;
    private String description;
    private String name;
    private String email;
    /**
     * Boxed, but mapJSONObject always fills it, with 1985 when the key is missing or null.
     */
    private Integer yearOfBirth;
    private int utcDelta;
       
    
    /**
     * Both language lists stay null when their key is missing or null, unlike country, which gets
     * an empty placeholder.
     */
    private List<Language> languagesToTeach;
    private List<Language> languagesToLearn;

    private PreferredTime preferredTime;

    /**
     * id, userId, profilePic, description, name and email are required; isOnline, emailVerified
     * and utcDelta fall back to false, false and 0 when missing or null.
     */
    public static UserProfile mapJSONObject(JSONObject jsonObject) throws JSONException {
        UserProfile userProfile = new UserProfile();
        userProfile.setId(jsonObject.getInt("id"));
        userProfile.setUserId(jsonObject.getInt("userId"));
        if (!jsonObject.isNull("languagesToTeach")) {
            JSONArray languagesToTeachJSON = jsonObject.getJSONArray("languagesToTeach");
            userProfile.setLanguagesToTeach(Language.getLanguagesFromJSON(languagesToTeachJSON));
        }
        if (!jsonObject.isNull("languagesToLearn")) {
            JSONArray languagesToLearnJSON = jsonObject.getJSONArray("languagesToLearn");
            userProfile.setLanguagesToLearn(Language.getLanguagesFromJSON(languagesToLearnJSON));
        }
        if (!jsonObject.isNull("isOnline")) {
        	userProfile.setIsOnline(jsonObject.getBoolean("isOnline"));
        } else {
        	userProfile.setIsOnline(false);
        }
        if (!jsonObject.isNull("emailVerified")) {
        	userProfile.setEmailVerified(jsonObject.getBoolean("emailVerified"));
        } else {
        	 userProfile.setEmailVerified(false);
        }
       
        // A preferred time is built only when both bounds are present. Otherwise preferredTime
        // stays null.
        if (!jsonObject.isNull("preferredTimeMin") && !jsonObject.isNull("preferredTimeMax")) {
            int preferredTimeMin = jsonObject.getInt("preferredTimeMin");
            int preferredTimeMax = jsonObject.getInt("preferredTimeMax");

            PreferredTime preferredTime = new PreferredTime();
            preferredTime.setMinHour(preferredTimeMin);
            preferredTime.setMaxHour(preferredTimeMax);


            userProfile.setPreferredTime(preferredTime);
        } else {
        	// Whatever is set here is overwritten by the country block below on every path, so the
        	// final country depends only on the country key.
        	userProfile.setCountry(Country.getEmptyCountry());
        }


        if (!jsonObject.isNull("country")) {
            JSONObject countryJSON = jsonObject.getJSONObject("country");
            userProfile.setCountry(Country.mapJSONObject(countryJSON));
        } else {
        	userProfile.setCountry(Country.getEmptyCountry());
        }
        
        // Only the raw file name is stored; the URL is assembled on each getProfilePic call.
        userProfile.setProfilePic(jsonObject.getString("profilePic"));
    	
    	// Example: a null or missing yearOfBirth yields 1985, while 1990 is kept as 1990.
    	if (!jsonObject.isNull("yearOfBirth")) {
    		 userProfile.setYearOfBirth(jsonObject.getInt("yearOfBirth"));
    	} else {
    		userProfile.setYearOfBirth(1985);
    	}
    
       
 
        if (!jsonObject.isNull("utcDelta")) {
        	userProfile.setUtcDelta(jsonObject.getInt("utcDelta"));
        } else {
        	userProfile.setUtcDelta(0);
        }

        userProfile.setDescription(jsonObject.getString("description"));

        userProfile.setName(jsonObject.getString("name"));
        userProfile.setEmail(jsonObject.getString("email"));
     

        return userProfile;
    }

    /**
     * Null or empty input gives an empty list; a profile that throws JSONException is printed and
     * left out without dropping the others.
     */
    public static List<UserProfile> getProfilesFromJSON(JSONArray json) {
        List<UserProfile> profiles = new LinkedList<UserProfile>();
        if (json != null && json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);
                    UserProfile profile = mapJSONObject(jsonObject);
                    profiles.add(profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return profiles;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }
    
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    /**
     * Example: stored "a.jpg" yields getRootURL() + "profile-images/a.jpg"; any separator before
     * the folder must come from the root URL.
     */
    public String getProfilePic() {
        return BackendService.getRootURL() + PROFILE_PICS + profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getYearOfBirth() {
        return yearOfBirth;
    }

    public void setYearOfBirth(Integer yearOfBirth) {
        this.yearOfBirth = yearOfBirth;
    }

    public int getUtcDelta() {
        return utcDelta;
    }

    public void setUtcDelta(int utcDelta) {
        this.utcDelta = utcDelta;
    }

    public List<Language> getLanguagesToTeach() {
        return languagesToTeach;
    }

    public void setLanguagesToTeach(List<Language> languagesToTeach) {
        this.languagesToTeach = languagesToTeach;
    }

    public List<Language> getLanguagesToLearn() {
        return languagesToLearn;
    }

    public void setLanguagesToLearn(List<Language> languagesToLearn) {
        this.languagesToLearn = languagesToLearn;
    }

    public PreferredTime getPreferredTime() {
        return preferredTime;
    }

    public void setPreferredTime(PreferredTime preferredTime) {
        this.preferredTime = preferredTime;
    }
    
    
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

  
}
