/*
 * Plain record of one package's usage, holding its name, a count and a last-update time as a long,
 * with no logic beyond getters and setters.
 */
package com.eltera.opengesturepro2.mobile.android.model;

/**
 * Usage statistics of an application package
 */
public class AppStat {
    private String mPackage;
    private int mCount;
    private long mUpdated_at;

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String _package) {
        mPackage = _package;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int _count) {
        mCount = _count;
    }

    public long getUpdated_at() {
        return mUpdated_at;
    }

    public void setUpdated_at(long updated_at) {
        mUpdated_at = updated_at;
    }

}
