/*
 * Declares a checked exception that adds nothing to Exception but a fixed serialization version.
 */
package com.evdaro.w.installer.util.aes;

public class AuthExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

}
