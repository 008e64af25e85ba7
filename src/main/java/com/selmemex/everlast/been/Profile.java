/*
 * Carries one row of the profile table between the database and the app. Each field maps to a
 * column of that table. The ID comes from the database when insertProfile stores the row.
 */
package com.selmemex.everlast.been;

/**
 * A user profile. Height is kept in cm and weight in kg; gender is 1 for male and 0 for female.
 */
public class Profile {

    /**
     * 0 on a new profile until insertProfile sets it from the row id returned by the insert.
     */
    private int ID;
    /**
     * DatabaseProvider_public finds and updates profiles by this name, so it acts as the key
     * there.
     */
    private String name;
    private int gender;
    private double height;
    private double weight;
    private String language;
    /**
     * Stored in the datetime_begin and datetime_end INTEGER columns.
     */
    private int datetimeBegin;
    private int datetimeEnd;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getDatetimeBegin() {
        return datetimeBegin;
    }

    public void setDatetimeBegin(int datetimeBegin) {
        this.datetimeBegin = datetimeBegin;
    }

    public int getDatetimeEnd() {
        return datetimeEnd;
    }

    public void setDatetimeEnd(int datetimeEnd) {
        this.datetimeEnd = datetimeEnd;
    }
}
