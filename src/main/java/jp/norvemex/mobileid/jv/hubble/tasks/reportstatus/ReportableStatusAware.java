package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.util.Collection;

/** A pack whose install result is reported: its id, version, contents and client-app result. */
public interface ReportableStatusAware {
    String getPackId();

    String getVersion();

    boolean isCorePack();

    /** The result of the ID client app update in the pack, or null when it holds none. */
    Boolean getIDClientReportStatus();

    Collection<ReportableContentAware> getReportableContentList();
}
