/*
 * Maps DetailItem objects to and from the DETAIL_ITEM table for greenDAO. Property ordinals, bound
 * statement positions and cursor offsets all follow one column order: id, history id, time, value.
 * Inserts write the new row id back into the entity. A cached, parameterised query returns the
 * readings of one session for HistoryItem's lazy list.
 */
package com.pelmevex.miniequip.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table "DETAIL_ITEM", written in the form greenDAO's generator gives.
 */
public class DetailItemDao extends AbstractDao<DetailItem, Long> {

    public static final String TABLENAME = "DETAIL_ITEM";

    public static class Properties {
        /**
         * The ordinal is the column's position, so binding uses ordinal + 1 and reading uses
         * offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HistoryId = new Property(1, Long.class, "historyId", false, "HISTORY_ID");
        public final static Property Time = new Property(2, Date.class, "time", false, "TIME");
        public final static Property Value = new Property(3, double.class, "value", false, "VALUE");
    }

    private Query<DetailItem> historyItem_DetailItemListQuery;

    public DetailItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, which does
        // nothing on an existing table.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DETAIL_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"HISTORY_ID\" INTEGER," +
                "\"TIME\" INTEGER," +
                "\"VALUE\" REAL NOT NULL );");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DetailItem entity) {
        // Statements are reused, so clearing first makes every skipped null field bind as NULL
        // instead of keeping the previous row's value. A null id lets AUTOINCREMENT pick one.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long historyId = entity.getHistoryId();
        if (historyId != null) {
            stmt.bindLong(2, historyId);
        }
        Date time = entity.getTime();
        if (time != null) {
            // Dates are stored as epoch milliseconds and read back with new Date(long).
            stmt.bindLong(3, time.getTime());
        }
        stmt.bindDouble(4, entity.getValue());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DetailItem entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DetailItem readEntity(Cursor cursor, int offset) {
        DetailItem entity = new DetailItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DetailItem entity, int offset) {
        // The offset is where this entity's columns start in the cursor. It is 0 for a plain load
        // and larger when columns of other tables come first.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setHistoryId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setValue(cursor.getDouble(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(DetailItem entity, long rowId) {
        // Copies the SQLite row id into the entity so it has a key right after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DetailItem entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(DetailItem entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "detailItemList" to-many relationship of HistoryItem. */
    public List<DetailItem> _queryHistoryItem_DetailItemList(Long historyId) {
        synchronized (this) {
            // Built once under the lock with a null placeholder for the history id, then reused
            // for every later call.
            if (historyItem_DetailItemListQuery == null) {
                QueryBuilder<DetailItem> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.HistoryId.eq(null));
                historyItem_DetailItemListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter cannot disturb
        // a query running on another thread.
        Query<DetailItem> query = historyItem_DetailItemListQuery.forCurrentThread();
        query.setParameter(0, historyId);
        return query.list();
    }
}
