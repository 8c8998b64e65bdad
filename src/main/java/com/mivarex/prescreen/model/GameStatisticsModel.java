package com.mivarex.prescreen.model;

/**
 * One row of the daily game statistics card: a game (or the "other" row, whose package name holds
 * its title), its time today and the day's total, both in minutes.
 */
public class GameStatisticsModel {

    private String mPackageName;
    private int mTotalTime;
    /**
     * These are minutes of this row today. With a day total of 120, a use time of 30 is a quarter
     * of the day's play.
     */
    private int mUseTime;

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public int getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(int totalTime) {
        this.mTotalTime = totalTime;
    }

    public int getUseTime() {
        return mUseTime;
    }

    public void setUseTime(int useTime) {
        this.mUseTime = useTime;
    }
}
