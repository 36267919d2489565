/*
 * Describes one downloadable item (application, ringtone or wallpaper) deserialized by Gson, adds
 * local install flags, and maps the item to a file on the device. getFileLocation picks the
 * storage directory by type and passes the name through resolveInside, which rejects names that
 * would escape that directory. ContentTypeConverter turns the type enum and string lists to and
 * from plain strings.
 */
package com.evdaro.w.installer.model.api

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type

data class Content(
    @SerializedName("id")
    @Expose
    var id: Long,

    @SerializedName("checksum")
    @Expose
    val checksum: String? = null,

    @SerializedName("size")
    @Expose
    var size: Int? = null,

    @SerializedName("url")
    @Expose
    var url: String? = null,

    @SerializedName("filename")
    @Expose
    var filename: String? = null,

    @SerializedName("ver")
    @Expose
    var ver: String? = null,

    @SerializedName("type")
    @Expose
    var type: ContentType,

    @SerializedName("packageName")
    @Expose
    var _package: String? = null,

    @SerializedName("installContentState")
    @Expose
    var installContentState: Int = 0,

    var jsonData: String,

    @SerializedName("priority")
    @Expose
    override var priority: String? = null,

    @SerializedName("isOTTData")
    @Expose
    var isOttData: Boolean = false,

    @SerializedName("appIconUrl")
    @Expose
    var appIconUrl: String? = null,

    @SerializedName("appName")
    @Expose
    var appName: String? = null,

    @SerializedName("correlationId")
    @Expose
    var correlationId: Long = 0L,

    @SerializedName("isAppUsed")
    @Expose
    var isAppUsed: Boolean = true,

    @SerializedName("transitionInfo")
    @Expose
    var description: String? = null,

    @SerializedName("transitionInfoTitle")
    @Expose
    var descriptionTitle: String? = null,

    ) : Grouped() {

    /**
     * These flags are declared outside the constructor, so equals, hashCode, copy and toString
     * ignore them.
     */
    var isToInstall = false

    var isInstalled = false

    var isToUninstall = false

    fun getFileLocation(context: Context): File {
        val installerDir = File(context.filesDir, "installer")
        // Created before use; mkdir's result is ignored, so a directory that already exists is
        // fine.
        installerDir.mkdir()

        // Ringtones go to the app's external files directory under their bare filename. Everything
        // else goes to filesDir/installer with the id as a prefix, e.g. id 7 and a.apk give
        // installer/7_a.apk. A null filename becomes the text "null".
        return if (type == ContentType.RINGTONE) {
            resolveInside(context.getExternalFilesDir(null), "$filename")
        } else {
            resolveInside(installerDir, "${id}_$filename")
        }
    }

    /**
     * Compares canonical paths so that names containing .. or links that lead out of base throw
     * SecurityException. For example, the ringtone filename ../x resolves beside the external
     * directory, not inside it, and is rejected.
     */
    private fun resolveInside(base: File?, name: String): File {
        val file = File(base, name)
        // When base is null (getExternalFilesDir returns null if external storage is unavailable),
        // the canonical working directory serves as the root.
        val root = (base ?: File("")).canonicalPath
        // Appending the separator stops a sibling such as installer2 from passing the prefix
        // check, and requires the file to lie strictly below root.
        if (!file.canonicalPath.startsWith(root + File.separator)) {
            throw SecurityException("Invalid content file name: $name")
        }
        return file
    }

    enum class ContentType(val value: String) {
        @SerializedName("APPLICATION")
        APPLICATION("APPLICATION"),

        @SerializedName("RINGTONE")
        RINGTONE("RINGTONE"),

        @SerializedName("WALLPAPER")
        WALLPAPER("WALLPAPER"),

        UNDEFINED("UNDEFINED")

    }

    class ContentTypeConverter {
        fun toString(value: ContentType?): String {
            return value?.toString() ?: ContentType.UNDEFINED.toString()
        }

        /**
         * valueOf needs an exact constant name. Null gives UNDEFINED, but an unknown string throws
         * IllegalArgumentException.
         */
        fun fromString(value: String?): ContentType {
            return value?.let {
                ContentType.valueOf(it)
            } ?: ContentType.UNDEFINED
        }

        fun toList(value: String?): List<String> {
            if (value == null) return emptyList()
            val type: Type = object : TypeToken<List<String>>() {}.type
            // Gson returns null for input such as the JSON literal null, which becomes an empty
            // list here.
            return if (Gson().fromJson<List<String>>(value, type) != null) Gson().fromJson(value, type) else emptyList()
        }

        /**
         * A null list serializes to the text null, which toList turns back into an empty list.
         */
        fun fromList(list: List<String>?): String {
            return Gson().toJson(list)
        }
    }
}
