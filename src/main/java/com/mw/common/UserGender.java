package com.mw.common;

/**
 * The user's gender as it is sent: "M" or "F".
 */
public enum UserGender {
    MALE("M"),
    FEMALE("F");

    private final String value;

    UserGender(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
