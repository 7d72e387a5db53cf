/*
 * Holds the two backend root URLs and process-wide settings that the static block sets to
 * production, teacher feature off and voice messages on. These fields are public and not final, so
 * any code can change them at runtime.
 */
package it.drasalor.androidapp.config;

public class Config {
    public static final String PRODUCTION_ROOT_URL = "https://www.backend.example/";

    public static final String DEVELOPMENT_ROOT_URL = "http://edit.backend.example/";

    public static Environment environment;
    
    public static Boolean TEACHER_FEATURE_TOGGLE_STATE;

    public static Boolean VOICE_MESSAGE_FEATURE_TOGGLE_STATE;

    public enum Environment {
        PRODUCTION,
        DEVELOPMENT
    }

    static {
        environment = Environment.PRODUCTION;

        TEACHER_FEATURE_TOGGLE_STATE = false;

        VOICE_MESSAGE_FEATURE_TOGGLE_STATE = true;

    }
}
