package com.selmemex.everlast.been;

/**
 * Daily goals of a profile: steps, calories burned and hours of sleep. A new Goal holds the
 * defaults that the Workout Goal page shows when the profile has no stored goal.
 */
public class Goal {

    private int step = 10000;
    private double burn = 500;
    private double sleep = 8;

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public double getBurn() {
        return burn;
    }

    public void setBurn(double burn) {
        this.burn = burn;
    }

    public double getSleep() {
        return sleep;
    }

    public void setSleep(double sleep) {
        this.sleep = sleep;
    }
}
