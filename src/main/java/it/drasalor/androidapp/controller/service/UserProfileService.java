/*
 * Central in-memory store for profile data: the signed-in and partner profiles, an id-indexed map
 * of every profile seen, matching profiles, lookup lists (countries, languages, years of birth,
 * preferred times), notification settings, unseen counters and a matches hash. Other services feed
 * the id map through putInUserProfileMap, so getUserProfile(int) can resolve profiles that arrived
 * as chat partners, teachers or matches. Preferred times and years of birth are built on first
 * request and then reused.
 */
package it.drasalor.androidapp.controller.service;

import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.NotificationSetting;
import it.drasalor.androidapp.model.PreferredTime;
import it.drasalor.androidapp.model.UserProfile;
import it.drasalor.androidapp.model.YearOfBirth;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UserProfileService {

    private static List<Country> countries;
    private static List<Language> languages;
    private static List<UserProfile> matchingProfiles;
    private static List<YearOfBirth> yearsOfBirth;
    private static List<PreferredTime> preferredTimes;
    private static UserProfile userProfile;
    private static UserProfile partnerProfile;
    /**
     * Maps profile id to profile. A later put with the same id replaces the earlier one, and
     * entries are never removed.
     */
    private static HashMap<Integer, UserProfile> userProfileHashMap
            = new HashMap<Integer, UserProfile>();
    private static String matchesHash = "";
    private static List<NotificationSetting> notificationSettings;
    private static boolean isProfileComplete;
    private static int unseenMessages;
    private static int unseenSuggestions;



    /**
     * Builds the list once and returns the same instance afterwards. It holds 13 entries: first
     * one with min hour -1 and no max set, then twelve two-hour ranges. For example, i = 0 gives 0
     * to 2 and i = 11 gives 22 to 24.
     */
    public static synchronized List<PreferredTime> getPreferredTimes() {
        if(UserProfileService.preferredTimes != null) {
            return UserProfileService.preferredTimes;
        }

        UserProfileService.preferredTimes = new LinkedList<PreferredTime>();

        // first entry without a range (min hour -1)
        PreferredTime preferredTime = new PreferredTime();
        preferredTime.setMinHour(-1);
        UserProfileService.preferredTimes.add(preferredTime);

        for(int i=0; i<12; i++) {
            preferredTime = new PreferredTime();
            preferredTime.setMinHour(i*2);
            preferredTime.setMaxHour(i*2+2);
            UserProfileService.preferredTimes.add(preferredTime);
        }

        return UserProfileService.preferredTimes;
    }


    /**
     * Built once with the years 1950 through 2004; the bound 2005 is exclusive, which gives 55
     * entries. This returns the shared cached list, so callers that change it should use
     * getYearsOfBirthCopy.
     */
    public static synchronized List<YearOfBirth> getYearsOfBirth() {

        if(UserProfileService.yearsOfBirth != null) {
            return  UserProfileService.yearsOfBirth;
        }

        UserProfileService.yearsOfBirth = new LinkedList<YearOfBirth>();

        for(int i=1950;i<2005;i++) {
            UserProfileService.yearsOfBirth.add(new YearOfBirth(i));
        }

        return UserProfileService.yearsOfBirth;
    }

    /**
     * Returns a new list holding the same YearOfBirth objects, so adding or removing items leaves
     * the cache unchanged.
     */
    public static synchronized List<YearOfBirth> getYearsOfBirthCopy() {
        return new LinkedList<YearOfBirth>(UserProfileService.getYearsOfBirth());
    }

    public static synchronized void setMatchingProfiles(List<UserProfile> matchingProfiles) {
        UserProfileService.matchingProfiles = matchingProfiles;
        putInUserProfileMap(matchingProfiles);
    }

    public static synchronized List<UserProfile> getMatchingProfiles() {
        return matchingProfiles;
    }

    public static synchronized UserProfile getPartnerProfile() {
        return partnerProfile;
    }

    public static synchronized void setPartnerProfile(UserProfile partnerProfile) {
        UserProfileService.partnerProfile = partnerProfile;
    }

    public static synchronized UserProfile getUserProfile() {
        return userProfile;
    }

    public static synchronized void setUserProfile(UserProfile userProfile) {
        UserProfileService.userProfile = userProfile;
    }

    /**
     * Requires setCountries to have been called first, because the LinkedList copy constructor
     * throws on a null collection.
     */
    public static synchronized List<Country> getCountriesCopy() {
        return new LinkedList<Country>(UserProfileService.countries);
    }

    public static synchronized List<Country> getCountries() {
        return UserProfileService.countries;
    }

    public static synchronized void setCountries(List<Country> countries) {
        UserProfileService.countries = countries;
    }

    public static synchronized void putInUserProfileMap(List<UserProfile> userProfiles) {
        for(UserProfile userProfile : userProfiles) {
            putInUserProfileMap(userProfile);
        }
    }

    public static synchronized void putInUserProfileMap(UserProfile userProfile) {
        userProfileHashMap.put(userProfile.getId(), userProfile);
    }

    /**
     * Returns the map's live values view, so later puts show up in it.
     */
    public static synchronized Collection<UserProfile> getUserProfiles() {
        return userProfileHashMap.values();
    }

    public static synchronized UserProfile getUserProfile(int id) {
        return userProfileHashMap.get(id);
    }

    /**
     * Matches with equals and returns -1 when the country is not in the list. The countries must
     * be set first.
     */
    public static synchronized int getCountryPosition(Country country) {
        return UserProfileService.getCountries().indexOf(country);
    }

    /**
     * Matches with equals and returns -1 when the language is missing. The languages must be set
     * first.
     */
    public static synchronized int getLanguagePosition(Language language) {
        return UserProfileService.getLanguages().indexOf(language);
    }

    public static synchronized List<Language> getLanguages() {
        return languages;
    }

    public static synchronized List<Language> getLanguagesCopy() {
        return new LinkedList<Language>(languages);
    }

    public static synchronized void setLanguages(List<Language> languages) {
        UserProfileService.languages = languages;
    }

    public static synchronized boolean isProfileComplete() {
        return isProfileComplete;
    }

    public static synchronized void setIsProfileComplete(boolean isProfileComplete) {
        UserProfileService.isProfileComplete = isProfileComplete;
    }

    public static String getMatchesHash() {
        return matchesHash;
    }

    public static synchronized void setMatchesHash(String matchesHash) {
        UserProfileService.matchesHash = matchesHash;
    }

    public static synchronized void resetMatchesHash() {
        // Sets the hash to null rather than back to its initial empty string.
        UserProfileService.matchesHash = null;
    }

    /**
     * Scans the settings in order and returns the first whose key equals the given one. Returns
     * null when settings are unset or no key matches.
     */
    public static synchronized NotificationSetting getNotificationSettingForKey(String key) {
        if(notificationSettings != null) {
            for(NotificationSetting notificationSetting : notificationSettings) {
                if(notificationSetting.getKey().equals(key)) {
                    return notificationSetting;
                }
            }
        }
        return null;
    }

    public static void setNotificationSettings(List<NotificationSetting> notificationSettings) {
        UserProfileService.notificationSettings = notificationSettings;
    }

    public static int getUnseenMessages() {
        return unseenMessages;
    }

    public static void setUnseenMessages(int unseenMessages) {
        UserProfileService.unseenMessages = unseenMessages;
    }

    public static int getUnseenSuggestions() {
        return unseenSuggestions;
    }

    public static void setUnseenSuggestions(int unseenSuggestions) {
        UserProfileService.unseenSuggestions = unseenSuggestions;
    }
}
