package com.selmemex.everlast.been;

/**
 * What the band's screen shows: today's steps, calories (kcal) and distance (metres), and its
 * battery level in percent.
 */
public class ScreenData {

    private int step;
    private int calorie;
    private int distance;
    private int battery;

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

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
