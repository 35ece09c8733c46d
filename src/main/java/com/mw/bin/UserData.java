package com.mw.bin;

/**
 * What is known of the user: country (ISO code), year of birth, state, gender and the partner's
 * extension data.
 */
public class UserData {

    private String country;
    private Integer yob;
    private String state;
    private String gender;
    private ExtensionData ext;

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public Integer getYob() {
        return yob;
    }

    public void setYob(final Integer yob) {
        this.yob = yob;
    }

    public String getState() {
        return state;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(final String gender) {
        this.gender = gender;
    }

    public ExtensionData getExt() {
        return ext;
    }

    public void setExt(final ExtensionData ext) {
        this.ext = ext;
    }
}
