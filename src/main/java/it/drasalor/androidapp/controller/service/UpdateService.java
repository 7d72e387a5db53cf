/*
 * Stores one static flag saying whether a forced update is required; it defaults to false and is
 * not synchronized.
 */
package it.drasalor.androidapp.controller.service;

public class UpdateService {

    private static boolean needsForceUpdate;


    public static boolean needsForceUpdate() {
        return needsForceUpdate;
    }

    public static void setNeedsForceUpdate(boolean needsForceUpdate) {
        UpdateService.needsForceUpdate = needsForceUpdate;
    }
}
