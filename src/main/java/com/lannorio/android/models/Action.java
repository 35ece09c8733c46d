/*
 * Read-only model of an action result with getters and no setters. Fields start as empty strings,
 * false, zero and an empty IncompleteProgress, so an instance whose fields are never assigned
 * returns these defaults rather than null.
 */
package com.lannorio.android.models;

public class Action {
    private String code = "";
    private Boolean allowContact = false;
    private IncompleteProgress incompleteProgress = new IncompleteProgress();
    private Integer requestsRemaining = 0;
    private Boolean givePrivatePhotos = false;
    private String token = "";
    private String expire = "";


    public String getCode() {
        return code;
    }

    public Boolean isAllowContact() {
        return allowContact;
    }

    public IncompleteProgress getIncompleteProgress() {
        return incompleteProgress;
    }

    public Integer getRequestsRemaining() {
        return requestsRemaining;
    }

    public Boolean isGivePrivatePhotos() {
        return givePrivatePhotos;
    }

    public String getToken() {
        return token;
    }

    public String getExpire() {
        return expire;
    }
}
