/*
 * Gson data holder for a version list: each PackVersion pairs a pack id with a version string and
 * a status code string.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

/**
 * モバイルMTSサーバのpackVersionListJsonのPOJO.
 *
 */
public class MtsPackVersionListGson implements Serializable {

    @SerializedName("versions")
    private Vector<PackVersion> mPackVersionList;

    /**
     * Returns the "versions" list as deserialized, which is null when the key is absent.
     */
    public Vector<PackVersion> getPackList() {
        return mPackVersionList;
    }

    public class PackVersion implements Serializable {

        @SerializedName("id")
        private String packId;
        @SerializedName("version")
        private String version;
        @SerializedName("statusCode")
        private String statusCode;

        public String getPackId() {
            return packId;
        }

        public String getVersion() {
            // A missing version reads as "-1", built with String.valueOf(-1).
            return (version == null) ? String.valueOf(-1) : version;
        }

        public String getStatusCode() {
            return statusCode;
        }


    } // PackVersion

}
