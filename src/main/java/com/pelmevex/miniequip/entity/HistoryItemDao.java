/*
 * Maps HistoryItem objects to and from the HISTORY_ITEM table for greenDAO and attaches its
 * session to each entity it loads or inserts. Property ordinals, bound statement positions and
 * cursor offsets follow one column order: id, start time, count, keep time, total. The attached
 * session is what lets a HistoryItem fetch its readings through DetailItemDao later.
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

import java.util.Date;

/**
 * DAO for table "HISTORY_ITEM", written in the form greenDAO's generator gives.
 */
public class HistoryItemDao extends AbstractDao<HistoryItem, Long> {

    public static final String TABLENAME = "HISTORY_ITEM";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StartTime = new Property(1, Date.class, "startTime", false, "START_TIME");
        public final static Property Count = new Property(2, int.class, "count", false, "COUNT");
        public final static Property KeepTime = new Property(3, long.class, "keepTime", false, "KEEP_TIME");
        public final static Property Total = new Property(4, double.class, "total", false, "TOTAL");
    }

    /**
     * Kept so that attachEntity can hand it to each entity.
     */
    private final DaoSession daoSession;

    public HistoryItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Besides the id, only START_TIME may be NULL; the three primitive fields map to NOT NULL
        // columns.
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"START_TIME\" INTEGER," +
                "\"COUNT\" INTEGER NOT NULL ," +
                "\"KEEP_TIME\" INTEGER NOT NULL ," +
                "\"TOTAL\" REAL NOT NULL );");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, HistoryItem entity) {
        // Clearing first matters because the statement is reused: a null id or start time stays
        // NULL instead of keeping the last row's value. A null id lets AUTOINCREMENT assign one.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(2, startTime.getTime());
        }
        // Primitive fields are always bound, so a new entity writes 0 for count, keep time and
        // total unless they are set.
        stmt.bindLong(3, entity.getCount());
        stmt.bindLong(4, entity.getKeepTime());
        stmt.bindDouble(5, entity.getTotal());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, HistoryItem entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(HistoryItem entity) {
        // Runs when an entity is loaded or inserted; after that, getDetailItemList can query its
        // readings.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public HistoryItem readEntity(Cursor cursor, int offset) {
        HistoryItem entity = new HistoryItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, HistoryItem entity, int offset) {
        // Offsets follow the property ordinals, so with offset 0 the start time is column 1 and
        // the total is column 4.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setStartTime(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setCount(cursor.getInt(offset + 2));
        entity.setKeepTime(cursor.getLong(offset + 3));
        entity.setTotal(cursor.getDouble(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(HistoryItem entity, long rowId) {
        // Writes the SQLite row id back so the entity has its key right after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryItem entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(HistoryItem entity) {
        // A null id means the entity has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
