package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

/** A content of a pack whose install result is reported. */
public interface ReportableContentAware {
    String getContentId();

    String getVersion();

    boolean isIDClientApp();

    int getInstallReasonCode();

    String getInstallReason();
}
