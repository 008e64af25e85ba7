package com.selmemex.everlast.been;

/**
 * One hour of the band's record. The datetime is the hour in Global.sdf_1's form, calories are
 * kcal, distance is metres and sleep is minutes asleep within the hour.
 */
public class HistoryHour {

    private String datetime;
    private int step;
    private int calorie;
    private int distance;
    private int sleep;

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getSleep() {
        return sleep;
    }

    public void setSleep(int sleep) {
        this.sleep = sleep;
    }
}
