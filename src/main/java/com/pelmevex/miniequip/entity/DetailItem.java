/*
 * Plain entity for one DETAIL_ITEM row. historyId links it to its HistoryItem, and id stays null
 * until the row is inserted.
 */
package com.pelmevex.miniequip.entity;

import java.util.Date;

/**
 * One reading of a session, in μSv/h.
 */
public class DetailItem {
    private Long id;
    private Long historyId;
    /**
     * Stored as epoch milliseconds in the TIME column.
     */
    private Date time;
    /**
     * Always written, since the VALUE column is NOT NULL.
     */
    private double value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getHistoryId() {
        return historyId;
    }

    public void setHistoryId(Long historyId) {
        this.historyId = historyId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
