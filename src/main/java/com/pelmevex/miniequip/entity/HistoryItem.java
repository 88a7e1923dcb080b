/*
 * Session entity whose reading list is fetched on first access, through the DaoSession that loaded
 * or inserted it, and then kept on the object.
 */
package com.pelmevex.miniequip.entity;

import java.util.Date;
import java.util.List;

/**
 * One measurement session. Its readings are the DetailItem rows whose historyId is this id.
 */
public class HistoryItem {
    private Long id;
    private Date startTime;
    private int count;
    private long keepTime;
    private double total;

    private List<DetailItem> detailItemList;
    /**
     * Transient and set only through HistoryItemDao.attachEntity, so an object built with new has
     * no session.
     */
    private transient DaoSession daoSession;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(long keepTime) {
        this.keepTime = keepTime;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /** To-many relationship, resolved on first access from the session the entity was loaded in. */
    public List<DetailItem> getDetailItemList() {
        if (detailItemList == null) {
            // Thrown for an entity never loaded or inserted through a DAO, since there is no
            // session to query.
            if (daoSession == null) {
                throw new IllegalStateException("Entity is detached from DAO context");
            }
            List<DetailItem> items = daoSession.getDetailItemDao()._queryHistoryItem_DetailItemList(id);
            // The query runs outside the lock; if two threads race, the first list stored wins and
            // both get that one. Readings inserted later are not added to a list that is already
            // loaded.
            synchronized (this) {
                if (detailItemList == null) {
                    detailItemList = items;
                }
            }
        }
        return detailItemList;
    }

    void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
