/*
 * Runs the clocking queries against the Room database: batch insert, delete by uid, delete
 * everything, and read all rows. Each write wraps its statements in a database transaction, so a
 * batch is applied whole or rolled back on an exception. Reusable statements are released in
 * finally blocks. Dates pass through Converters as epoch milliseconds, and null strings and times
 * are bound as SQL NULL. Reading maps each cursor row back to a new Clocking with the same
 * conversions.
 */
package info.mobile.specapp.lib.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import info.mobile.specapp.lib.Clocking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClockingDao_Impl implements ClockingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfClocking;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfClocking;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ClockingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfClocking = new EntityInsertionAdapter<Clocking>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns uid 0 into NULL so SQLite assigns the next autoincrement id, and any
        // other uid is stored as given; under OR ABORT, a uid already in the table raises a
        // constraint error.
        return "INSERT OR ABORT INTO `Clocking`(`uid`,`time`,`input_type`,`input_id`,`latitude`,`longitude`,`sentido`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Clocking value) {
        // Bind positions 1 to 7 follow the column order in the query text.
        stmt.bindLong(1, value.getUid());
        final Long _tmp;
        // A null Date becomes SQL NULL; otherwise its millisecond value is stored.
        _tmp = Converters.dateToTimestamp(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getInputType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInputType());
        }
        if (value.getInputId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getInputId());
        }
        // Coordinates are primitives and are always bound, matching their NOT NULL columns.
        stmt.bindDouble(5, value.getLatitude());
        stmt.bindDouble(6, value.getLongitude());
        if (value.getSentido() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getSentido());
        }
      }
    };
    this.__deletionAdapterOfClocking = new EntityDeletionOrUpdateAdapter<Clocking>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by uid alone; other fields of the passed Clocking play no part, and a
        // uid not in the table deletes nothing.
        return "DELETE FROM `Clocking` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Clocking value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so clocking names the same Clocking table.
        final String _query = "DELETE FROM clocking";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(Clocking... clockings) {
    __db.beginTransaction();
    try {
      // All varargs entries go into the one transaction; a call with no arguments inserts nothing.
      __insertionAdapterOfClocking.insert(clockings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<Clocking> clockings) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfClocking.handleMultiple(clockings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<Clocking> getClockings() {
    final String _sql = "SELECT * FROM clocking";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name, so the order of SELECT * columns does not
      // matter; a missing column throws.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfInputType = _cursor.getColumnIndexOrThrow("input_type");
      final int _cursorIndexOfInputId = _cursor.getColumnIndexOrThrow("input_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfSentido = _cursor.getColumnIndexOrThrow("sentido");
      // The list is sized from the row count; an empty table returns an empty list, never null.
      final List<Clocking> _result = new ArrayList<Clocking>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Clocking _item;
        _item = new Clocking();
        _item.setUid(_cursor.getInt(_cursorIndexOfUid));
        final Date _tmpTime;
        final Long _tmp;
        // The explicit null check keeps a stored NULL time as a null Date instead of reading a
        // number.
        if (_cursor.isNull(_cursorIndexOfTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfTime);
        }
        _tmpTime = Converters.fromTimestamp(_tmp);
        _item.setTime(_tmpTime);
        _item.setInputType(_cursor.getString(_cursorIndexOfInputType));
        _item.setInputId(_cursor.getString(_cursorIndexOfInputId));
        _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
        _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
        _item.setSentido(_cursor.getString(_cursorIndexOfSentido));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
