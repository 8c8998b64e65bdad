package com.mivarex.prescreen.model;

import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * One profile of an app that is installed in several user profiles (the main one and its clone),
 * listed by the dual-app choose dialog.
 */
public class DualAppModel {

    private String mTitle;
    private Drawable mIcon;
    private UserHandle mUserHandle;
    /**
     * The profile's user number is stored beside the handle. The constructor does not check that
     * the two agree.
     */
    private int mUserId;

    public DualAppModel(String title, Drawable icon, UserHandle userHandle, int userId) {
        mTitle = title;
        mIcon = icon;
        mUserHandle = userHandle;
        mUserId = userId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public UserHandle getUserHandle() {
        return mUserHandle;
    }

    public int getUserId() {
        return mUserId;
    }
}
