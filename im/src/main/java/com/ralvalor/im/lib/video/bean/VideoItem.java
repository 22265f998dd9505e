/*
 * Parcelable record of a recorded clip's path, duration and size. ViewVideoRecorder fills the
 * duration from the playing clip and the size from the file length before handing the record to
 * the presenter.
 */
package com.ralvalor.im.lib.video.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 录制的小视频
 */
public class VideoItem implements Parcelable {

    private String path;
    /**
     * 时长，毫秒
     */
    private long duration;
    /**
     * 文件大小，字节
     */
    private long size;

    public VideoItem(String path, long duration, long size) {
        this.path = path;
        this.duration = duration;
        this.size = size;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, a string and then two longs;
     * changing one side without the other misreads every field after the change.
     */
    protected VideoItem(Parcel in) {
        path = in.readString();
        duration = in.readLong();
        size = in.readLong();
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(size);
    }
}
