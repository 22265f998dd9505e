/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ralvalor.im.lib.video.recorder;

public class VideoRecorderHelper {
}
