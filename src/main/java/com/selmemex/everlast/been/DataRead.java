package com.selmemex.everlast.been;

/**
 * The audio jack's answer to the day request: the day (yyyy-MM-dd) and its totals of steps,
 * calories (kcal), distance (metres) and minutes asleep.
 */
public class DataRead {

    private String date;
    private int step;
    private int calorie;
    private int distance;
    private int sleep;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
