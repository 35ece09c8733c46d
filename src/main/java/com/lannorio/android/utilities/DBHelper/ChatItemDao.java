/*
 * Maps ChatItem objects to the CHAT_ITEM SQLite table for greenDAO. Properties gives column
 * indexes and names for queries, and createTable and dropTable manage the schema. bindValues
 * writes an entity into a prepared statement, and the readEntity methods rebuild one from a cursor
 * row. Each column's Property ordinal, cursor offset and bind index minus one must agree across
 * all of these. Flags are stored as 0/1 integers and the local time as epoch milliseconds.
 */
package com.lannorio.android.utilities.DBHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lannorio.android.xmppcomponents.ChatItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table CHAT_ITEM.
 */
public class ChatItemDao extends AbstractDao<ChatItem, Long> {

    public static final String TABLENAME = "CHAT_ITEM";

    /**
     * Properties of entity ChatItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position, used as the cursor offset in readEntity;
         * the last is the SQL column name that queries use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IsSent = new Property(1, Long.class, "isSent", false, "IS_SENT");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property LocalTime = new Property(3, Long.class, "localTime", false, "LOCAL_TIME");
        public final static Property IsOffline = new Property(4, Long.class, "isOffline", false, "IS_OFFLINE");
        public final static Property MessageType = new Property(5, Long.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property ReceiptId = new Property(6, String.class, "receiptId", false, "RECEIPT_ID");
        public final static Property IsReceived = new Property(7, Short.class, "isReceived", false, "IS_RECEIVED");
        public final static Property ImageUrl = new Property(8, String.class, "imageUrl", false, "IMAGE_URL");
        public final static Property MemberID = new Property(9, String.class, "memberId", false, "MEMBER_ID");
        public final static Property IsUnblur = new Property(10, Long.class, "isUnblur", false, "IS_UNBLUR");
        public final static Property IsSentReceipt = new Property(11, Long.class, "isSentReceipt", false, "IS_SENT_RECEIPT");
    }


    public ChatItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true lets this run on every database open without failing when the table already
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match Properties and the bind indexes in bindValues; NOT NULL columns
        // such as MESSAGE and MEMBER_ID reject a row whose binding was left unset.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_ITEM' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'IS_SENT' INTEGER NOT NULL," +
                "'MESSAGE' TEXT NOT NULL ," +
                "'LOCAL_TIME' TEXT NOT NULL ," +
                "'IS_OFFLINE' INTEGER NOT NULL ," +
                "'MESSAGE_TYPE' INTEGER NOT NULL ," +
                "'RECEIPT_ID' TEXT," +
                "'IS_RECEIVED' INTEGER," +
                "'IMAGE_URL' TEXT," +
                "'MEMBER_ID' TEXT NOT NULL," +
                "'IS_UNBLUR' INTEGER NOT NULL," +
                "'IS_SENT_RECEIPT' INTEGER);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_ITEM'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatItem entity) {
        // greenDAO reuses the statement, so earlier values are cleared; any index skipped below is
        // then written as NULL.
        stmt.clearBindings();

        // an id of 0 means the row has not been inserted yet
        long id = entity.getId();
        // Leaving _id unbound makes it NULL, so SQLite's AUTOINCREMENT assigns the key, which
        // updateKeyAfterInsert then copies back.
        if (id != 0L) {
            stmt.bindLong(1, entity.getId());
        }

        stmt.bindLong(2, entity.IsSent ? 1L : 0L);

        String message = entity.message;
        if (message != null) {
            stmt.bindString(3, message);
        }

        // Stored as milliseconds since the epoch and turned back into a Date by readEntity;
        // localDateTime must not be null here.
        stmt.bindLong(4, entity.localDateTime.getTime());


        stmt.bindLong(5, entity.isOffline ? 1L : 0L);

        stmt.bindLong(6, entity.type);

        String receiptId = entity.getReceiptId();
        if (receiptId != null) {
            stmt.bindString(7, receiptId);
        }

        stmt.bindLong(8, entity.isReceived() ? 1L : 0L);

        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(9, imageUrl);
        }

        // Always bound; Android's bindString throws on a null value, so every item needs a member
        // id before insert.
        stmt.bindString(10, entity.getMemberId());

        stmt.bindLong(11, entity.isUnblurPhoto() ? 1L : 0L);

        stmt.bindLong(12, entity.isReceptSent() ? 1L : 0L);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public ChatItem readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal; greenDAO passes a nonzero offset when
        // the row holds other columns first.
        ChatItem entity = new ChatItem();
        entity.setId(cursor.getLong(offset + 0));
        entity.IsSent = (cursor.getLong(offset + 1) == 1);
        entity.message = cursor.getString(offset + 2);
        entity.localDateTime = new Date(cursor.getLong(offset + 3));
        entity.isOffline = cursor.getLong(offset + 4) == 1L;
        // Written as a long but read back as a short, so only values within short range round-trip
        // unchanged.
        entity.type = (short) cursor.getShort(offset + 5);
        entity.setReceiptId(cursor.getString(offset + 6));
        entity.setReceived(cursor.getShort(offset + 7) == 1);
        entity.setImageUrl(cursor.getString(offset + 8));
        entity.setMemberId(cursor.getString(offset + 9));
        entity.setUnblurPhoto(cursor.getLong(offset + 10) == 1L);
        entity.setReceptSent(cursor.getLong(offset + 11) == 1L);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, ChatItem entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.IsSent = (cursor.getLong(offset + 1) == 1);
        entity.message = cursor.getString(offset + 2);
        entity.localDateTime = new Date(cursor.getLong(offset + 3));
        entity.isOffline = cursor.getLong(offset + 4) == 1L;
        entity.type = (short) cursor.getShort(offset + 5);
        entity.setReceiptId(cursor.getString(offset + 6));
        entity.setReceived(cursor.getShort(offset + 7) == 1);
        entity.setImageUrl(cursor.getString(offset + 8));
        entity.setMemberId(cursor.getString(offset + 9));
        entity.setUnblurPhoto(cursor.getLong(offset + 10) == 1L);
        entity.setReceptSent(cursor.getLong(offset + 11) == 1L);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(ChatItem entity, long rowId) {
        // Copies the SQLite row id into the entity so later update and delete calls find its row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(ChatItem entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true allows update() on ChatItem entities.
        return true;
    }
}
