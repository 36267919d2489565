package com.evdaro.internal;

import android.content.Context;

/**
 * Stand-in for the carrier device library that reads the device's carrier properties by number
 * (1 MDN, 2 NAI, 14 UAProf URL, 30 MEID, 504 visual voicemail enabled). It answers with the Java
 * system property {@code com.evdaro.internal.<number>}; unset (as on a device that holds none of
 * them) it reads as null.
 */
public class SystemProperties {

    public SystemProperties(Context context) {
    }

    public String getString(int property) throws SystemPropertiesException {
        return System.getProperty("com.evdaro.internal." + property);
    }
}
