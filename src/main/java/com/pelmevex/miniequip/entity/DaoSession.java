/*
 * Gives one database session its own instances of the two DAOs, built from per-session copies of
 * the master's configurations.
 */
package com.pelmevex.miniequip.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of one database session.
 */
public class DaoSession extends AbstractDaoSession {

    private final HistoryItemDao historyItemDao;
    private final DetailItemDao detailItemDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each configuration is cloned so the session gets its own identity scope instead of
        // sharing the master's cache.
        DaoConfig historyItemDaoConfig = daoConfigMap.get(HistoryItemDao.class).clone();
        historyItemDaoConfig.initIdentityScope(type);
        DaoConfig detailItemDaoConfig = daoConfigMap.get(DetailItemDao.class).clone();
        detailItemDaoConfig.initIdentityScope(type);

        historyItemDao = new HistoryItemDao(historyItemDaoConfig, this);
        detailItemDao = new DetailItemDao(detailItemDaoConfig, this);

        // Registering each DAO by entity class lets generic session calls such as insert or load
        // find the matching DAO.
        registerDao(HistoryItem.class, historyItemDao);
        registerDao(DetailItem.class, detailItemDao);
    }

    public HistoryItemDao getHistoryItemDao() {
        return historyItemDao;
    }

    public DetailItemDao getDetailItemDao() {
        return detailItemDao;
    }
}
