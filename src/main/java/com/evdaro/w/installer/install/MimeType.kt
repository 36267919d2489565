/*
 * Wraps a MIME type string, defaulting to generic binary application/octet-stream.
 */
package com.evdaro.w.installer.install

data class MimeType(val value: String = "application/octet-stream")
