/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.evdaro.w.installer;

public final class Manifest
{
    public static final class permission
    {
        public static final String SET_PREFERRED_APPLICATIONS = "com.evdaro.permission.SET_PREFERRED_APPLICATIONS";
        public static final String CONTENT_PROVIDER = "com.evdaro.permission.CONTENT_PROVIDER";
                
    }
}
