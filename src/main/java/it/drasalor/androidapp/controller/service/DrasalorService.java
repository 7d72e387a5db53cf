/*
 * Holds in-memory state for drasalors and suggestions: the upcoming and missed lists, the current
 * drasalor, per-user date-time selectors and a hash string for each list. Setting a list or the
 * current drasalor also indexes its items by id, so getDrasalorById and getSuggestionById find
 * anything that came in through a setter. connectToDrasalorRoom turns a drasalor into a call by
 * launching CallActivity with the backend room URL and the drasalor's media reference.
 */
package it.drasalor.androidapp.controller.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import it.drasalor.androidapp.apprtc.CallActivity;
import it.drasalor.androidapp.model.DateTimeSelector;
import it.drasalor.androidapp.model.Drasalor;
import it.drasalor.androidapp.model.Suggestion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class DrasalorService  {

    private static Drasalor currentDrasalor;
    /**
     * Maps suggestion id to suggestion and is filled from both upcoming suggestions and missed
     * calls. A duplicate id replaces the earlier entry, and entries are never removed.
     */
    private static HashMap<Integer, Suggestion> suggestionHashmap =
            new HashMap<Integer, Suggestion>();
    /**
     * Maps drasalor id to drasalor. A later put with the same id overwrites the earlier one, and
     * nothing removes entries.
     */
    private static HashMap<Integer, Drasalor> drasalorHashMap = new HashMap<Integer, Drasalor>();
    private static List<Drasalor> upcomingQuazzels;
    private static List<Suggestion> upcomingSuggestions;
    private static List<Suggestion> missedCalls;
    /**
     * These three hashes start as empty strings and are only stored and returned here, through
     * unsynchronized accessors.
     */
    private static String quazzelsHash = "";
    private static String suggestionsHash = "";
    private static String missedCallsHash = "";
    /**
     * For each target user profile id, holds selectors sorted by their day date-time.
     */
    private static HashMap<Integer, TreeMap<Date, DateTimeSelector>> dateTimeSelectors = new HashMap<>();


    public static synchronized List<Drasalor> getUpcomingQuazzels() {
        return upcomingQuazzels;
    }

    public static synchronized void setUpcomingQuazzels(List<Drasalor> upcomingQuazzels) {
        DrasalorService.upcomingQuazzels = upcomingQuazzels;
        putInDrasalorMap(DrasalorService.upcomingQuazzels);
    }

    /**
     * Returns null for a user who has never had a selector set.
     */
    public static synchronized TreeMap<Date, DateTimeSelector> getDateTimeSelector(
            int targetUserProfileId) {
        return dateTimeSelectors.get(targetUserProfileId);
    }

    /**
     * Creates the per-user map on first use. A selector with the same day date-time as an existing
     * one replaces it.
     */
    public static synchronized void setDateTimeSelector(int targetUserProfileId, DateTimeSelector selector) {
        TreeMap<Date, DateTimeSelector> selectors = getDateTimeSelector(targetUserProfileId);
        if(selectors == null) {
            selectors = new TreeMap<Date, DateTimeSelector>();
            dateTimeSelectors.put(targetUserProfileId, selectors);
        }
        selectors.put(selector.getDayDateTime(), selector);
    }

    public static synchronized Drasalor getDrasalorById(int id) {
        return drasalorHashMap.get(id);
    }

    public static synchronized Suggestion getSuggestionById(int id) {
        return suggestionHashmap.get(id);
    }

    /**
     * The room URL comes from the backend, and the room id comes from the drasalor's media
     * reference. FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
     */
    public static synchronized void connectToDrasalorRoom(Context context, Drasalor drasalor) {
        Intent intent = new Intent(context, CallActivity.class);

        // The drasalor's media reference is used as the call room id
        String roomId = drasalor.getMediaReference();
        String roomUrl = BackendService.getAppRtcURL();
        Uri uri = Uri.parse(roomUrl);
        intent.setData(uri);
        // Passes the room id under the org.appspot.apprtc keys, with loopback off, video on and
        // runtime 0.
        intent.putExtra("org.appspot.apprtc.ROOMID", roomId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", true);
        intent.putExtra("org.appspot.apprtc.RUNTIME", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Iterates the list, so a null list throws; each item goes through the single-item overload.
     */
    public static synchronized void putInDrasalorMap(List<Drasalor> quazzels) {
        for(Drasalor drasalor : quazzels) {
            putInDrasalorMap(drasalor);
        }
    }

    public static synchronized void putInDrasalorMap(Drasalor drasalor) {
        drasalorHashMap.put(drasalor.getId(), drasalor);
    }

    public static synchronized void putInSuggestionMap(List<Suggestion> suggestions) {
        for(Suggestion suggestion : suggestions) {
            putInSuggestionMap(suggestion);
        }
    }

    public static synchronized void putInSuggestionMap(Suggestion suggestion) {
        suggestionHashmap.put(suggestion.getId(), suggestion);
    }

    public static synchronized List<Suggestion> getUpcomingSuggestions() {
        return upcomingSuggestions;
    }

    public static synchronized void setUpcomingSuggestions(List<Suggestion> upcomingSuggestions) {
        DrasalorService.upcomingSuggestions = upcomingSuggestions;
        putInSuggestionMap(DrasalorService.upcomingSuggestions);
    }

    /**
     * Missed calls are stored as Suggestion objects in the same index as upcoming suggestions, so
     * an id present in both lists resolves to whichever was set last.
     */
    public static synchronized void setMissedCalls(List<Suggestion> missedCalls) {
        DrasalorService.missedCalls = missedCalls;
        putInSuggestionMap(DrasalorService.missedCalls);
    }

    public static synchronized List<Suggestion> getMissedCalls() {
        return missedCalls;
    }

    public static synchronized Drasalor getCurrentDrasalor() {
        return currentDrasalor;
    }

    /**
     * The drasalor is also stored by id, so passing null throws in putInDrasalorMap.
     */
    public static synchronized void setCurrentDrasalor(Drasalor currentDrasalor) {
        DrasalorService.currentDrasalor = currentDrasalor;
        putInDrasalorMap(DrasalorService.currentDrasalor);
    }

    public static String getQuazzelsHash() {
        return quazzelsHash;
    }

    public static void setQuazzelsHash(String quazzelsHash) {
        DrasalorService.quazzelsHash = quazzelsHash;
    }

    public static String getSuggestionsHash() {
        return suggestionsHash;
    }

    public static void setSuggestionsHash(String suggestionsHash) {
        DrasalorService.suggestionsHash = suggestionsHash;
    }

    public static String getMissedCallsHash() {
        return missedCallsHash;
    }

    public static void setMissedCallsHash(String missedCallsHash) {
        DrasalorService.missedCallsHash = missedCallsHash;
    }
}
