/*
 * Implements the database for a single Clocking table at schema version 1. The open-helper
 * callback creates, drops and validates that table, while room_master_table keeps the schema hash
 * that RoomOpenHelper checks. onOpen stores the live database handle and starts invalidation
 * tracking before user callbacks run. clearAllTables empties the table in a transaction, then
 * checkpoints the write-ahead log and vacuums, and clockingDao lazily builds one shared DAO bound
 * to this database.
 */
package info.mobile.specapp.lib.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile ClockingDao _clockingDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1; the two strings passed after the delegate are the schema
    // hashes RoomOpenHelper compares with the stored one.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types mirror the Clocking entity: latitude and longitude are NOT NULL reals, and
        // time is a nullable integer holding epoch milliseconds.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Clocking` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER, `input_type` TEXT, `input_id` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `sentido` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Insert-or-replace keeps exactly one hash row, so re-running creation never duplicates
        // it.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6665f85703e7d95373d8076d31d85ea8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `Clocking`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before invalidation tracking starts and before user callbacks run,
        // since both may use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected column lists name, type, NOT NULL flag and primary-key position, where uid
        // is 1 and every other column is 0.
        final HashMap<String, TableInfo.Column> _columnsClocking = new HashMap<String, TableInfo.Column>(7);
        _columnsClocking.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsClocking.put("time", new TableInfo.Column("time", "INTEGER", false, 0));
        _columnsClocking.put("input_type", new TableInfo.Column("input_type", "TEXT", false, 0));
        _columnsClocking.put("input_id", new TableInfo.Column("input_id", "TEXT", false, 0));
        _columnsClocking.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsClocking.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsClocking.put("sentido", new TableInfo.Column("sentido", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClocking = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesClocking = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoClocking = new TableInfo("Clocking", _columnsClocking, _foreignKeysClocking, _indicesClocking);
        final TableInfo _existingClocking = TableInfo.read(_db, "Clocking");
        // Any difference in columns, foreign keys or indices after a migration aborts opening,
        // with both descriptions in the message.
        if (! _infoClocking.equals(_existingClocking)) {
          throw new IllegalStateException("Migration didn't properly handle Clocking(info.mobile.specapp.lib.Clocking).\n"
                  + " Expected:\n" + _infoClocking + "\n"
                  + " Found:\n" + _existingClocking);
        }
      }
    }, "6665f85703e7d95373d8076d31d85ea8", "7694a59021c4b6d590492fd091b47694");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the configured factory, so the SQLite implementation underneath is
    // chosen by the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change observers are tracked for the Clocking table only.
    return new InvalidationTracker(this, "Clocking");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Clocking`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint runs after the transaction ends so deleted pages leave the write-ahead
      // log; VACUUM cannot run inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ClockingDao clockingDao() {
    // Lazy init with a second check under the lock creates the DAO at most once per database, even
    // with concurrent callers.
    if (_clockingDao != null) {
      return _clockingDao;
    } else {
      synchronized(this) {
        if(_clockingDao == null) {
          _clockingDao = new ClockingDao_Impl(this);
        }
        return _clockingDao;
      }
    }
  }
}
