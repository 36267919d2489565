/*
 * Holds a file-private key string for device branding status.
 */
package com.evdaro.installer.usecase

private const val BRANDING_STATUS_KEY = "DeviceBrandingStatus"
