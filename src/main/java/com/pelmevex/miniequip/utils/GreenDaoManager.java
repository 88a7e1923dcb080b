package com.pelmevex.miniequip.utils;

import android.content.Context;

import com.pelmevex.miniequip.entity.DaoMaster;
import com.pelmevex.miniequip.entity.DaoSession;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The one database session of the app, opened by MyApplication. Entities are not cached, so every
 * load reads the rows as they are now.
 */
public class GreenDaoManager {
    private static final String DB_NAME = "miniequip.db";

    private static GreenDaoManager instance;

    private final DaoSession session;

    private GreenDaoManager(Context context) {
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, DB_NAME);
        session = new DaoMaster(helper.getWritableDb()).newSession(IdentityScopeType.None);
    }

    public static void init(Context context) {
        instance = new GreenDaoManager(context);
    }

    public static GreenDaoManager getInstance() {
        return instance;
    }

    public DaoSession getSession() {
        return session;
    }
}
