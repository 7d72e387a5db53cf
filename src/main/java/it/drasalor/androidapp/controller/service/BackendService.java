/*
 * Builds the backend endpoint URLs and makes the HTTP calls to them. Each endpoint constant is the
 * environment root from getRootURL, usually followed by the "appcontroller/?action=" prefix and an
 * action name. The getters add query parameters with "&", because "?action=" has already opened
 * the query. getResultFromURL is the GET path: it asks SecurityUtil for a token-bearing URL,
 * fetches it through requestWebService with the stored session cookie, and trims the body.
 * uploadImage and uploadVoiceMessage instead POST Base64 payloads through HTTPRequestService. GET
 * failures and non-200 answers come back as null rather than as exceptions.
 */
package it.drasalor.androidapp.controller.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import it.drasalor.androidapp.apprtc.util.SecurityUtil;
import it.drasalor.androidapp.config.Config;
import it.drasalor.androidapp.model.Country;
import it.drasalor.androidapp.model.Language;
import it.drasalor.androidapp.model.NotificationSetting;
import it.drasalor.androidapp.model.PreferredTime;
import it.drasalor.androidapp.model.UserSettings;
import it.drasalor.androidapp.view.util.RedirectToStartTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;

public class BackendService {

    /**
     * Fixed call-server address returned by getAppRtcURL; unlike every other URL here, it does not
     * depend on Config.environment.
     */
    private static final String APPRTC_URL = "https://rtc-live.app.example";
    /**
     * Ends in "?action=", so every getter adds its own parameters with "&", never "?".
     */
    private static final String APP_CONTROLLER = "appcontroller/?action=";

    /**
     * These static finals are computed once, when the class is initialised. Config.environment
     * must therefore hold its final value before BackendService is first used; changing it later
     * does not rebuild them.
     */
    private static final String LOGIN_URL = getRootURL() + "login/mobile/";
    private static final String SET_UTCDELTA_URL = getRootURL() + APP_CONTROLLER + "setUTCDelta";
    private static final String REPORT_ERROR_URL = getRootURL() + APP_CONTROLLER + "reportError";
    private static final String SET_LIMITED_ACCESS_FALSE_URL = getRootURL() + APP_CONTROLLER + "setLimitedAccessFalse";
    /**
     * Welcome, terms and login are plain paths under the root rather than controller actions, so
     * they take no action prefix.
     */
    private static final String WELCOME_URL = getRootURL() + "welcome-member";
    private static final String TERMS_AND_CONDITION_URL = getRootURL() + "terms-and-conditions";
    private static final String MATCHES_URL = getRootURL() + APP_CONTROLLER + "userMatches";
    private static final String TEACHERS_URL = getRootURL() + APP_CONTROLLER + "userTeachers";
    private static final String BECOME_TEACHER_URL = getRootURL() + APP_CONTROLLER + "becomeTeacher";
    private static final String UPDATE_USERNAME_URL = getRootURL() + APP_CONTROLLER + "updateUsername";
    private static final String ON_POST_LOGIN_URL = getRootURL() + APP_CONTROLLER + "onPostLogin";
    private static final String SEND_CONFIRMATION_MAIL = getRootURL() + APP_CONTROLLER + "sendConfirmationMail";
    private static final String UPDATE_EMAIL_URL = getRootURL() + APP_CONTROLLER + "updateEmail";
    private static final String UPDATE_COUNTRY_URL = getRootURL() + APP_CONTROLLER + "updateCountry";
    private static final String UPDATE_NOTIFICATION_SETTING_URL = getRootURL() + APP_CONTROLLER + "updateNotificationSetting";
    private static final String UPDATE_BIRTHYEAR_URL = getRootURL() + APP_CONTROLLER + "updateBirthyear";
    private static final String UPDATE_LANGUAGESTOLEARN_URL = getRootURL() + APP_CONTROLLER + "updateLanguagesToLearn";
    private static final String UPDATE_LANGUAGESTOTEACH_URL = getRootURL() + APP_CONTROLLER + "updateLanguagesToTeach";
    private static final String UPDATE_PREFERRED_TIME_URL = getRootURL() + APP_CONTROLLER + "updatePreferredTime";
    private static final String UPDATE_DESCRIPTION_URL = getRootURL() + APP_CONTROLLER + "updateDescription";
    private static final String UPLOAD_IMAGE_URL = getRootURL() + APP_CONTROLLER + "uploadImage";
    private static final String UPLOAD_VOICE_MESSAGE_URL = getRootURL() + APP_CONTROLLER + "uploadVoiceMessage";
    private static final String CREATE_SUGGESTION_URL = getRootURL() + APP_CONTROLLER + "createSuggestion";
    private static final String BLOCK_USER_URL = getRootURL() + APP_CONTROLLER + "blockUser";
    private static final String IS_USER_LOGGED_IN_URL = getRootURL() + APP_CONTROLLER + "isUserLoggedIn";
    private static final String UNBLOCK_USER_URL = getRootURL() + APP_CONTROLLER + "unblockUser";
    private static final String ACCEPT_SUGGESTION_URL = getRootURL() + APP_CONTROLLER + "acceptSuggestion";
    private static final String CANCEL_SUGGESTION_URL = getRootURL() + APP_CONTROLLER + "cancelSuggestion";
    private static final String CANCEL_DRASALOR_URL = getRootURL() + APP_CONTROLLER + "cancelDrasalor";
    private static final String SEND_MESSAGE_URL = getRootURL() + APP_CONTROLLER + "sendMessage";
    private static final String COMPLETE_SIGNUP_URL = getRootURL() + APP_CONTROLLER + "completeSignup";
    private static final String SET_GCM_REGISTRATIONID_URL = getRootURL() + APP_CONTROLLER + "setGCMRegistrationId";
    private static final String LATEST_NEWS_URL = getRootURL() + APP_CONTROLLER + "latestNews";
    private static final String UNSEEN_SUGGESTIONS_URL = getRootURL() + APP_CONTROLLER + "unseenSuggestions";
    private static final String UNSEEN_MESSAGES_URL = getRootURL() + APP_CONTROLLER + "unseenMessages";
    private static final String NEEDS_FORCE_UPDATE = getRootURL() + APP_CONTROLLER + "needsForceUpdate";
    private static final String TIMELINE_ENTRIES_URL = getRootURL() + APP_CONTROLLER + "timelineEntries";
    private static final String BUDDIES_URL = getRootURL() + APP_CONTROLLER + "userBuddies";
    private static final String DATE_TIME_SELECTOR_URL = getRootURL() + APP_CONTROLLER + "dateTimeSelector";
    private static final String CHAT_PARTNERS_URL = getRootURL() + APP_CONTROLLER + "userChatPartners";
    private static final String UPCOMING_QUAZZELS_URL = getRootURL() + APP_CONTROLLER + "upcomingQuazzels";
    private static final String UPCOMING_SUGGESTIONS_URL = getRootURL() + APP_CONTROLLER + "upcomingSuggestions";
    private static final String MISSED_CALLS_URL = getRootURL() + APP_CONTROLLER + "missedCalls";
    private static final String COUNTRIES_URL = getRootURL() + APP_CONTROLLER + "countries";
    private static final String LANGUAGES_URL = getRootURL() + APP_CONTROLLER + "languages";
    private static final String JOIN_DRASALOR_URL = getRootURL() + APP_CONTROLLER + "joinDrasalor";
    private static final String PROFILE_URL = getRootURL() + APP_CONTROLLER + "userProfile";
    private static final String PROFILE_BY_ID_URL = getRootURL() + APP_CONTROLLER + "userProfileById";
    private static final String DRASALOR_BY_ID_URL = getRootURL() + APP_CONTROLLER + "drasalorById";
    private static final String NOTIFICATION_SETTINGS = getRootURL() + APP_CONTROLLER + "notificationSettings";
    private static final String CONFIG_URL = getRootURL() + APP_CONTROLLER + "config";
    private static final String IS_PROFILE_COMPLETE_URL = getRootURL() + APP_CONTROLLER + "isProfileComplete";

    /**
     * Only PRODUCTION selects the production root; DEVELOPMENT and any other value fall through to
     * the development root. Both roots end in "/", so paths such as "login/mobile/" are appended
     * directly.
     */
    public static String getRootURL() {
        String rootURL;
        switch (Config.environment) {

            case PRODUCTION:
                rootURL = "https://www.app.example/";
                break;

            case DEVELOPMENT:
            default:
                rootURL = "http://edit.app.example/";
                break;
        }

        return rootURL;
    }

    public static String getConfigURL() {
        return CONFIG_URL;
    }
    public static String getSetLimitedAccessFalseUrl(){
        return SET_LIMITED_ACCESS_FALSE_URL;
    }
    public static String getLoginURL() {
        return LOGIN_URL;
    }

    /**
     * Example: utcDelta 3600 gives SET_UTCDELTA_URL + "&utcDelta=3600".
     */
    public static String getSetUserUTCDeltaURL(long utcDelta) {
        return SET_UTCDELTA_URL + "&utcDelta=" + utcDelta;
    }

    /**
     * The hash is appended exactly as given; only the free-text parameters further down go through
     * encodeParam.
     */
    public static String getMatchesURL(String hash) {
        return MATCHES_URL + "&hash=" + hash;
    }

    public static String getBecomeTeacherUrl() {
        return BECOME_TEACHER_URL;
    }

    public static String getTeachersURL(String hash) {
        return TEACHERS_URL + "&hash=" + hash;
    }

    /**
     * Encoding keeps spaces, "&" and "=" in the username from splitting or ending the query
     * string.
     */
    public static String getUpdateUserNameURL(String username) {
        return UPDATE_USERNAME_URL + "&username=" + encodeParam(username);
    }

    public static String getUpdateEmailURL(String email) {
        return UPDATE_EMAIL_URL + "&email=" + encodeParam(email);
    }

    public static String getSendConfirmationMailURL() {
        return SEND_CONFIRMATION_MAIL;
    }

    public static String getOnPostLoginUrl() {
        return ON_POST_LOGIN_URL;
    }

    /**
     * Only the country's id goes into the URL, so country must be non-null.
     */
    public static String getUpdateCountryURL(Country country) {
        return UPDATE_COUNTRY_URL + "&country=" + country.getId();
    }

    /**
     * Both id and state are appended in their plain string form.
     */
    public static String getUpdateNotificationSettingURL(NotificationSetting setting) {
        return UPDATE_NOTIFICATION_SETTING_URL + "&id=" + setting.getId() + "&state=" + setting.getState();
    }

    public static String getUpdateBirthyearURL(int birthyear) {
        return UPDATE_BIRTHYEAR_URL + "&birthyear=" + birthyear;
    }

    /**
     * Joins the ids with commas and leaves no trailing comma, because i marks the last element.
     * Ids 3, 7, 12 give "languagesIds=3,7,12"; an empty list gives "languagesIds=" with an empty
     * value.
     */
    public static String getUpdateLanguagesToLearnURL(List<Language> languagesToLearn) {
        String languagesIds = "";
        int i = 0;
        for (Language language : languagesToLearn) {
            languagesIds += language.getId();
            if (i + 1 < languagesToLearn.size()) {
                languagesIds += ",";
            }
            i++;
        }
        return UPDATE_LANGUAGESTOLEARN_URL + "&languagesIds=" + languagesIds;
    }

    /**
     * Same comma join as getUpdateLanguagesToLearnURL; if one format changes, the other should
     * change with it.
     */
    public static String getUpdateLanguagesToTeachURL(List<Language> languagesToTeach) {
        String languagesIds = "";
        int i = 0;
        for (Language language : languagesToTeach) {
            languagesIds += language.getId();
            if (i + 1 < languagesToTeach.size()) {
                languagesIds += ",";
            }
            i++;
        }
        return UPDATE_LANGUAGESTOTEACH_URL + "&languagesIds=" + languagesIds;
    }

    /**
     * The hours are sent exactly as the PreferredTime holds them; this method checks no range.
     */
    public static String getUpdatePreferredTimeURL(PreferredTime preferredTime) {
        return UPDATE_PREFERRED_TIME_URL + "&minHour=" + preferredTime.getMinHour() + "&maxHour=" + preferredTime.getMaxHour();
    }

    public static String getUpdateDescriptionURL(String description) {
        return UPDATE_DESCRIPTION_URL + "&description=" + encodeParam(description);
    }

    public static String getUploadImageURL() {
        return UPLOAD_IMAGE_URL;
    }

    public static String getUploadVoiceMessageURL() {
        return UPLOAD_VOICE_MESSAGE_URL;
    }

    /**
     * The boolean renders as "true" or "false". For example 42, 5000 and false give
     * "&idRequestedUser=42&timeInMillis=5000&isInstant=false".
     */
    public static String getCreateSuggestionURL(int idRequestedUserId, long timeInMillis,
                                                boolean isInstant) {
        return CREATE_SUGGESTION_URL + "&idRequestedUser=" + idRequestedUserId + "&timeInMillis=" + timeInMillis
                + "&isInstant=" + isInstant;
    }

    public static String getBlockUserURL(int targetUserId) {
        return BLOCK_USER_URL + "&targetUserId=" + targetUserId;
    }

    public static String getIsUserLoggedInUrl() {
        return IS_USER_LOGGED_IN_URL;
    }

    public static String getWelcomeURL() {
        return WELCOME_URL;
    }

    public static String getUnblockUserURL(int targetUserId) {
        return UNBLOCK_USER_URL + "&targetUserId=" + targetUserId;
    }

    public static String getAcceptSuggestionURL(int suggestionId) {
        return ACCEPT_SUGGESTION_URL + "&suggestionId=" + suggestionId;
    }

    public static String getJoinDrasalorURL(int drasalorId) {
        return JOIN_DRASALOR_URL + "&drasalorId=" + drasalorId;
    }

    public static String getCancelSuggestionURL(int suggestionId) {
        return CANCEL_SUGGESTION_URL + "&suggestionId=" + suggestionId;
    }

    public static String getCancelDrasalorURL(int drasalorId) {
        return CANCEL_DRASALOR_URL + "&drasalorId=" + drasalorId;
    }

    /**
     * Only the free text is encoded; the numeric target id needs no encoding.
     */
    public static String getSendMessageURL(int userTarget, String text) {
        return SEND_MESSAGE_URL + "&userTarget=" + userTarget + "&text=" + encodeParam(text);
    }

    public static String getCompleteSignupURL() {
        return COMPLETE_SIGNUP_URL;
    }

    /**
     * The error text is encoded so that arbitrary message characters survive in the query.
     */
    public static String getReportErrorURL(String error) {
        return REPORT_ERROR_URL + "&message=" + encodeParam(error);
    }

    /**
     * Both ids are appended as given, without encodeParam.
     */
    public static String getSetGCMRegistrationIdURL(String registrationId, String deviceId) {
        return SET_GCM_REGISTRATIONID_URL + "&registrationId=" + registrationId + "&deviceId=" + deviceId;
    }

    /**
     * URLEncoder form-encodes the value, so "a b&c" becomes "a+b%26c". Only if UTF-8 were
     * unsupported is the stack trace printed and the raw value returned.
     */
    private static String encodeParam(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The optional parts are added only when non-null. userId 5, typeFilter null and fromId 20
     * give "&userId=5&fromId=20". typeFilter is not passed through encodeParam.
     */
    public static String getTimelineEntriesURL(int userId, String typeFilter, Integer fromId) {
        String url = TIMELINE_ENTRIES_URL + "&userId=" + userId;
        if (typeFilter != null) {
            url += "&typeFilter=" + typeFilter;
        }
        if (fromId != null) {
            url += "&fromId=" + fromId;
        }
        return url;
    }

    public static String getLatestNewsURL() {
        return LATEST_NEWS_URL;
    }

    public static String getBuddiesURL(String hash) {
        return BUDDIES_URL + "&hash=" + hash;
    }

    public static String getUnseenMessagesURL() {
        return UNSEEN_MESSAGES_URL;
    }

    public static String getNeedsForceUpdateURL() {
        return NEEDS_FORCE_UPDATE;
    }

    public static String getUnseenSuggestionsURL() {
        return UNSEEN_SUGGESTIONS_URL;
    }

    public static String getDateTimeSelectorUrl(int targetUserId) {
        return DATE_TIME_SELECTOR_URL + "&targetUserId=" + targetUserId;
    }

    public static String getChatPartnersURL() {
        return CHAT_PARTNERS_URL;
    }

    public static String getAppRtcURL() {
        return APPRTC_URL;
    }

    public static String getUpcomingQuazzelsURL(String hash) {
        return UPCOMING_QUAZZELS_URL + "&hash=" + hash;
    }

    public static String getUpcomingSuggestionsURL(String hash) {
        return UPCOMING_SUGGESTIONS_URL + "&hash=" + hash;
    }

    public static String getMissedCallsUrl(String hash) {
        return MISSED_CALLS_URL + "&hash=" + hash;
    }

    public static String getCountriesURL() {
        return COUNTRIES_URL;
    }

    public static String getTermsAndConditionsURL() {
        return TERMS_AND_CONDITION_URL;
    }

    public static String getLanguagesURL() {
        return LANGUAGES_URL;
    }

    public static String getProfileURL() {
        return PROFILE_URL;
    }

    public static String getProfileByIdURL(int profileId) {
        return PROFILE_BY_ID_URL + "&profileId=" + profileId;
    }

    public static String getDrasalorByIdURL(int drasalorId) {
        return DRASALOR_BY_ID_URL + "&drasalorId=" + drasalorId;
    }

    public static String getNotificationSettingsURL() {
        return NOTIFICATION_SETTINGS;
    }

    public static String getIsProfileCompleteURL() {
        return IS_PROFILE_COMPLETE_URL;
    }



    /**
     * Any exception while parsing, such as a body that is not a JSON array, is printed and null is
     * returned, so callers must null-check the result.
     */
    public static JSONArray getJSONArrayFromResult(String result) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect on the output. The Base64 text goes
     * into the "image" form field. The POST goes straight to UPLOAD_IMAGE_URL, not through the
     * SecurityUtil token step of getResultFromURL, and HTTPRequestService's answer is returned
     * unchanged.
     */
    public static String uploadImage(Context context, Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 90, baos);
        byte[] byte_arr = baos.toByteArray();
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("image", image_str);

        String response = HTTPRequestService.requestUrl(context, UPLOAD_IMAGE_URL, "POST", HTTPRequestService.createQueryStringForParameters(params));
        Log.d("backendService", "trying to upload a file. Answer is:" + response);
        return response;

    }

    /**
     * Reads the recorded file into a byte array sized by the file's length, Base64-encodes it, and
     * posts it with the target user and duration. If reading fails, it returns null and sends
     * nothing.
     */
    public static String uploadVoiceMessage(Context context, String recordedFile, int targetUserId, long duration) {
        //read file and base64 encode it
        File sourceFile = new File(recordedFile);
        boolean readyToSend = true;
        String encodedMessage = null;

        try {
            FileInputStream fileInputStreamReader = new FileInputStream(sourceFile);
            byte[] bytes = new byte[(int) sourceFile.length()];
            fileInputStreamReader.read(bytes);
            fileInputStreamReader.close();
            encodedMessage = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so a missing file also lands
            // here.
            readyToSend = false;
        }

        // A failed read is logged and nothing is sent.
        if (!readyToSend) {
            Log.e("backendService", "Could not send: " + recordedFile);
            return null;
        }

        //and throw it to the backend...
        HashMap<String, String> params = new HashMap<String, String>();
        // Concatenating with "" turns the numbers into the strings that the parameter map
        // requires.
        params.put("targetUserId", targetUserId + "");
        params.put("duration", duration + "");
        params.put("voiceMessage", encodedMessage);

        Log.d("backendService", "REQ=" + HTTPRequestService.createQueryStringForParameters(params));

        // Like uploadImage, this posts to the bare URL, without a security token.
        String res = HTTPRequestService.requestUrl(context, UPLOAD_VOICE_MESSAGE_URL, "POST", HTTPRequestService.createQueryStringForParameters(params));
        Log.d("backendService", "trying to upload a file. Answer is:" + res);
        return res;
    }

    /**
     * SecurityUtil either returns the URL unchanged or returns a different string carrying a
     * token. That difference alone decides the "[SECURED]" log label. When nothing was added, both
     * strings are equal, so the URL that is requested is the same either way.
     */
    public static String getResultFromURL(Context context, String serviceUrl) {
        String urlToCall = SecurityUtil.getURLwithSecurityToken(serviceUrl);
        boolean secured;
        // equals compares the string contents, so an unchanged URL is never counted as secured.
        if (!serviceUrl.equals(urlToCall)) {
            secured = true;
        } else {
            secured = false;
        }

        String result;
        if (secured) {
            Log.d("backendservice", "[SECURED] Calling url " + urlToCall);
            result = requestWebService(urlToCall, context);
        } else {
            Log.d("backendservice", "Calling url " + serviceUrl);
            result = requestWebService(serviceUrl, context);
        }

        // A null result from a failed request passes through untouched; only real bodies lose
        // their surrounding whitespace.
        if (result != null) {
            result = result.trim();
        }

        Log.d("backendService", "answer from backend:" + result + " for url:" + serviceUrl);

        return result;
    }

    /**
     * Performs a plain GET (HttpURLConnection's default method) and returns the body only for 200.
     * A 401 or 403 starts RedirectToStartTask and returns null. Any other status, a malformed URL,
     * a timeout or another IOException also yields null.
     */
    public static String requestWebService(String serviceUrl, Context context) {
        // Runs before any connection opens, because the keep-alive property only affects
        // connections created after it is set.
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        URL urlToRequest = null;
        InputStream in = null;

        String finalResponse = null;

        try {
            //create connection
            urlToRequest = new URL(serviceUrl);
            urlConnection = (HttpURLConnection)
                    urlToRequest.openConnection();
            urlConnection.setDoInput(true);

            //don't you use the render cache please.
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Cache-Control", "no-cache");

            // These fixed values go out as the version-code and version-name headers on every GET.
            int versionCode = 10;
            String versionName = "1.8";

            Log.d("BackendService", "VersionCode: " + versionCode + " versionName: " + versionName);
            urlConnection.setRequestProperty("version-code", String.valueOf(versionCode));
            urlConnection.setRequestProperty("version-name", versionName + "");


            //set the timeout
            urlConnection.setConnectTimeout(2000);
            urlConnection.setReadTimeout(3000);

            //set the session id
            String mCookie = UserSettings.getSessionCookie(context);

            // The stored session cookie is sent as the whole Cookie header, unchanged.
            urlConnection.setRequestProperty("Cookie", mCookie);


            //send the get and get the result
            int responseCode = urlConnection.getResponseCode();

            if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (responseCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                // On 401 or 403 the body is not read, so the caller receives null after the
                // redirect has been started.
                RedirectToStartTask.redirectToStart(context);
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                finalResponse = getResponseText(in);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return finalResponse;
    }


    /**
     * Reads the whole stream into a single string.
     */
    private static String getResponseText(InputStream inStream) {
        Scanner scanner = new Scanner(inStream);
        // "\\A" matches only at the start of input, so the whole body comes back as one token. An
        // empty body has no token and gives "".
        String result = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        // Closing the Scanner also closes inStream, so the later in.close() in requestWebService
        // is a second close of an already closed stream.
        scanner.close();
        return result;
    }

    /**
     * Turns off HTTP keep-alive on platform versions before Froyo.
     */
    private static void disableConnectionReuseIfNecessary() {
        // Build.VERSION.SDK is a string, so it is parsed to an int before comparing with the FROYO
        // API level.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }


}
