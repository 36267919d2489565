package com.evdaro.installer.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evdaro.w.installer.database.AppTrayItemDao_Impl;
import com.evdaro.w.installer.database.AppUsageDao_Impl;

import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MainDatabase_Impl extends MainDatabase {
  private static final String[] TABLES = {"Activation", "Bookmark", "BookmarkStatus", "AppTrayItem", "Content",
      "Application", "Parameter", "Report", "Status", "DeletedAppTracker", "AppUsage", "AppUsageRequestInfo",
      "OttUserResponseStatus", "TransitionHistory", "Layout"};

  private static final String[] CREATE_QUERIES = {
      "CREATE TABLE IF NOT EXISTS `Activation` (`packageName` TEXT NOT NULL, `trigger` TEXT NOT NULL, `type` TEXT, `delay` INTEGER NOT NULL, `extra` TEXT, `kickId` INTEGER NOT NULL, `kickVersion` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, PRIMARY KEY(`kickId`))",
      "CREATE TABLE IF NOT EXISTS `Bookmark` (`contentId` INTEGER NOT NULL, `version` INTEGER NOT NULL, `title` TEXT, `url` TEXT, `operation` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, PRIMARY KEY(`contentId`))",
      "CREATE TABLE IF NOT EXISTS `BookmarkStatus` (`contentID` INTEGER NOT NULL, `version` INTEGER NOT NULL, `title` TEXT, `url` TEXT, PRIMARY KEY(`contentID`))",
      "CREATE TABLE IF NOT EXISTS `AppTrayItem` (`title` TEXT NOT NULL, `isAppsPreloadedFolder` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `className` TEXT NOT NULL, PRIMARY KEY(`packageName`, `className`))",
      "CREATE TABLE IF NOT EXISTS `Content` (`id` INTEGER NOT NULL, `checksum` TEXT, `type` TEXT NOT NULL, `size` INTEGER, `url` TEXT, `filename` TEXT, `_package` TEXT, `ver` TEXT, `appName` TEXT, `priority` TEXT, `jsonData` TEXT NOT NULL, `isOttData` INTEGER NOT NULL DEFAULT(0), `isAppUsed` INTEGER NOT NULL DEFAULT(0), `correlationId` INTEGER NOT NULL DEFAULT(0), `appIconUrl` TEXT, `installContentState` INTEGER NOT NULL, `description` TEXT, `descriptionTitle` TEXT, PRIMARY KEY(`id`, `isOttData`))",
      "CREATE TABLE IF NOT EXISTS `Application` (`screenpriority` TEXT NOT NULL, `cellX` TEXT NOT NULL, `cellY` TEXT NOT NULL, `applicationpackage` TEXT NOT NULL, `applicationclass` TEXT NOT NULL, `title` TEXT, `folderTitle` TEXT, PRIMARY KEY(`applicationpackage`, `applicationclass`))",
      "CREATE TABLE IF NOT EXISTS `Parameter` (`name` TEXT NOT NULL, `longVal` INTEGER NOT NULL, `boolVal` INTEGER NOT NULL, PRIMARY KEY(`name`))",
      "CREATE TABLE IF NOT EXISTS `Report` (`type` TEXT, `statusCode` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `externalId` INTEGER, `packageName` TEXT, `version` INTEGER, `message` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)",
      "CREATE TABLE IF NOT EXISTS `Status` (`externalId` INTEGER NOT NULL, `tag` TEXT NOT NULL, `version` INTEGER NOT NULL, `type` TEXT NOT NULL, `packageName` TEXT, `packageClass` TEXT, `isCompleted` INTEGER NOT NULL, PRIMARY KEY(`externalId`, `type`))",
      "CREATE TABLE IF NOT EXISTS `DeletedAppTracker` (`packageName` TEXT NOT NULL, `timeStamp` INTEGER NOT NULL, `isReportSend` INTEGER NOT NULL, `contentId` INTEGER NOT NULL, PRIMARY KEY(`packageName`))",
      "CREATE TABLE IF NOT EXISTS `AppUsage` (`packageName` TEXT NOT NULL, `lastTimeUsed` INTEGER NOT NULL, `timeInForeground` INTEGER NOT NULL, `firstTimeStamp` INTEGER NOT NULL, `lastTimeStamp` INTEGER NOT NULL, `interval` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `endDate` INTEGER NOT NULL, `cntId` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `AppUsageRequestInfo` (`id` INTEGER NOT NULL, `recurringEnable` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `interval` INTEGER NOT NULL, `version` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `lastTimeStamp` INTEGER NOT NULL, `enableCollect` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `isRecurringExp` INTEGER NOT NULL, PRIMARY KEY(`id`))",
      "CREATE TABLE IF NOT EXISTS `OttUserResponseStatus` (`packageName` TEXT NOT NULL, `contentID` INTEGER NOT NULL, `itemType` INTEGER NOT NULL, `isToProcess` INTEGER NOT NULL, PRIMARY KEY(`packageName`, `itemType`))",
      "CREATE TABLE IF NOT EXISTS `TransitionHistory` (`contentID` INTEGER NOT NULL, `appName` TEXT, `packageName` TEXT NOT NULL, `appIconUrl` TEXT, `operation` INTEGER NOT NULL, `isSuccessful` INTEGER NOT NULL, PRIMARY KEY(`contentID`, `packageName`))",
      "CREATE TABLE IF NOT EXISTS `Layout` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `itemType` INTEGER, `intent` TEXT, `container` INTEGER, `screenPriority` INTEGER NOT NULL, `cellX` INTEGER NOT NULL, `cellY` INTEGER NOT NULL, `spanX` INTEGER, `spanY` INTEGER, `iconPath` TEXT, `_package` TEXT, `_class` TEXT)"};

  private volatile ActivationDao _activationDao;

  private volatile BookmarkDao _bookmarkDao;

  private volatile BookmarkStatusDao _bookmarkStatusDao;

  private volatile AppTrayItemDao _appTrayItemDao;

  private volatile ContentDao _contentDao;

  private volatile FolderDao _folderDao;

  private volatile LayoutImporter _layoutImporter;

  private volatile ParameterDao _parameterDao;

  private volatile ReportDao _reportDao;

  private volatile StatusDao _statusDao;

  private volatile DeletedAppTrackerDao _deletedAppTrackerDao;

  private volatile AppUsageDao _appUsageDao;

  private volatile AppUsageRequestInfoDao _appUsageRequestInfoDao;

  private volatile OttUserResponseStatusDao _ottUserResponseStatusDao;

  private volatile TransitionHistoryDao _transitionHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        for (String _query : CREATE_QUERIES) {
          db.execSQL(_query);
        }
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        for (String _table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        for (String _table : TABLES) {
          if (TableInfo.read(db, _table).columns.isEmpty()) {
            return new RoomOpenHelper.ValidationResult(false, _table + " is missing");
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5d3c1b9e0f7a4c2e8b6d1a3f9c7e5b20");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, TABLES);
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ActivationDao activationDao() {
    if (_activationDao == null) {
      synchronized (this) {
        if (_activationDao == null) {
          _activationDao = new ActivationDao2(this);
        }
      }
    }
    return _activationDao;
  }

  @Override
  public BookmarkDao bookmarkDao() {
    if (_bookmarkDao == null) {
      synchronized (this) {
        if (_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao2(this);
        }
      }
    }
    return _bookmarkDao;
  }

  @Override
  public BookmarkStatusDao bookmarkStatusDao() {
    if (_bookmarkStatusDao == null) {
      synchronized (this) {
        if (_bookmarkStatusDao == null) {
          _bookmarkStatusDao = new BookmarkStatusDao2(this);
        }
      }
    }
    return _bookmarkStatusDao;
  }

  @Override
  public AppTrayItemDao appTrayItemDao() {
    if (_appTrayItemDao == null) {
      synchronized (this) {
        if (_appTrayItemDao == null) {
          _appTrayItemDao = new AppTrayItemDao_Impl(this);
        }
      }
    }
    return _appTrayItemDao;
  }

  @Override
  public ContentDao contentDao() {
    if (_contentDao == null) {
      synchronized (this) {
        if (_contentDao == null) {
          _contentDao = new ContentDaoImpl(this);
        }
      }
    }
    return _contentDao;
  }

  @Override
  public FolderDao folderDao() {
    if (_folderDao == null) {
      synchronized (this) {
        if (_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
      }
    }
    return _folderDao;
  }

  @Override
  public LayoutImporter dataDao() {
    if (_layoutImporter == null) {
      synchronized (this) {
        if (_layoutImporter == null) {
          _layoutImporter = new LayoutImporter_Impl(this);
        }
      }
    }
    return _layoutImporter;
  }

  @Override
  public ParameterDao parameterDao() {
    if (_parameterDao == null) {
      synchronized (this) {
        if (_parameterDao == null) {
          _parameterDao = new ParameterDaoImpl(this);
        }
      }
    }
    return _parameterDao;
  }

  @Override
  public ReportDao reportDao() {
    if (_reportDao == null) {
      synchronized (this) {
        if (_reportDao == null) {
          _reportDao = new ReportDaoImpl(this);
        }
      }
    }
    return _reportDao;
  }

  @Override
  public StatusDao statusDao() {
    if (_statusDao == null) {
      synchronized (this) {
        if (_statusDao == null) {
          _statusDao = new StatusDao_Impl(this);
        }
      }
    }
    return _statusDao;
  }

  @Override
  public DeletedAppTrackerDao deletedAppTrackerDao() {
    if (_deletedAppTrackerDao == null) {
      synchronized (this) {
        if (_deletedAppTrackerDao == null) {
          _deletedAppTrackerDao = new DeletedAppTrackerDao2(this);
        }
      }
    }
    return _deletedAppTrackerDao;
  }

  @Override
  public AppUsageDao appUsageDao() {
    if (_appUsageDao == null) {
      synchronized (this) {
        if (_appUsageDao == null) {
          _appUsageDao = new AppUsageDao_Impl(this);
        }
      }
    }
    return _appUsageDao;
  }

  @Override
  public AppUsageRequestInfoDao appUsageRequestInfoDao() {
    if (_appUsageRequestInfoDao == null) {
      synchronized (this) {
        if (_appUsageRequestInfoDao == null) {
          _appUsageRequestInfoDao = new AppUsageRequestInfoDao2(this);
        }
      }
    }
    return _appUsageRequestInfoDao;
  }

  @Override
  public OttUserResponseStatusDao auxiliaryDao() {
    if (_ottUserResponseStatusDao == null) {
      synchronized (this) {
        if (_ottUserResponseStatusDao == null) {
          _ottUserResponseStatusDao = new OttUserResponseStatusDao_Impl(this);
        }
      }
    }
    return _ottUserResponseStatusDao;
  }

  @Override
  public TransitionHistoryDao transitionHistoryDao() {
    if (_transitionHistoryDao == null) {
      synchronized (this) {
        if (_transitionHistoryDao == null) {
          _transitionHistoryDao = new TransitionHistoryDao2(this);
        }
      }
    }
    return _transitionHistoryDao;
  }
}
