/*
 * Singleton helper over ChatItemDao, taken from the application's alert DAO session. It covers
 * inserts, per-member reads and deletes, and marking receipts. updateReceipt(String) finds one
 * chat item by receipt id, sets its received flag and writes it back through
 * updateReceipt(ChatItem).
 */
package com.lannorio.android.utilities.DBHelper;

import com.lannorio.android.OasisApplication;
import com.lannorio.android.xmppcomponents.ChatItem;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class ChatItemDaoHelper {
    private static ChatItemDaoHelper instance;
    private ChatItemDao dao;

    private ChatItemDaoHelper() {
    }

    public static ChatItemDaoHelper getInstance() {
        if (instance == null) {
            instance = new ChatItemDaoHelper();
            DaoSession alertDaoSession = OasisApplication.getAlertDaoSession();
            instance.dao = alertDaoSession.getChatItemDao();
        }
        return instance;
    }

    /**
     * Bulk Insert
     */
    public void add(List<ChatItem> items) {
        // Each item is inserted as its own statement outside a transaction, so a failure partway
        // leaves the earlier items stored.
        for (ChatItem i : items) {
            dao.insert(i);
        }
    }

    /**
     * Single Insert
     */
    public void add(ChatItem item) {
        dao.insert(item);
    }

    public void updateReceipt(ChatItem chatItem) {
        dao.update(chatItem);
    }

    public ChatItem updateReceipt(String id) {
        QueryBuilder<ChatItem> qb = dao.queryBuilder();
        qb.where(ChatItemDao.Properties.ReceiptId.eq(id));
        // Counting first means an unknown receipt id returns null; greenDAO's unique() throws if
        // more than one row shares the id.
        long count = qb.count();
        if (count != 0) {
            ChatItem item = qb.unique();
            if (item != null) {
                item.setReceived(true);
                updateReceipt(item);
            }
            return item;
        }
        return null;
    }

    public List<ChatItem> getChats(String memberId) {
        QueryBuilder<ChatItem> qb = dao.queryBuilder();
        qb.where(ChatItemDao.Properties.MemberID.eq(memberId));
        return qb.list();
    }

    public void deleteChats(String memberId) {
        // Loads the member's items and deletes them in one transaction; a member with no items
        // deletes nothing.
        dao.deleteInTx(getChats(memberId));
    }

    public void deleteAll() {
        if (dao != null) {
            dao.deleteAll();
        }
    }

}
