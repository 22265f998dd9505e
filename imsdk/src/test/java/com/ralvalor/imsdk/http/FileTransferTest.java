/*
 * Exercises file upload and download through the HttpManager from HttpManagerFactory, with
 * MockWebServer as the file server and this class as both transfer callbacks. answer stores
 * uploaded chunks per file id, reports a CRC32 or a chosen value on file info, serves ranged
 * downloads of data with optional throttling, and can hold every answer on a latch. Callbacks
 * become strings on a blocking queue that next reads in order, and progress becomes a list. The
 * crc, throttle and hold fields are set by tests and read on server threads, and cancel releases
 * any hold and cancels all transfers after each test.
 */
package com.ralvalor.imsdk.http;

import com.ralvalor.im.uikit.R;
import com.ralvalor.imsdk.SdkTestBase;
import com.ralvalor.imsdk.http.file.FileEntry;
import com.ralvalor.imsdk.http.file.callback.IFileDownloadCallback;
import com.ralvalor.imsdk.http.file.callback.IFileUploadCallback;
import com.ralvalor.imsdk.http.okhttp.OkHttpManager;
import com.ralvalor.imsdk.http.okhttp.interceptor.FileChunkInterceptor;
import com.ralvalor.imsdk.manager.HttpManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.build.HttpManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Upload and download through HttpManager/OkHttpManager, its interceptors and SecurityHttps. */
public class FileTransferTest extends SdkTestBase implements IFileUploadCallback, IFileDownloadCallback {
    /**
     * 5 MiB, the size each full upload chunk is expected to have.
     */
    private static final int CHUNK = 5242880;
    private final HttpManager http = HttpManagerFactory.getHttpManager();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<Integer> percents = new CopyOnWriteArrayList<>();
    private final Map<String, Buffer> files = new ConcurrentHashMap<>();
    /**
     * 300000 fixed pseudo-random bytes, served for every download and used for the info CRC32 when
     * a file id has no stored upload.
     */
    private final byte[] data = random(300000);
    private volatile String crc;            // info answer: null the real CRC32, "404" no info
    private volatile long throttle;         // download bytes per 50 ms, 0 at once
    private volatile CountDownLatch hold;   // holds every answer while set
    private File dir;

    @Before
    public void init() {
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // init runs before each test on the shared manager; cancel undoes what a test left
        // running.
        http.init(RuntimeEnvironment.getApplication(), null);
    }

    @After
    public void cancel() {
        // The latch is released before cancelAll, so server threads waiting in answer can finish.
        if (hold != null) {
            hold.countDown();
        }
        http.cancelAll();
    }

    @Override
    protected MockResponse answer(RecordedRequest request, String path) throws Exception {
        if (hold != null) {
            // Waits at most 10 s, so answers still go out if a test never counts the latch down.
            hold.await(10, TimeUnit.SECONDS);
        }
        if (path.equals("/file/upload")) {
            String fid = request.getHeader("fileid");
            // A chunk without a fileid header starts a new file named from the count of stored
            // files, F0 then F1. Later chunks send that id back and are appended to its buffer.
            if (fid == null) {
                fid = "F" + files.size();
                files.put(fid, new Buffer());
            }
            files.get(fid).write(request.getBody().snapshot());
            return json("{\"fileid\":\"" + fid + "\"}");
        }
        String fid = path.substring(path.lastIndexOf('/') + 1);
        // Info is answered unless crc is "404". The CRC32 covers the stored upload for a known id
        // and data otherwise, written as lower-case hex; a set crc replaces it, so "0" forces a
        // mismatch.
        if (path.startsWith("/file/info/") && !"404".equals(crc)) {
            CRC32 crc32 = new CRC32();
            crc32.update(files.containsKey(fid) ? files.get(fid).snapshot().toByteArray() : data);
            return json("{\"crc32\":\"" + (crc != null ? crc : Long.toHexString(crc32.getValue())) + "\"}");
        }
        if (path.startsWith("/file/download/")) {
            // The offset is every digit in the RANGE header, so "bytes=20480-" gives 20480. A
            // nonzero offset answers 206 with data from that offset to the end, and 0 answers 200
            // with all of it.
            int from = Integer.parseInt(request.getHeader("RANGE").replaceAll("[^0-9]", ""));
            MockResponse r = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                    .setBody(new Buffer().write(data, from, data.length - from));
            // throttleBody sends throttle bytes and then pauses 50 ms, so a pause can land partway
            // through the body.
            return throttle > 0 ? r.throttleBody(throttle, 50, TimeUnit.MILLISECONDS) : r;
        }
        // Deletes get an empty JSON object; any other path gets null, which the base class turns
        // into a 404.
        return path.startsWith("/file/delete/") ? json("{}") : null;
    }

    @Test
    public void uploadSendsChunksUnderFileIdAndChecksCrc() throws Exception {
        // A size of 2*CHUNK+1000 is expected to give three posts of CHUNK, CHUNK and 1000 bytes.
        FileEntry f = entry(1, file("big", 2 * CHUNK + 1000), null);
        http.uploadStart(f, this);
        assertEquals("start", next());
        assertEquals("finish", next());
        RecordedRequest first = take("/file/upload");
        RecordedRequest second = take("/file/upload");
        RecordedRequest third = take("/file/upload");
        assertNull(first.getHeader("fileid"));
        assertEquals(CHUNK, first.getBodySize());
        assertEquals("F0", second.getHeader("fileid"));
        assertEquals(CHUNK, second.getBodySize());
        assertEquals("F0", third.getHeader("fileid"));
        assertEquals(1000, third.getBodySize());
        // The sign and userid parameters match the base class's getSign result, "tick" and
        // "alice".
        assertEquals("tick", third.getRequestUrl().queryParameter("sign"));
        assertEquals("alice", third.getRequestUrl().queryParameter("userid"));
        take("/file/info/F0");
        // The buffer the server assembled under F0 must equal the file on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(dir, "big").toPath()), files.get("F0").readByteArray());
        assertEquals("F0", f.getFid());
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // a CRC32 that differs fails the upload and deletes the server's file
        crc = "0";
        http.uploadStart(entry(2, file("small", 10), null), this);
        assertEquals("start", next());
        assertEquals("error 50035", next());
        // The second upload got id F1 as the second stored file, and its failed check is followed
        // by a delete for that id.
        take("/file/delete/F1");

        // the chunks of a file over 2 GB end at its end
        File huge = new File(dir, "huge") {
            @Override
            public long length() {
                return 410L * CHUNK + 1;
            }
        };
        List<Request> posts = new ArrayList<>();
        // The proxy Chain answers request() with a fixed upload request. Every other call records
        // its argument and returns an empty 200, and the call made once 412 posts are recorded
        // throws.
        Interceptor.Chain chain = (Interceptor.Chain) Proxy.newProxyInstance(Interceptor.Chain.class.getClassLoader(),
                new Class<?>[]{Interceptor.Chain.class}, (proxy, method, args) -> {
                    Request request = new Request.Builder().url("http://127.0.0.1/file/upload").build();
                    if (method.getName().equals("request")) {
                        return request;
                    }
                    if (posts.size() > 411) {
                        throw new IOException("past the end");
                    }
                    posts.add((Request) args[0]);
                    return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200)
                            .message("OK").body(ResponseBody.create(null, "")).build();
                });
        // Progress is ignored; only the requests passed down the chain are counted.
        new FileChunkInterceptor(huge, (transfered, percent, done) -> { }).intercept(chain);
        // 410 full chunks plus one chunk of a single byte make 411 posts.
        assertEquals(411, posts.size());
    }

    @Test
    public void startChecksFileAndFid() throws Exception {
        // Four starts each end in 50034 with no request sent: a missing upload file, an empty one,
        // a download with no file id and a download with no path.
        http.uploadStart(entry(3, new File(dir, "none"), null), this);
        http.uploadStart(entry(3, file("empty", 0), null), this);
        http.downloadStart(entry(4, new File(dir, "d"), null), this);
        FileEntry noPath = entry(4, null, "D");
        http.downloadStart(noPath, this);
        for (int i = 0; i < 4; i++) {
            assertEquals("error 50034", next());
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void uploadPauseCancelsTheCall() throws Exception {
        // The latch keeps the first chunk's answer pending, so the pause lands while the call is
        // in flight.
        hold = new CountDownLatch(1);
        FileEntry f = entry(5, file("paused", 100), null);
        http.uploadStart(f, this);
        take("/file/upload");
        http.uploadFilePause(f);
        // A paused upload reports error 50035, not a pause event.
        assertEquals("error 50035", next());

        // a resumed upload of a file emptied meanwhile fails
        http.uploadFileResume(entry(6, file("emptied", 0), null), this);
        assertEquals("error 50035", next());
    }

    @Test
    public void downloadPausesResumesFromWrittenBytesAndChecksCrc() throws Exception {
        // 8192 bytes per 50 ms stretches the 300000-byte download to about 1.8 s, leaving time to
        // pause after 20000 bytes.
        throttle = 8192;
        final FileEntry f = entry(6, new File(dir, "d.bin"), "D1");
        http.downloadStart(f, this);
        await(() -> f.gettSize() > 20000);
        http.downloadFilePause(f);
        assertEquals("pause", next());
        // Once the client, read by reflection, has no running calls, the paused call has ended and
        // the file length is final.
        await(() -> ((OkHttpClient) client("mClient")).dispatcher().runningCallsCount() == 0);
        long written = new File(f.getEncryptPath()).length();
        // The size recorded on the entry matches the bytes on disk, and the resumed request is
        // expected to start from there.
        assertEquals(written, f.gettSize());
        assertTrue(written < data.length);
        throttle = 0;
        percents.clear();
        http.downloadFileResume(f, this);
        assertEquals("finish", next());
        // take returns requests in arrival order: first the start from 0, then the resume from the
        // written length.
        assertEquals("bytes=0-", take("/file/download/D1").getHeader("RANGE"));
        assertEquals("bytes=" + written + "-", take("/file/download/D1").getHeader("RANGE"));
        assertArrayEquals(data, Files.readAllBytes(new File(f.getEncryptPath()).toPath()));
        // progress counts from the start offset
        assertTrue(percents.get(0) >= written * 100 / data.length);
        // Progress never falls between updates.
        for (int i = 1; i < percents.size(); i++) {
            assertTrue(percents.get(i) >= percents.get(i - 1));
        }
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // without file info the MD5 decides
        crc = "404";
        FileEntry g = entry(7, new File(dir, "m.bin"), "D2");
        // The MD5 of data, written as 32 lower-case hex digits with zero padding.
        g.setMd5(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
        http.downloadStart(g, this);
        assertEquals("finish", next());
    }

    @Test
    public void cancelRequestAndCancelAllPauseDownloads() throws Exception {
        // With answers held, each download stays in flight until it is cancelled.
        hold = new CountDownLatch(1);
        http.downloadStart(entry(8, new File(dir, "c1"), "D3"), this);
        take("/file/download/D3");
        // Cancelling by the entry id 8 reports a pause for that download.
        http.cancelRequest(8L);
        assertEquals("pause", next());
        http.downloadStart(entry(9, new File(dir, "c2"), "D4"), this);
        take("/file/download/D4");
        http.cancelAll();
        assertEquals("pause", next());
        http.init(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void fileKeyStoreMakesTwoTlsClients() throws Exception {
        // Transfers from the first init are cancelled before init reads the changed settings.
        http.cancelAll();
        settings.put("fileKeyStore", String.valueOf(R.raw.imsdk_keystore));
        settings.put("fileCert", "imsdk_pass");
        settings.put("fileServer", "https://127.0.0.1:" + server.getPort());
        ImSdkConfigManager.getInstance().saveConfig(settings);
        // With fileKeyStore set to the resource and fileServer on https, init leaves both mClient
        // and fileClient set, read by reflection.
        http.init(RuntimeEnvironment.getApplication(), null);
        assertNotNull(client("mClient"));
        assertNotNull(client("fileClient"));
        // The server switches to TLS using the socket factory SecurityHttps builds from the same
        // key store and password.
        server.useHttps(SecurityHttps.getSSLParams(RuntimeEnvironment.getApplication(),
                R.raw.imsdk_keystore, "imsdk_pass").sSLSocketFactory, false);
        FileEntry f = entry(10, new File(dir, "tls.bin"), "D5");
        http.downloadStart(f, this);
        assertEquals("finish", next());
        assertArrayEquals(data, Files.readAllBytes(new File(f.getEncryptPath()).toPath()));

        // both clients check the host name against the certificate (issued for 127.0.0.1)
        for (String name : new String[]{"mClient", "fileClient"}) {
            OkHttpClient c = (OkHttpClient) client(name);
            c.newCall(new Request.Builder().url("https://127.0.0.1:" + server.getPort() + "/x").build()).execute().close();
            try {
                c.newCall(new Request.Builder().url("https://localhost:" + server.getPort() + "/x").build()).execute();
                fail(name + " accepted a certificate for another host");
            } catch (SSLPeerUnverifiedException expected) {
            }
        }
        // a wrong key store password gives no socket factory
        assertNull(SecurityHttps.getSSLParams(RuntimeEnvironment.getApplication(), R.raw.imsdk_keystore, "wrong")
                .sSLSocketFactory);
    }

    /**
     * Reads a private field of the OkHttpManager singleton by reflection.
     */
    private static Object client(String name) throws Exception {
        Field field = OkHttpManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(OkHttpManager.getInstance());
    }

    /**
     * Returns null after 15 s without an event, which then fails the test's equality check.
     */
    private String next() throws InterruptedException {
        return events.poll(15, TimeUnit.SECONDS);
    }

    /**
     * A null file gives no path and size 0; otherwise the path and size come from the file.
     */
    private static FileEntry entry(long id, File file, String fid) {
        FileEntry f = new FileEntry();
        f.setId(id);
        f.setFid(fid);
        f.setEncryptPath(file == null ? null : file.getPath());
        f.setEncryptSize(file == null ? 0 : file.length());
        return f;
    }

    private File file(String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(random(size));
        }
        return file;
    }

    /**
     * Seeding Random with the size gives the same bytes on every run for a given size.
     */
    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Override
    public void uploadFileStart(FileEntry fileEntry) {
        events.add("start");
    }

    @Override
    public void uploadFileProgressUpdate(int percent, FileEntry fileEntry) {
        percents.add(percent);
    }

    @Override
    public void uploadFileFinish(FileEntry fileEntry) {
        events.add("finish");
    }

    @Override
    public void uploadFileError(int code, FileEntry fileEntry) {
        events.add("error " + code);
    }

    @Override
    public void downloadFileProgressUpdate(int percent, FileEntry fileEntry) {
        percents.add(percent);
    }

    @Override
    public void downloadFileFinish(FileEntry fileEntry) {
        events.add("finish");
    }

    @Override
    public void downloadFileError(int code, FileEntry fileEntry) {
        events.add("error " + code);
    }

    @Override
    public void downloadFilePause(FileEntry fileEntry) {
        events.add("pause");
    }

    @Override
    public void downloadNetChanged(int code, FileEntry fileEntry) {
        events.add("net " + code);
    }
}
