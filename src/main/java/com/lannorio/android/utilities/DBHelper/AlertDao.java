/*
 * Maps Alert objects to and from rows of the ALERT table for greenDAO's AbstractDao, which drives
 * inserts, updates, loads and deletes through the hooks here. Writes go through bindValues, which
 * binds each field at its 1-based column index. Reads go through readEntity, which reads the same
 * fields at the cursor offset plus the 0-based index. updateKeyAfterInsert copies the new row id
 * back into the entity, so later updates and deletes address that row.
 */
package com.lannorio.android.utilities.DBHelper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table ALERT.
 */
public class AlertDao extends AbstractDao<Alert, Long> {

    /**
     * greenDAO's DaoConfig reads this field and the Properties class by reflection, so their names
     * must stay as they are.
     */
    public static final String TABLENAME = "ALERT";

    /**
     * Properties of entity Alert.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must match the column position in createTable and the cursor offset in
         * readEntity. Bind indices are ordinal + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property IsRead = new Property(2, boolean.class, "isRead", false, "IS_READ");
        public final static Property IsNew = new Property(3, boolean.class, "isNew", false, "IS_NEW");
        public final static Property Command = new Property(4, String.class, "command", false, "COMMAND");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property ReceivedDate = new Property(6, Date.class, "receivedDate", false, "RECEIVED_DATE");
        public final static Property MemberId = new Property(7, String.class, "memberId", false, "MEMBER_ID");
        public final static Property OwnerId = new Property(8, String.class, "ownerId", false, "OWNER_ID");
        public final static Property UserName = new Property(9, String.class, "userName", false, "USER_NAME");
        public final static Property AlertCode = new Property(10, String.class, "alertCode", false, "ALERT_CODE");
        public final static Property ImageURL = new Property(11, String.class, "imageURL", false, "IMAGE_URL");
        public final static Property ThumbnailURL = new Property(12, String.class, "thumbnailURL", false, "THUMBNAIL_URL");
    }


    /**
     * DaoSession passes its own cloned config here, so each session's DAO has its own identity
     * scope.
     */
    public AlertDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table exists, so an existing table
        // keeps its old columns.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here must stay in step with the Properties ordinals, bindValues and
        // readEntity. RECEIVED_DATE holds milliseconds since the epoch.
        db.execSQL("CREATE TABLE " + constraint + "'ALERT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'TYPE' INTEGER NOT NULL ," +
                "'IS_READ' INTEGER NOT NULL ," +
                "'IS_NEW' INTEGER NOT NULL ," +
                "'COMMAND' TEXT," +
                "'CONTENT' TEXT," +
                "'RECEIVED_DATE' INTEGER," +
                "'MEMBER_ID' TEXT," +
                "'OWNER_ID' TEXT," +
                "'USER_NAME' TEXT," +
                "'ALERT_CODE' TEXT," +
                "'IMAGE_URL' TEXT," +
                "'THUMBNAIL_URL' TEXT);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ALERT'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, Alert entity) {
        // The statement is reused between rows, so old bindings are cleared first. A null field
        // then binds nothing and is written as NULL instead of the previous row's value.
        stmt.clearBindings();

        // A null id is left unbound, so SQLite assigns a new key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getType());
        // Booleans become 1 or 0 to fit the INTEGER NOT NULL columns; type is an int and is always
        // bound.
        stmt.bindLong(3, entity.getIsRead() ? 1L : 0L);
        stmt.bindLong(4, entity.getIsNew() ? 1L : 0L);

        String command = entity.getCommand();
        if (command != null) {
            stmt.bindString(5, command);
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }

        Date receivedDate = entity.getReceivedDate();
        if (receivedDate != null) {
            // For example, a date 1000 ms after the epoch is written as 1000 and read back as new
            // Date(1000).
            stmt.bindLong(7, receivedDate.getTime());
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(8, memberId);
        }

        String ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindString(9, ownerId);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(10, userName);
        }

        String alertCode = entity.getAlertCode();
        if (alertCode != null) {
            stmt.bindString(11, alertCode);
        }

        String imageURL = entity.getImageURL();
        if (imageURL != null) {
            stmt.bindString(12, imageURL);
        }

        String thumbnailURL = entity.getThumbnailURL();
        if (thumbnailURL != null) {
            stmt.bindString(13, thumbnailURL);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Alert readEntity(Cursor cursor, int offset) {
        // The new entity is filled by the three-argument readEntity, which holds the only copy of
        // the column mapping.
        Alert entity = new Alert();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, Alert entity, int offset) {
        // offset is where this entity's columns begin in the cursor, so each index is offset plus
        // the column's Properties ordinal. Nullable columns are tested with isNull first, so a
        // NULL column gives a null field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        // Any non-zero value reads as true, matching the 1 or 0 written by bindValues.
        entity.setIsRead(cursor.getShort(offset + 2) != 0);
        entity.setIsNew(cursor.getShort(offset + 3) != 0);
        entity.setCommand(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReceivedDate(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setMemberId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOwnerId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAlertCode(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setImageURL(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setThumbnailURL(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(Alert entity, long rowId) {
        // Called after an insert with the new row id. Storing it in the entity lets later update
        // and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(Alert entity) {
        // A null entity has no key; one not yet inserted returns its null id.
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
        // Returning true lets greenDAO's update calls rewrite an existing row.
        return true;
    }
}
