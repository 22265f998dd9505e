/*
 * Static file helpers: deletion, suffix from a name, type detection from the first 12 header
 * bytes, and writing a stream into a file at a given offset.
 */
package com.ralvalor.imsdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 文件工具类
 */
public class FileUtils {

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * 文件名的后缀，没有后缀时返回空字符串
     */
    public static String getSuffix(String fileName) {
        // Uses the last dot, so "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc". A name ending
        // in a dot gives an empty string.
        int index = fileName.lastIndexOf('.');
        return index < 0 ? "" : fileName.substring(index + 1);
    }

    /**
     * 根据文件头判断文件类型，无法判断时返回null
     */
    public static String getFileType(String path) {
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(path)) {
            // Files shorter than 12 bytes give null, as does any read that returns fewer than 12
            // bytes at once.
            if (in.read(head) < head.length) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        String text = new String(head, 0, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
            return "jpg";
        } else if (text.startsWith("\u0089PNG")) {
            return "png";
        } else if (text.startsWith("GIF8")) {
            return "gif";
        } else if (text.startsWith("#!AMR")) {
            return "amr";
        } else if (text.startsWith("ftyp", 4)) {
            return "mp4";
        }
        return null;
    }

    /**
     * 将输入流写入文件的startOffset位置，最多写入contentLength字节（-1表示直到流结束）
     */
    public static void save(InputStream in, long contentLength, File file, long startOffset) throws IOException {
        // Mode "rw" creates the file if it is missing and keeps existing bytes, so data from
        // startOffset on overwrites in place without truncating.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(startOffset);
            byte[] buf = new byte[8192];
            long written = 0;
            int len;
            // Any negative contentLength, such as -1, reads until the stream ends.
            while ((contentLength < 0 || written < contentLength) && (len = in.read(buf)) != -1) {
                raf.write(buf, 0, len);
                written += len;
            }
        } finally {
            // The input stream is closed even when writing fails, so the caller gives up ownership
            // of it.
            in.close();
        }
    }
}
