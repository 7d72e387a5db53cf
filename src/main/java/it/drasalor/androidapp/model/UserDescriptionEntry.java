/*
 * Plain holder for values a user listing displays: image resource, name, year of birth, languages
 * taught and learned, country and an online flag. The constructor sets them all at once and the
 * accessors read or replace them without checks or conversion.
 */
package it.drasalor.androidapp.model;

public class UserDescriptionEntry {
	


    String imageWebResource;
    String userName;
    /**
     * Kept as text; nothing here parses or range-checks it.
     */
    String userYearOfBirth;
    /**
     * Boxed Boolean, so it may be null, and unboxing getIsOnline() into a boolean would then throw
     * NullPointerException.
     */
    Boolean isOnline;
    String userLanguageTeach;
    String userLanguageLearn;
    String userCountry;

    /**
     * Parameter order differs from field order: isOnline comes last, after userCountry, so callers
     * must pass it at the end.
     */
    public UserDescriptionEntry(String imageWebResource, String userName, String userYearOfBirth, String userLanguageTeach, String userLanguageLearn, String userCountry, Boolean isOnline) {
        this.imageWebResource = imageWebResource;
        this.userName = userName;
        this.userYearOfBirth = userYearOfBirth;
        this.isOnline = isOnline;
        this.userLanguageTeach = userLanguageTeach;
        this.userLanguageLearn = userLanguageLearn;
        this.userCountry = userCountry;
    }

    public String getImageWebResource() {
        return imageWebResource;
    }

    public void setImageWebResource(String imageWebResource) {
        this.imageWebResource = imageWebResource;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserYearOfBirth() {
        return userYearOfBirth;
    }

    public void setUserYearOfBirth(String userYearOfBirth) {
        this.userYearOfBirth = userYearOfBirth;
    }

    public String getUserLanguageTeach() {
        return userLanguageTeach;
    }

    public void setUserLanguageTeach(String userLanguageTeach) {
        this.userLanguageTeach = userLanguageTeach;
    }

    public String getUserLanguageLearn() {
        return userLanguageLearn;
    }

    public void setUserLanguageLearn(String userLanguageLearn) {
        this.userLanguageLearn = userLanguageLearn;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }
    
}
