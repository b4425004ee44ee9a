/*
 * Models one downloadable game as a DownloadBean, filled either from a server JSON object or from
 * a Parcel, and written back to a Parcel by writeToParcel. Both filling constructors end by
 * setting the save directory from StorageUtils and a file name hashed from the package name and
 * rating, so the download layer has a place to write the APK. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.lorronex.spiritgames.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorronex.download2.DownloadBean;
import com.lorronex.spiritgames.storage.StorageUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameInfo extends DownloadBean {

    private String author;

    private String dcount;

    public String description2;

    private String iconFlag;

    private String language;

    public String[] picList;

    private long releaseTime;

    private float rating2;

    private String[] thumbList;

    public int integral;

    /**
     * Android finds the Parcelable factory through this public static field, and GameInfoCreator
     * builds instances with the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new GameInfoCreator();

    public GameInfo() {
        this.type = 111;
        this.setSavePath((StorageUtils.getAppDirectory()));
        this.setFileName(apkFileName(packageName + rating));
    }

    public GameInfo(Parcel in) {
        // super reads the DownloadBean fields first. The reads below must follow the exact order
        // of writeToParcel, or each field picks up another field's bytes.
        super(in);
        this.author = in.readString();
        this.dcount = in.readString();
        this.description2 = in.readString();
        this.iconFlag = in.readString();
        this.language = in.readString();
        this.picList = in.createStringArray();
        this.thumbList = in.createStringArray();
        this.releaseTime = in.readLong();
        this.rating2 = in.readFloat();
        this.integral = in.readInt();
    }

    public GameInfo(JSONObject json) {
        super();
        // With a null object nothing is set, not even type, save path or file name, unlike in the
        // no-arg constructor.
        if (json != null) {
            // A missing "id" gives optInt's 0, so appId becomes "0".
            this.appId = String.valueOf(json.optInt("id"));
            this.setSize(json.optLong("apkByte"));
            // The readable "size" text is only taken when no byte count came in. For example, an
            // absent "apkByte" leaves size at 0 and the text is used instead.
            if (size == 0) {
                this.totalSizeText = json.optString("size");
            }
            this.iconUrl = json.optString("picurl");
            this.setTitle(json.optString("title"));
            this.screenshotUrl = json.optString("features");
            this.rating = json.optInt("versioncode");
            this.versionName = json.optString("version");
            this.packageName = json.optString("apppackage");
            this.url = json.optString("apkPath");
            this.version = json.optString("md5");
            this.description = json.optString("updateDes");

            this.author = json.optString("auth");
            this.dcount = json.optString("dcount");

            // Falls back from "des" to "description", and to "" when neither key exists.
            this.description2 = json.optString("des", json.optString("description"));
            this.language = json.optString("lang");
            this.iconFlag = json.optString("picflag");
            this.releaseTime = json.optLong("releasetime");
            // optDouble yields NaN for a missing key, so rating2 is then NaN rather than 0.
            this.rating2 = (float) json.optDouble("rating");
            this.integral = json.optInt("integral", 0);
            JSONArray jsonArray = json.optJSONArray("picintro");
            // A missing or empty array leaves picList null rather than an empty array, and the
            // same holds for thumbList below.
            if (jsonArray != null && jsonArray.length() > 0) {
                this.picList = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.picList[i] = jsonArray.optString(i);
                }
            }
            JSONArray picthumbArray = json.optJSONArray("picthumb");
            if (picthumbArray != null && picthumbArray.length() > 0) {
                this.thumbList = new String[picthumbArray.length()];
                for (int i = 0; i < picthumbArray.length(); i++) {
                    this.thumbList[i] = picthumbArray.optString(i);
                }
            }

            this.type = 111;
            this.setSavePath((StorageUtils.getAppDirectory()));
            // For packageName "a" and rating 1 the hashed text is "a1", so the file becomes
            // "3056.apk". The same package and rating always give the same name.
            this.setFileName(apkFileName(packageName + rating));
        }
    }

    /**
     * Only a null or empty input gives "NoName.apk". A negative hash keeps its minus sign, as in
     * "-42.apk".
     */
    private static String apkFileName(String filename) {
        String value = "NoName.apk";
        if (!TextUtils.isEmpty(filename)) {
            value = filename.hashCode() + ".apk";
        }
        return value;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // thumbList and integral are left out of the text, and description2 and rating2 appear
        // under the labels description and rating.
        builder.append("GameInfoBean [super=").append(super.toString()).append(", author=").append(author)
                .append(", dcount=").append(dcount).append(", description=").append(description2)
                .append(", iconflag=").append(iconFlag).append(", language=").append(language).append(", picList=")
                .append(Arrays.toString(picList)).append(", releaseTime=").append(releaseTime).append(", rating=")
                .append(rating2).append("]");
        return builder.toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Mirrors the Parcel constructor: superclass fields first, then these in the same order. A
        // field added here must be read there at the same position.
        super.writeToParcel(out, flags);
        out.writeString(this.author);
        out.writeString(this.dcount);
        out.writeString(this.description2);
        out.writeString(this.iconFlag);
        out.writeString(this.language);
        out.writeStringArray(this.picList);
        out.writeStringArray(this.thumbList);
        out.writeLong(this.releaseTime);
        out.writeFloat(this.rating2);
        out.writeInt(this.integral);
    }
}
