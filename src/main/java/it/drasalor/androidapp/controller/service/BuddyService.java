/*
 * Caches the user's buddy list, a lookup from profile id to buddy, and a hash string, all held in
 * static fields and accessed only through class-synchronized methods. setBuddies replaces the
 * list, indexes each buddy and registers its profile with UserProfileService.
 */
package it.drasalor.androidapp.controller.service;

import it.drasalor.androidapp.model.Buddy;

import java.util.HashMap;
import java.util.List;

public class BuddyService {
    private static List<Buddy> userBuddies;
    private static String buddiesHash="";

    //key = userProfileId, value = Buddy
    private static HashMap<Integer, Buddy> buddiesHashMap = new HashMap<Integer, Buddy>();

    public synchronized static List<Buddy> getBuddies() {
        return userBuddies;
    }

    /**
     * Map entries are only added or overwritten, never cleared, so a buddy dropped from a new list
     * stays reachable through getBuddy.
     */
    public synchronized static void setBuddies(List<Buddy> buddies) {
        userBuddies=buddies;
        for (Buddy buddy:buddies){
            putInUserBuddyMap(buddy);
            UserProfileService.putInUserProfileMap(buddy.getUserProfile());
        }
    }

    public synchronized static void putInUserBuddyMap(Buddy buddy) {
        buddiesHashMap.put(buddy.getUserProfile().getId(),buddy);
    }

    public synchronized static Buddy getBuddy(int userProfileId){
        return buddiesHashMap.get(userProfileId);
    }

    /**
     * After a reset, getBuddiesHash returns null rather than the initial empty string.
     */
    public synchronized static void resetBuddiesHash() {
        buddiesHash=null;
    }

    public synchronized static String getBuddiesHash(){
        return buddiesHash;
    }

    public synchronized static void setBuddiesHash(String buddiesHash) {
        BuddyService.buddiesHash=buddiesHash;
    }
}
