/*
 * Describes one available release, filled by Gson from the server's JSON keys; being Serializable
 * lets it travel in the Bundle of the download messages.
 */
package com.mivarex.prescreen.upgrade;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Version implements Serializable {

    @SerializedName("KeyWords")
    public String versionName;
    @SerializedName("Description")
    public String description;
    @SerializedName("FileUrl")
    public String fileUrl;
    @SerializedName("FileLen")
    public long fileSize;

    @Override
    public String toString() {
        return "Version:{ versionName=" + versionName + " description=" + description +
                " fileUrl=" + fileUrl + " fileSize=" + fileSize + "}";
    }

    @Override
    public boolean equals(Object obj) {
        // Two versions are equal when URL, name and size all match. A version with a null URL or
        // name equals nothing, not even itself.
        return obj instanceof Version && fileUrl != null && fileUrl.equals(((Version) obj).fileUrl)
                && versionName != null && versionName.equals(((Version) obj).versionName) &&
                fileSize == ((Version) obj).fileSize;
    }
}
