package com.evdaro.internal;

/**
 * Stand-in for the carrier device library's exception: a carrier property could not be read.
 */
public class SystemPropertiesException extends Exception {

    public SystemPropertiesException(String message) {
        super(message);
    }
}
