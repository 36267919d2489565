package jp.norvemex.mobileid.installer.enterprise;

import static jp.norvemex.mobileid.installer.interfaces.DataParameter.ErrorCode.PACK_INSTALL_BAD_CONTENT;
import static jp.norvemex.mobileid.installer.interfaces.DataParameter.ErrorCode.PACK_INSTALL_BAD_CONTENT_SENDTOURI;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.installer.pack.model.MtsPackListGson;
import jp.norvemex.mobileid.installer.util.Util;

/**
 * Sends already unpacked pack content to a content-provider URI named in the content's "sendToUri"
 * attribute. Failures are recorded on the content as an install reason code plus reason, never
 * thrown to the caller.
 */
public class BusinessHomeScreenHelper
{
    /**
     * Created eagerly when the class loads. The constructor is protected, so subclasses can exist
     * but callers outside the package use instance().
     */
    private final static BusinessHomeScreenHelper mSingleton = new BusinessHomeScreenHelper();
    private final Logger log = Logger.getLogger(BusinessHomeScreenHelper.class);

    protected BusinessHomeScreenHelper()
    {
    }

    public static BusinessHomeScreenHelper instance()
    {
        return mSingleton;
    }

    // Resolve the URI that defines where the file should be sent. If the attribute is present
    // but its scheme or authority is missing or invalid, the failure code is set on the content.
    //
    // Expects JSON attributes formatted as:
    // { "sendToUri" : { "authority" : "jp.norvemex.mobileid.stksync.mtsprocess",
    //                   "scheme" : "content" }}
    //
    // @param content Content object holding target URI.
    //
    // @return Full URI or empty string if unable to resolve.
    public String extractSendToUri(MtsPackListGson.PackMts.Content content)
    {
        // Stays empty unless both fields are valid. A missing attribute also yields an empty
        // string, but with no failure recorded.
        StringBuilder uriBuilder = new StringBuilder();
        Object uriAttrObj = content.getAttributeObject("sendToUri");
        if (uriAttrObj != null)
        {
            try {
                // A non-Map attribute, or a non-String value read below, throws
                // ClassCastException. The catch reports that as bad content.
                @SuppressWarnings("unchecked")
                Map<String, String> uriAttr = (Map<String, String>) uriAttrObj;

                String scheme = uriAttr.get("scheme");
                String authority = uriAttr.get("authority");
                if ((scheme == null) || scheme.length() == 0 || (authority == null) || authority.length() == 0) {
                    // Missing or empty scheme or authority fields.
                    content.setInstallReasonCode(PACK_INSTALL_BAD_CONTENT);
                    content.setInstallReason(PACK_INSTALL_BAD_CONTENT_SENDTOURI);
                } else {
                    // Build URI.
                    uriBuilder.append(scheme)
                              .append("://")
                              .append(authority)
                              .append("/")
                              .append(content.getFileName());
                }
            } catch (Exception ex) {
                // Un-parseable data in the attribute field, report.
                content.setInstallReasonCode(PACK_INSTALL_BAD_CONTENT);
                content.setInstallReason(PACK_INSTALL_BAD_CONTENT_SENDTOURI);
            }
        }
        // The URI, or empty string if not found.
        return uriBuilder.toString();
    }

    // Copy this file to the URI passed in. Uses simple copy to stream implementation.
    //
    // @param content Content object holding information on file to send.
    public void sendFile(MtsPackListGson.PackMts.Content content)
    {
        // Get target URI. If it's empty nothing is sent.
        String targetUriString = extractSendToUri(content);
        // An empty result covers two cases: no attribute at all, or a bad attribute whose failure
        // was already recorded.
        if (targetUriString.length() > 0) {
            Uri targetUri = Uri.parse(targetUriString);
            // File has its file name in the stored path.
            File tempFile = new File(content.getStoredPath());
            BufferedOutputStream outputStream = null;
            // Starts false, so any exception or a false copy result leaves the failure recorded in
            // finally.
            boolean isOk = false;
            try {
                if (log.isDebugLoggable())
                    log.d("sendFile(Content): Opening URI for writing = " + targetUri.toString());

                // Use a content resolver to get an output stream for the target.
                outputStream = new BufferedOutputStream(Util.getApplication().getContentResolver().openOutputStream(targetUri, "w"));
                // Copy from MTS content package (already unpacked). The output stream is
                // closed on all paths here.
                isOk = Util.copyFileToOutputStream(tempFile, outputStream);
            } catch (FileNotFoundException ex) {
                // Report a bad URI or general file not found error.
                log.i("sendFile(Content): ", ex);
            } catch (Exception ex) {
                // All others report.
                log.i("sendFile(Content): ", ex);
            } finally {
                if (isOk) {
                    // Everything seems to have worked.
                } else {
                    // Signal a final undetermined error.
                    content.setInstallReasonCode(PACK_INSTALL_BAD_CONTENT);
                    content.setInstallReason(PACK_INSTALL_BAD_CONTENT_SENDTOURI);
                }

                // Turn off output stream to target before we exit. Must not throw.
                if (outputStream != null) {
                    // Close errors are only logged. They do not change the recorded outcome.
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        log.i("sendFile(Content): ", ex);
                    }
                }
            }
        }
    }
}
