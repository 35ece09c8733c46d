/*
 * Holds one alert row as plain fields with getters and setters, which AlertDao reads and writes.
 * id is null until the row is inserted, after which the DAO copies the generated key back. The
 * primitive fields type, isRead and isNew default to 0 and false and map to NOT NULL columns. The
 * object fields may be null and are then stored as NULL.
 */
package com.lannorio.android.utilities.DBHelper;

import java.util.Date;

/**
 * Entity mapped to table ALERT. Types: 0 is an alert pushed over XMPP, 1 an in-list ad, 3 the
 * RSVP ad; -1 marks the empty placeholder. ownerId is the id of the member the alert was received
 * for.
 */
public class Alert {

    /**
     * A Long rather than a long, so an unsaved alert can have no key and the database picks the
     * next _id on insert.
     */
    private Long id;
    private int type;
    private boolean isRead;
    private boolean isNew;
    private String command;
    private String content;
    /**
     * Kept in the table as its getTime() value in milliseconds; a null date stays null through a
     * save and reload.
     */
    private Date receivedDate;
    private String memberId;
    private String ownerId;
    private String userName;
    private String alertCode;
    private String imageURL;
    private String thumbnailURL;

    public Alert() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Named getIsRead rather than isRead; AlertDao.bindValues calls it by this name.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAlertCode() {
        return alertCode;
    }

    public void setAlertCode(String alertCode) {
        this.alertCode = alertCode;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }
}
