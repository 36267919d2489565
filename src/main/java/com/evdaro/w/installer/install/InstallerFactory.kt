/*
 * Maps a Content's type to the Installer2 subclass that handles it: applications, wallpapers and
 * ringtones each get their own installer, and every other type gets UnknownFileInstaller.
 */
package com.evdaro.w.installer.install

import com.evdaro.w.installer.model.api.Content
import java.io.File
import java.net.URLConnection

object InstallerFactory {
    private val DEFAULT_MIME_TYPE = "application/octet-stream"

    fun create(content: Content): Installer2 {
        return selectInstaller(content)
    }

    /**
     * Guesses the type from the file's leading bytes and falls back to MimeType()'s default when
     * no guess is made; use closes the stream even on the early return.
     */
    private fun detectMimeType(file: File): MimeType {
        file.inputStream()
                .use {
                    val mimeType = URLConnection.guessContentTypeFromStream(it)

                    return if (mimeType != null) {
                        MimeType(mimeType)
                    } else {
                        MimeType()
                    }
                }
    }

    private fun selectInstaller(content: Content): Installer2 {
        val installer = when (content.type) {
            Content.ContentType.APPLICATION -> PackageInstall()
            Content.ContentType.WALLPAPER -> WallpaperInstall()
            Content.ContentType.RINGTONE -> RingtoneInstaller()
            else -> UnknownFileInstaller()
        }

        return installer
    }
}
