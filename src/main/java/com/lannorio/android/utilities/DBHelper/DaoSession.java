/*
 * Gives one session's AlertDao and ChatItemDao, each built from its own copy of the master's
 * config. Cloning keeps identity scopes apart between sessions, so an entity cached in one session
 * is not the object another returns. clear empties only this session's scopes.
 */
package com.lannorio.android.utilities.DBHelper;

import android.database.sqlite.SQLiteDatabase;

import com.lannorio.android.xmppcomponents.ChatItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session over the alert database: holds the Alert and ChatItem DAOs and their identity scopes.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig alertDaoConfig;
    private final DaoConfig chatItemDaoConfig;

    private final AlertDao alertDao;
    private final ChatItemDao chatItemDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map entry is shared by every session of the DaoMaster, so it is cloned before its
        // identity scope is set.
        alertDaoConfig = daoConfigMap.get(AlertDao.class).clone();
        alertDaoConfig.initIdentityScope(type);

        chatItemDaoConfig = daoConfigMap.get(ChatItemDao.class).clone();
        chatItemDaoConfig.initIdentityScope(type);

        alertDao = new AlertDao(alertDaoConfig, this);
        chatItemDao = new ChatItemDao(chatItemDaoConfig, this);

        // Registering by entity class lets the session's generic insert, load and delete calls
        // find the right DAO.
        registerDao(Alert.class, alertDao);
        registerDao(ChatItem.class, chatItemDao);
    }

    /**
     * Empties the identity scopes, so entities are read from the database again.
     */
    public void clear() {
        alertDaoConfig.getIdentityScope().clear();
        chatItemDaoConfig.getIdentityScope().clear();
    }

    public AlertDao getAlertDao() {
        return alertDao;
    }

    public ChatItemDao getChatItemDao() {
        return chatItemDao;
    }

}
