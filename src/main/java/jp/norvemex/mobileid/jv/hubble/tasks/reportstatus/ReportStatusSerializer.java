/*
 * Stores batches of report statuses as JSON files in the app's files directory, named "s" plus an
 * identifier plus a suffix marking the batch's stage: temporary, ready, being consumed, or
 * consumed. save writes a wrapper under its temporary name and then renames it to the ready name.
 * fetchPersistedWrapper picks the oldest ready file not yet handed out, reads it back and renames
 * it to the being-consumed name. The consumer then calls finishedSuccessfully to retire the file,
 * or processConsumeFailedFile to return it to ready. init must run first, since every path is
 * resolved against sFilesDir.
 */
package jp.norvemex.mobileid.jv.hubble.tasks.reportstatus;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.norvemex.mobileid.a.Logger;
import jp.norvemex.mobileid.http.tasks.c.ContextIdStore;

public class ReportStatusSerializer {
  private static final Logger log = Logger.getLogger(ReportStatusSerializer.class);

  /**
   * Set by init; every file name below is resolved against this directory.
   */
  public static File sFilesDir = null;

  /**
   * Appended to every suffix, so the stage suffixes are ".t1", ".r1", ".p1" and ".d1".
   */
  static final String VERSION = "1";

  static final String TEMP_SUFFIX = ".t" + VERSION;
  static final String READY_FOR_CONSUMPTION_SUFFIX = ".r" + VERSION;
  static final String CONSUME_PROCESS_SUFFIX = ".p" + VERSION;
  static final String CONSUMED_SUFFIX = ".d" + VERSION;

  /**
   * Copied into each PersistWrapper when it is constructed; it stays unchanged if ContextIdStore
   * returns null.
   */
  public static String sMtsContextId;

  private static ReadWriteLock sLock = new ReentrantReadWriteLock();

  /**
   * lastModified of the last file fetchPersistedWrapper handed out; files not newer than this are
   * skipped.
   */
  private long sLastFileFetchedModifiedTimeStamp = 0;

  enum ReportStatusPersistState {
    CREATED(TEMP_SUFFIX),
    READY_TO_CONSUME(READY_FOR_CONSUMPTION_SUFFIX),
    CONSUMED(CONSUMED_SUFFIX),
    CONSUME_PROCESS(CONSUME_PROCESS_SUFFIX);

    private final String fileSuffix;

    private ReportStatusPersistState(String fileSuffix) {
      this.fileSuffix = fileSuffix;
    }

    public String getFileSuffix() {
      return this.fileSuffix;
    }

    /**
     * Recognises only the created, ready and consumed suffixes; a ".p1" name or any other name
     * yields null.
     */
    public static ReportStatusPersistState fromFileNameSuffix(String fileName) {
      return fileName.endsWith(CREATED.getFileSuffix()) ? CREATED :
          (fileName.endsWith(READY_TO_CONSUME.getFileSuffix()) ? READY_TO_CONSUME :
              (fileName.endsWith(CONSUMED.getFileSuffix()) ? CONSUMED : null));
    }
  }

  public static void init(Context context) {
    log.d("ReportStatusSerializer init");
    sFilesDir = context.getFilesDir();
    log.d("ReportStatusSerializer.sFilesDir = " + sFilesDir.toString());
    String mtsContextId = ContextIdStore.get(context);
    if (mtsContextId != null) {
      sMtsContextId = mtsContextId;
    }
    log.d("ReportStatusSerializer.sMtsContextId = " + sMtsContextId);
  }

  /**
   * Wraps a single status with code 200 in a batch identified by the current time; returns false
   * if building or writing it throws.
   */
  public Boolean processSuccessfulClientUpdate(String pkgName, String pkgVersion, String msisdn) {
    log.d("ReportStatusSerializer processSuccessfulClientUpdate");
    boolean persistedNewFile = false;
    try {
      Collection<ReportStatus> statuses = Collections.singletonList(new ReportStatusHelper().createStatusWithCode(pkgName, null, 200, ReportStatusHelper.Type.PACK, pkgVersion, msisdn));
      persistedNewFile = save(statuses, System.currentTimeMillis(),
          ReportStatusPersistState.READY_TO_CONSUME);
    } catch (Exception e) {
      log.e("ReportStatusSerializer processSuccessfulClientUpdate exception: " + e.getMessage());
    }
    return persistedNewFile;
  }

  public static void finishedSuccessfully(Long identifier) {
    // For example, identifier 42 gives "s42.p1".
    String name = "s" + identifier + ReportStatusPersistState.CONSUME_PROCESS.getFileSuffix();
    log.d("ReportStatusSerializer completed identifier = " + identifier);
    removeReportStatusFile(name, identifier);
  }

  protected static void removeReportStatusFile(String filename, Long identifier) {
    log.d("ReportStatusSerializer removeReportStatusFile identifier = " + identifier);
    boolean rename = true;
    // When log.isDebugLoggable() is true, or the delete fails, the file is kept and renamed to the consumed
    // suffix.
    if (!log.isDebugLoggable() && new File(sFilesDir, filename).delete()) {
      log.d("ReportStatusSerializer removeReportStatusFile deleted identifier = " + identifier);
      rename = false;
    } 
    if (rename) {
      // The consumed name is built from the identifier, not from filename.
      renameFile(filename, "s" + identifier + ReportStatusPersistState.CONSUMED.getFileSuffix());
      log.d("ReportStatusSerializer removeReportStatusFile renamed identifier = " + identifier);
    }
  }

  private static void renameFile(String filename, String newname) {
    File file = new File(sFilesDir, filename);
    File fileRenamed = new File(sFilesDir, newname);
    // Does nothing when the source file is absent.
    if (file.exists()) {
      file.renameTo(fileRenamed);
    } 
  }

  /**
   * Returns null when no ready file is newer than the last fetched one; otherwise returns the
   * parsed batch, already renamed to the being-consumed suffix.
   */
  public synchronized PersistWrapper fetchPersistedWrapper() throws IOException {
    PersistWrapper persistWrapper = null;
    File[] files = sFilesDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(ReportStatusPersistState.READY_TO_CONSUME.getFileSuffix());
      }
    });
    // Files modified after this moment are ignored, which also makes it the upper bound in the
    // search for the oldest file.
    long oldestModifiedTime = System.currentTimeMillis();
    File oldestFile = null;

    sLock.readLock().lock();
    try {
      for (File file : files) {
        // With ready files modified at 100, 200 and 300 and a last fetched time of 100, the file
        // at 200 is chosen and the next call gets 300.
        if (file.lastModified() > sLastFileFetchedModifiedTimeStamp && file.lastModified() < oldestModifiedTime) {
          oldestModifiedTime = file.lastModified();
          oldestFile = file;
        }
      }
    } finally {    
      sLock.readLock().unlock();
    }

    if (oldestFile != null) {
      // The timestamp advances before the read, so a file that fails to parse is not picked again
      // until the timestamp is reset.
      setLastFileFetchedModifiedTimeStamp(oldestFile.lastModified());
      Gson gson = new Gson();
      Reader reader = null;
      try {
        reader = new FileReader(oldestFile);
        persistWrapper = gson.fromJson(reader, PersistWrapper.class);
        // The state must match the ready suffix so that updateFileName below builds the current
        // name correctly.
        persistWrapper.setState(ReportStatusPersistState.fromFileNameSuffix(oldestFile.getName()));
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
      final ReportStatusPersistState nextState = ReportStatusPersistState.CONSUME_PROCESS;
      persistWrapper.updateFileName(nextState);
      persistWrapper.setState(nextState);
    }
    return persistWrapper;
  }

  /**
   * Lets the next fetch consider every ready file again, including ones already handed out.
   */
  public void resetFetchedModifiedTimeStamp() {
    setLastFileFetchedModifiedTimeStamp(0L);
  }

  public boolean save(ReportStatusHelper reportStatusHelper) {
    log.d("ReportStatusSerializer save");
    return save(reportStatusHelper.getStatuses(), reportStatusHelper.getIdentifier(),
        ReportStatusPersistState.READY_TO_CONSUME);
  }

  public boolean save(Collection<ReportStatus> statuses, Long identifier, ReportStatusPersistState persistState) {
    log.d("ReportStatusSerializer save");
    boolean saved = false;
    // A null or empty collection writes nothing and returns false.
    if (statuses != null && statuses.size() > 0) {
      PersistWrapper persistWrapper = new PersistWrapper(statuses, identifier);
      log.d("ReportStatusSerializer save wrapper = " + persistWrapper);
      try {
        persist(persistWrapper, persistState);
        saved = true;
      } catch (Exception e) {
        e.printStackTrace();
      } 
    } 
    return saved;
  }

  private void setLastFileFetchedModifiedTimeStamp(long lastModified) {
    sLock.writeLock().lock();
    try {
      sLastFileFetchedModifiedTimeStamp = lastModified;
    } finally {
      sLock.writeLock().unlock();
    }
  }

  /**
   * Writes the JSON under the wrapper's current name, which is the temporary name for a new
   * wrapper, then renames it. A file therefore only gets the ready suffix that
   * fetchPersistedWrapper looks for after it has been fully written.
   */
  private synchronized void persist(PersistWrapper persistWrapper, ReportStatusPersistState nextState) {
    Gson gson = new GsonBuilder().serializeNulls().create();
    try {
      File file = new File(sFilesDir, persistWrapper.getFileName());
      FileWriter fileWriter = new FileWriter(file);
      try {
        gson.toJson(persistWrapper, fileWriter);
      } finally {
        fileWriter.close();
      }
      // Must follow the close so the rename moves a complete file; the state is set after, because
      // updateFileName reads the old name from the current state.
      persistWrapper.updateFileName(nextState);
      persistWrapper.setState(nextState);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // Any write failure becomes a RuntimeException, which save catches and reports as false.
      throw new RuntimeException(e);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } 
  }

  public static void processConsumeFailedFile(long identifier) {
    // Puts a batch that failed to be consumed back into the ready pool; it is only fetched again
    // if it is newer than the last fetched timestamp, or after a reset.
    renameFile("s" + String.valueOf(identifier) + ReportStatusPersistState.CONSUME_PROCESS.getFileSuffix(), "s" + String.valueOf(identifier) + ReportStatusPersistState.READY_TO_CONSUME.getFileSuffix());
  }

  public class PersistWrapper {
    /**
     * Transient, so the stage is not written to JSON; after a read it is set from the file's
     * suffix.
     */
    private transient ReportStatusPersistState state = ReportStatusPersistState.CREATED;
    private final String mMtsContextId = ReportStatusSerializer.sMtsContextId;

    private final Collection<ReportStatus> mStatuses;
    private final Long mIdentifier;

    protected PersistWrapper(Collection<ReportStatus> statuses, Long identifier) {
      mStatuses = statuses;
      mIdentifier = identifier;
    }

    protected PersistWrapper(ReportStatusHelper reportStatusHelper) {
      this(reportStatusHelper.getStatuses(), reportStatusHelper.getIdentifier());
    }

    public ReportStatusPersistState getState() {
      return state;
    }

    public void setState(ReportStatusPersistState state) {
      this.state = state;
    }

    /**
     * Renames the file from the name for the current state to the name for newState; it does not
     * change state, so callers call setState afterwards.
     */
    public void updateFileName(ReportStatusPersistState newState) {
      String currentFileName = getFileName();
      String newFileName = "s" + mIdentifier + newState.getFileSuffix();
      if (!currentFileName.equals(newFileName)) {
        renameFile(currentFileName, newFileName);
      }
    }

    public String getMtsContextId() {
      return mMtsContextId;
    }

    public Long getIdentifier() {
      return mIdentifier;
    }

    public Collection<ReportStatus> getStatuses() {
      return mStatuses;
    }

    public String getFileName() {
      return "s" + mIdentifier + state.getFileSuffix();
    }

    public String formatRequestBody() {
      Gson gson = new GsonBuilder().serializeNulls().create();
      Type collectionType = new TypeToken<ArrayList<ReportStatus>>() {
      }.getType();
      // Null logTxt values become empty strings, so [{"logTxt":null}] ends up as
      // {"resourceList":[{"logTxt":""}]}.
      String result = gson.toJson(getStatuses(), collectionType).replaceAll("\"logTxt\":null", "\"logTxt\":\"\"");
      return "{\"resourceList\":" + result + "}";
    }

    @Override
    public String toString() {
      return "PersistWrapper [state=" + state + ", identifier=" + mIdentifier + ", statuses=" + mStatuses
          + ", mMtsContextId=" + mMtsContextId + "]";
    }
  }


}
