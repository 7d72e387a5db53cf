/*
 * Holds the fully qualified C2D_MESSAGE permission name as a string constant.
 */
package it.drasalor.androidapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.drasalor.androidapp.permission.C2D_MESSAGE";
    }
}
