/*
 * Extends the file message body with playback duration, media size and raw file info; each field
 * stays 0 or null until its setter runs.
 */
package com.ralvalor.imsdk.model.body;

import com.ralvalor.imsdk.model.file.IMRawFileInfo;

/**
 * 音视频消息体
 */
public class IMMediaBody extends IMFileBody{

	/** 播放时长 */
	private int duration;
	/** 媒体文件大小 */
	private long size;
	/** 原始文件信息 */
	private IMRawFileInfo rawFileInfo;
	
	/**
	 * Passes the body type to the parent unchecked.
	 */
	public IMMediaBody(int bodyType) {
		super(bodyType);
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public IMRawFileInfo getRawFileInfo() {
		return rawFileInfo;
	}

	public void setRawFileInfo(IMRawFileInfo rawFileInfo) {
		this.rawFileInfo = rawFileInfo;
	}

	@Override
	public String toString() {
		// Prints its own fields first, then the parent's string after a space.
		return "IMMediaBody{" +
				"duration=" + duration +
				", size=" + size +
				", rawFileInfo=" + rawFileInfo +
				"} " + super.toString();
	}
}
