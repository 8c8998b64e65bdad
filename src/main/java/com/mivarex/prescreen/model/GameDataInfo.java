/*
 * Mutable usage record for one package, holding a use count, total time, last use time, data flow
 * and package name. Plain getters and setters read and replace each value, while addCount
 * increments the count in place. toString prints all five values for logging.
 */
package com.mivarex.prescreen.model;

public class GameDataInfo {

    private int mUsedCount;
    private long mUsedTotalTime;
    private long mLastUsedTime;
    private long mUseDataFlow;
    private String mPackageName;

    /**
     * Leaves the count, times and data flow at 0 and the package name null.
     */
    public GameDataInfo(){

    }

    /**
     * Arguments are stored as given, with no range or null checks.
     */
    public GameDataInfo(int usedCount, long usedTotalTime, long lastUsedTime, long useDataFlow, String packageName){

        mUsedCount = usedCount;
        mUsedTotalTime = usedTotalTime;
        mLastUsedTime = lastUsedTime;
        mUseDataFlow = useDataFlow;
        mPackageName = packageName;
    }

    public int getUsedCount() {
        return mUsedCount;
    }

    public void setUsedCount(int usedCount) {
        this.mUsedCount = usedCount;
    }

    /**
     * Adds one to mUsedCount; at Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE.
     */
    public void addCount() {
        this.mUsedCount += 1;
    }

    public long getUsedTotalTime() {
        return mUsedTotalTime;
    }

    public void setUsedTotalTime(long usedTotalTime) {
        this.mUsedTotalTime = usedTotalTime;
    }

    public long getLastUsedTime() {
        return mLastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.mLastUsedTime = lastUsedTime;
    }

    public long getUseDataFlow() {
        return mUseDataFlow;
    }

    public void setUseDataFlow(long useDataFlow) {
        this.mUseDataFlow = useDataFlow;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    /**
     * Lists every field in declaration order with the package name in single quotes, e.g.
     * GameDataInfo{mUsedCount=2, ..., mPackageName='x'}.
     */
    @Override
    public String toString() {
        return "GameDataInfo{" +
                "mUsedCount=" + mUsedCount +
                ", mUsedTotalTime=" + mUsedTotalTime +
                ", mLastUsedTime=" + mLastUsedTime +
                ", mUseDataFlow=" + mUseDataFlow +
                ", mPackageName='" + mPackageName + '\'' +
                '}';
    }
}
