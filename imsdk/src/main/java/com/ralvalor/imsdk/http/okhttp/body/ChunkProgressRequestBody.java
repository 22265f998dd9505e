/*
 * Streams one fixed-size slice of a file as an OkHttp upload body and reports progress against the
 * whole file. Chunk n is zero-based and covers bytes from n times CHUNK_LENGTH up to the next
 * boundary or the end of the file. contentLength sizes the slice. writeTo copies it in 2048-byte
 * reads and calls the listener when the whole-file percentage rises.
 */
package com.ralvalor.imsdk.http.okhttp.body;

import android.support.annotation.NonNull;

import com.ralvalor.imsdk.http.okhttp.ProgressListener;
import com.ralvalor.imsdk.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.CHUNK_LENGTH;
import static com.ralvalor.imsdk.http.okhttp.constant.OkHttpConstants.MEDIA_TYPE_FILE;

/**
 * 类描述：分块进度的请求体
 */
public final class ChunkProgressRequestBody extends RequestBody {

    private static final int BUFFER_LENGTH = 2048; // 写到输出流的缓冲区长度

    @NonNull private File mFile; // 文件
    private long mChunk; // 分块号
    @NonNull private final ProgressListener mProgressListener; // 进度监听器

    public ChunkProgressRequestBody(@NonNull File file, long chunk,
                                    @NonNull ProgressListener progressListener) {
        mFile = file;
        mChunk = chunk;
        mProgressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        // 上传文件
        return MEDIA_TYPE_FILE;
    }

    @Override
    public long contentLength() {
        // 一块最长5M，最后一块可能短，计算文件剩余的长度
        long fileLength = mFile.length() - mChunk * CHUNK_LENGTH;
        if (fileLength < 0) {
            Logger.getLogger().e("Content length error: fileLength=" + mFile.length() + ", chunk=" + mChunk);
        }
        // For a 12582912-byte file, chunks 0 and 1 are capped at 5242880 bytes, while chunk 2
        // leaves 2097152 bytes, which is under the cap and returned as is.
        return Math.min(fileLength, CHUNK_LENGTH);
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        RandomAccessFile file = null;
        int previousProgress = 0;
        long start = mChunk * CHUNK_LENGTH; // 开始位置
        // Rounded up so a short final read is included: 2097152 bytes takes 1024 reads, and 2049
        // bytes would take 2.
        int count = (int) Math.ceil(contentLength() * 1.0 / BUFFER_LENGTH); // 写缓冲区的次数

        byte[] buffer = new byte[BUFFER_LENGTH];
        try {
            file = new RandomAccessFile(mFile, "r");
            file.seek(start);
            for (int i = 0; i < count; i++) {
                int length = file.read(buffer); // 读取指定长度的数据，length表示实际读取的长度
                sink.write(buffer, 0, length);

                // 文件读取长度可能在最后一次不足缓冲区长度
                long completedLength = start + (i * BUFFER_LENGTH) + length;
                // An integer percentage of the whole file, so the first 2048 bytes of a
                // 12582912-byte file give 0 and are not reported. previousProgress starts at 0 on
                // each write, so a chunk's first report is its first read that reaches at least
                // 1%.
                int progress = (int) (completedLength * 100 / mFile.length()); // 计算当前写入的整个文件进度
                if (progress > previousProgress) {
                    // 回调上传进度
                    mProgressListener.update(completedLength, progress, completedLength == mFile.length());
                    previousProgress = progress;
                }
            }
        } finally {
            if (file != null) {
                file.close();
            }
        }
    }
}
