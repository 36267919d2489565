/*
 * Collects status reports for one pack run and saves them through ReportStatusSerializer. Helpers
 * are shared per pack id through a static map. A caller fixes the run's State with
 * setStateOnlyOnce and may flag a download error, then adds statuses or calls logReportStatuses.
 * That method derives codes from the type, the success flag and the state, and hands the whole
 * collection to the serializer under the helper's creation-time identifier. Combinations with no
 * defined code produce no status at all.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.jv.hubble.tasks.reportstatus.ReportStatusSerializer.ReportStatusPersistState;

/**
 * This class tracks the statuses of:
 * package; content and ID client.
 *
 */
public class ReportStatusHelper {

    /**
     * Status codes reported to MTS.
     */
    public static final int CLIENT_UPDATE_SUCCESSFUL = 200;
    /**
     * Pack codes go in steps of ten: 100 to 130 for success and 140 to 160 for failure, with 170
     * and 180 for content failures; UNKNOWN_CODE 0 means nothing is reported.
     */
    private static final int PACK_INITIAL_INSTALL_SUCCESSFUL = 100;
    private static final int PACK_REINSTALL_SUCCESSFUL = 110;
    private static final int PACK_UPDATE_SUCCESSFUL = 120;
    private static final int PACK_UNINSTALLED_SUCCESSFUL = 130;

    private static final int PACK_INITIAL_INSTALL_FAILURE = 140;
    private static final int PACK_REINSTALL_FAILURE = 150;
    private static final int PACK_UPDATE_FAILURE = 160;
    private static final int CONTENT_DOWNLOAD_FAILURE = 170;
    private static final int CONTENT_INSTALL_FAILURE = 180;
    private static final int UNKNOWN_CODE = 0;

    public enum State {
        INITIAL_INSTALL,
        REINSTALL,
        UPDATE,
        UNINSTALL,
        UNKNOWN
    }

    /**
     * Each constant carries the short label written into ReportStatus.type, taken from the nested
     * enum constant's name: PACK gives "PCK", CONTENT "CNT" and ID_CLIENT "GEN".
     */
    public enum Type {
        PACK(MtsReportStatusType.PCK),
        CONTENT(MtsReportStatusType.CNT),
        ID_CLIENT(MtsReportStatusType.GEN);
        private enum MtsReportStatusType{
            PCK,CNT,GEN
        }
        private MtsReportStatusType mtsType;

        private Type(MtsReportStatusType type) {
            this.mtsType = type;
        }

        public String getMtsReportStatusType() {
            return mtsType.name();
        }
    }

    /**
     * Only ever switched to true by setErrorOccurredDuringDownload and never cleared in this
     * class, so once it is set every later failed content status uses CONTENT_DOWNLOAD_FAILURE.
     */
    private Boolean mErrorOccurredDuringDownload = false;

    /**
     * Starts UNKNOWN and is changed at most once, through setStateOnlyOnce; while it is UNKNOWN,
     * pack and client statuses map to no code, and content failures are reported only when a
     * download error was flagged.
     */
    private State mState = State.UNKNOWN;

    public State getState() {
        return mState;
    }

    protected Collection<ReportStatus> getStatuses() {
        return mStatuses;
    }

    private final Collection<ReportStatus> mStatuses;
    private final Long mIdentifier;
    public Long getIdentifier() {
        return mIdentifier;
    }

    private static Logger log = Logger.getLogger(ReportStatusHelper.class);

    /**
     * In milliseconds.
     */
    private static int getGmtOffset() {
        // Returns the zone's raw offset, which ignores daylight saving; for a zone at UTC+9 it is
        // 32400000.
        GregorianCalendar gc = new GregorianCalendar();
        TimeZone traceTimeZone = gc.getTimeZone();
        return traceTimeZone.getRawOffset();
    }

    protected ReportStatusHelper() {
        log.d("ReportStatusHelper constructor");
        // A HashSet, so adding a report equal to one already held (same ids, type, code, version
        // and log text, any timestamp) keeps the first and drops the new one.
        mStatuses = new HashSet<ReportStatus>();
        mIdentifier = System.currentTimeMillis();
    }

    private static HashMap<String, ReportStatusHelper> sMapHelpers = new HashMap<String, ReportStatusHelper>();

    /**
     * Only non-empty pack ids are cached; a null or empty id gets a new, unshared helper on every
     * call, so its state and statuses are not seen by later calls.
     */
    public static ReportStatusHelper getInstance(String packId) {
        log.d("ReportStatusHelper getInstance packId = " + packId);
        synchronized (sMapHelpers) {
            ReportStatusHelper helper = sMapHelpers.get(packId);
            if ( helper == null ) {
                helper = new ReportStatusHelper();
                if ((packId != null) && (packId.length() > 0)) {
                    sMapHelpers.put(packId, helper);
                }
            }
            return helper;
        }
    }

    /**
     * After removal the next getInstance for this id builds a fresh helper; callers still holding
     * the old one can keep using it, but it is no longer reachable through the map.
     */
    public static void reset(String packId) {
        log.d("ReportStatusHelper reset packId = " + packId);
        synchronized (sMapHelpers) {
            ReportStatusHelper helper = sMapHelpers.remove(packId);
        }
    }

    public void addAndCreateStatus(String packId, String contentId, Type type, String version, String logTxt, int code) {
        log.d("ReportStatusHelper addStatus");
        final ReportStatus status = createStatusWithCode(packId, contentId, code, type, version, logTxt);
        if(status != null){
            mStatuses.add(status);
        }
    }

    public void addStatus(String packId, String contentId, Type type, String version, Boolean successful, String logTxt) {
        log.d("ReportStatusHelper addStatus");
        final ReportStatus status = createStatus(packId, contentId, type, version, successful,logTxt);
        if(status != null){
            mStatuses.add(status);
        }
    }
    
    /**
     * Stamps the report with the current time in milliseconds as a string and the raw zone offset,
     * so each call yields a new timestamp.
     */
    protected ReportStatus createStatusWithCode(String packId, String contentId, int statusCode,
            Type type, String version, String logTxt) {
        final ReportStatus status = new ReportStatus();
        status.setType(type.getMtsReportStatusType());
        status.setPckId(packId);
        status.setCntId(contentId);
        status.setStatusCode(statusCode);
        status.setVer(version);
        status.setTimestamp(String.valueOf(System.currentTimeMillis()));
        status.setRawOffSet(ReportStatusHelper.getGmtOffset());
        status.setLogTxt(logTxt);
        return status;
    }

    public ReportStatus createStatus(String packId, String contentId, Type type,
            String version, Boolean successful, String logTxt) {
        final int code = getStatusCode(type, successful);
        ReportStatus status = null;
        // A null result means this type, state and success combination is not reported; the
        // callers in this class check for null before adding.
        if (code != UNKNOWN_CODE) {
            status = createStatusWithCode(packId, contentId, code, type, version, logTxt);
        }
        return status;
    }

    /**
     * Convert the TYPE and the state into a REPORT_STATUS value.
     * 
     * @param type
     * @param successful
     * @return the status code, or UNKNOWN_CODE if nothing is to be reported.
     */
    private int getStatusCode(Type type, Boolean successful) {
        log.d("ReportStatusHelper getStatusCode");
        switch (type) {
            case PACK:
                // Example: in state UPDATE a failure gives 160 and a success 120; a failed
                // uninstall gives 0, so no report is made.
                switch (mState) {
                    case INITIAL_INSTALL:
                        return successful ? PACK_INITIAL_INSTALL_SUCCESSFUL : PACK_INITIAL_INSTALL_FAILURE;
                    case UPDATE:
                        return successful ? PACK_UPDATE_SUCCESSFUL : PACK_UPDATE_FAILURE;
                    case REINSTALL:
                        return successful ? PACK_REINSTALL_SUCCESSFUL : PACK_REINSTALL_FAILURE;
                    case UNINSTALL:
                        return successful ? PACK_UNINSTALLED_SUCCESSFUL : UNKNOWN_CODE;
                    default:
                        return UNKNOWN_CODE;
                }
            case CONTENT:
                // Only failures produce content codes: a flagged download error gives 170 in any
                // state, otherwise 180 only during an initial install; successes fall through to
                // 0.
                if (!successful) {
                    if (mErrorOccurredDuringDownload) {
                        return CONTENT_DOWNLOAD_FAILURE;
                    } else if (State.INITIAL_INSTALL == mState) {
                        return CONTENT_INSTALL_FAILURE;
                    }
                }
                break;
            case ID_CLIENT:
                // Only a successful client update during an UPDATE run is reported, as 200.
                if (State.UPDATE == mState && successful) {
                    return CLIENT_UPDATE_SUCCESSFUL;
                }
                break;
        }
        return UNKNOWN_CODE;
    }

    public void logFailedPackDownloadStatus(ReportableStatusAware reportableStatusAware, String logTxt) {
        // Nothing happens when the state gives no failure code for a pack, as with UNKNOWN or
        // UNINSTALL; otherwise earlier statuses are discarded so the saved set holds just this one
        // failure.
        final ReportStatus packReportStatus = createStatus(reportableStatusAware.getPackId(), null, Type.PACK, reportableStatusAware.getVersion(), false, logTxt);
        if (packReportStatus != null) {
            mStatuses.clear();
            mStatuses.add(packReportStatus);
            produceConsumableWork(reportableStatusAware, ReportStatusPersistState.READY_TO_CONSUME);
        }
    }

    public void logReportStatuses(ReportableStatusAware reportableStatusAware) {
        logReportStatuses(reportableStatusAware, true, ReportStatusPersistState.READY_TO_CONSUME);
    }

    /*
     * Adds the content and pack statuses and saves them.
     */
    public void logReportStatuses(ReportableStatusAware reportableStatusAware,
                                  Boolean success) {
        logReportStatuses(reportableStatusAware, success, ReportStatusPersistState.READY_TO_CONSUME);
    }

    /*
     * Adds the content and pack statuses and saves them.
     */
    private void logReportStatuses(ReportableStatusAware reportableStatusAware,
                                   Boolean success, ReportStatusPersistState state) {
        log.d("ReportStatusHelper logReportStatuses successful = "
                + success);

        // Without a pack id there is nothing to attach reports to, so nothing is added or saved.
        if( (reportableStatusAware == null) ||
            (reportableStatusAware.getPackId() == null)){
            return;
        }

        // logTxt stays null unless log.isDebugLoggable() returns true.
        String logTxt = null;
        if(log.isDebugLoggable()) {
            logTxt = reportableStatusAware.toString();
        }

        /*
         * Report the content. Any reported content marks the pack as failed.
         */
		for (ReportableContentAware contentAware : reportableStatusAware.getReportableContentList()) {
			// Any entry in the content list turns the pack result into a failure, even when that
			// entry's own content status maps to no code and is not added.
			success = false;
			final ReportStatus contentReportStatus = 
					createStatus(reportableStatusAware.getPackId(), contentAware.getContentId(), 
							Type.CONTENT, contentAware.getVersion(), false, logTxt);
			if (contentReportStatus != null) { // log content first before the
												// client update
				mStatuses.add(contentReportStatus);
			}
		}
        
        /*
         * Report the pack. When the ID client was updated, its status is
         * reported instead.
         */
        Type typeToUse = Type.PACK;
        Boolean successToUse = success;
        final Boolean appUpdateSuccess = reportableStatusAware.getIDClientReportStatus();
        // During an update with a known client result, the client status replaces the pack status;
        // for example a true result gives one 200 report and no pack report, while false maps to
        // no code, so neither is added.
        if (appUpdateSuccess != null && mState == State.UPDATE) {
            typeToUse = Type.ID_CLIENT;
            successToUse = appUpdateSuccess;
        }
        final ReportStatus packReportStatus = createStatus(reportableStatusAware.getPackId(), null, typeToUse, reportableStatusAware.getVersion(), successToUse,logTxt);

        if (packReportStatus != null) {
            mStatuses.add(packReportStatus);
        }

        // Saves even when this call added nothing, writing whatever the collection already holds.
        produceConsumableWork(reportableStatusAware, state);
    }


    public void produceConsumableWork(ReportableStatusAware reportableStatusAware) {
        produceConsumableWork(reportableStatusAware, ReportStatusPersistState.READY_TO_CONSUME);
    }

    /*
     * Saves the collected statuses.
     */
    private void produceConsumableWork(ReportableStatusAware reportableStatusAware, ReportStatusPersistState state) {
        final ReportStatusSerializer serializer = new ReportStatusSerializer();
        // Any exception from the save is printed and not rethrown, so callers get no sign that the
        // statuses were not stored.
        try {
            serializer.save(getStatuses(), getIdentifier(), state);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void setErrorOccurredDuringDownload() {
        mErrorOccurredDuringDownload = true;
    }

    public void setStateOnlyOnce(State state) {
        log.d("ReportStatusHelper setStateOnlyOnce oldState = " + mState + ", newState = " + state);
        // Only the first state other than UNKNOWN sticks; passing UNKNOWN leaves the helper open
        // to a later call.
        if(mState == State.UNKNOWN) {
            mState = state;
        }
    }

    @Override
    public String toString() {
        return "ReportStatusHelper [state=" + mState + ", statuses=" + mStatuses + "]";
    }

}
