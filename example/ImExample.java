/*
 * Runs one end-to-end pass inside Robolectric against an in-process stub server. A text goes from
 * the first account to the second through sync, then a file of just over 6 MiB is uploaded,
 * downloaded and compared with the original. State passes between the two sessions through the
 * ImUiKit and ImSdkConfigManager singletons, so the order matters: the stub starts first, the
 * server settings are saved before any start call, each session is released and destroyed before
 * the next begins, and the notification callback is registered before the receiving service
 * starts.
 */
import android.app.Application;
import android.content.Intent;

import com.ralvalor.im.core.model.account.AccountBean;
import com.ralvalor.im.uikit.ImUiKit;
import com.ralvalor.im.uikit.R;
import com.ralvalor.im.uikit.UiKitOptions;
import com.ralvalor.im.uikit.UiKitParams;
import com.ralvalor.imsdk.ImSdkService;
import com.ralvalor.imsdk.constant.ImSdkFileConstant;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.db.helper.OptType;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.http.file.FileEntry;
import com.ralvalor.imsdk.http.file.callback.IFileDownloadCallback;
import com.ralvalor.imsdk.http.file.callback.IFileUploadCallback;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.ImSyncManager;
import com.ralvalor.imsdk.manager.ModelMapper;
import com.ralvalor.imsdk.manager.build.HttpManagerFactory;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;
import com.ralvalor.imsdk.model.IMSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.ImStubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example run by the README's start command. Robolectric is the Android host; this class does
 * the app's part and no more: settings, kit init, running the service Android would start, a text
 * from alice to bob, a file up and back down. It prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ImExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Holds each account's expected ticket. start() builds its ticket as "ticket-" plus the
        // account name, so start("bob") sends "ticket-bob", which matches the entry here.
        Map<String, String> tickets = new HashMap<>();
        tickets.put("alice", "ticket-alice");
        tickets.put("bob", "ticket-bob");
        ImStubServer stub = new ImStubServer(tickets);
        stub.start(0);
        // The base URL uses the port the stub reports after start, so it must come after start(0);
        // all three server settings below point at it.
        String base = "http://127.0.0.1:" + stub.getPort();
        System.out.println("stub server on " + base);

        Map<String, String> settings = new HashMap<>();
        settings.put("imServer", base);
        settings.put("fileServer", base);
        settings.put("mssServer", base);
        settings.put("keyStore", String.valueOf(R.raw.imsdk_keystore));
        settings.put("cert", "imsdk_pass");
        settings.put("fileKeyStore", "-1");
        // Saved before the first start() because ImUiKit.init adds only the account and card id to
        // the configuration.
        ImSdkConfigManager.getInstance().saveConfig(settings);

        // alice sends a text to bob
        ServiceController<ImSdkService> service = start("alice");
        MsgBean text = new MsgBean();
        text.setT(MsgBean.TYPE_TEXT);
        text.setTo("bob");
        text.setC("hello bob");
        // The message is stored locally first; sendText and the poll below both find this row by
        // the returned local id.
        long localId = MsgManagerHelper.saveSendMessage(text);
        ImSyncManager.getInstance().sendText(text, localId);
        MsgEntryDb sent = null;
        // Polls at most 100 times at 100 ms each, about 10 seconds in all. It stops as soon as the
        // stored row has a non-zero server id, which this code takes as the sign that the server
        // accepted the message.
        for (int i = 0; i < 100 && (sent == null || sent.getServer_id() == 0); i++) {
            Thread.sleep(100);
            sent = ImSdkDbUtils.queryMessage(OptHelper.getIns().getAMQuery(localId), OptType.MQuery.ALL).getMsgEntryDb();
        }
        System.out.println("alice sent '" + sent.getContent() + "': state " + sent.getState() + ", server id " + sent.getServer_id());
        // release only asks Android to stop the service, and Robolectric does not run the service
        // lifecycle by itself. destroy() is therefore called to run onDestroy before the next
        // account starts.
        ImUiKit.getInstance().release(0);
        service.destroy();

        // bob's sync receives it
        BlockingQueue<String> notified = new ArrayBlockingQueue<>(10);
        // Registered before the receiving service starts so that a notification raised during its
        // first sync is not missed; ImUiKit.onChange passes the session partner as the id.
        ImUiKit.getInstance().registerNotificationCallback((sessionId, sessionType) -> notified.add(sessionId));
        service = start("bob");
        // Waits up to 20 seconds; on timeout poll returns null, and the session query below then
        // receives a null id.
        String from = notified.poll(20, TimeUnit.SECONDS);
        IMSession session = ModelMapper.getIns().mapSession(
                ImSdkDbUtils.querySession(OptHelper.getIns().getSMQuery(from), OptType.SQuery.HAVE));
        System.out.println("bob notified of a message from " + from + ": " + session.getLastMessage());

        // bob uploads a file in chunks and downloads it back
        byte[] data = new byte[6 * 1024 * 1024 + 100];
        new Random(7).nextBytes(data);
        File up = new File(app.getCacheDir(), "example.dat");
        try (FileOutputStream out = new FileOutputStream(up)) {
            out.write(data);
        }
        FileEntry upload = new FileEntry();
        upload.setId(1);
        upload.setEncryptPath(up.getPath());
        upload.setEncryptSize(up.length());
        upload.setType(ImSdkFileConstant.FileType.IS_RAW);
        BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
        HttpManagerFactory.getHttpManager().uploadStart(upload, new IFileUploadCallback() {
            public void uploadFileStart(FileEntry f) { }
            public void uploadFileProgressUpdate(int percent, FileEntry f) { }
            public void uploadFileFinish(FileEntry f) { results.add("uploaded as " + f.getFid()); }
            public void uploadFileError(int code, FileEntry f) { results.add("upload error " + code); }
        });
        // The download takes its file id from the upload entry, so it must not be built until this
        // poll has returned the upload's outcome.
        System.out.println(results.poll(60, TimeUnit.SECONDS));

        FileEntry download = new FileEntry();
        download.setId(2);
        download.setFid(upload.getFid());
        download.setEncryptPath(new File(app.getCacheDir(), "example.back").getPath());
        download.setEncryptSize(up.length());
        download.setType(ImSdkFileConstant.FileType.IS_RAW);
        HttpManagerFactory.getHttpManager().downloadStart(download, new IFileDownloadCallback() {
            public void downloadFileProgressUpdate(int percent, FileEntry f) { }
            public void downloadFileFinish(FileEntry f) { results.add("downloaded " + f.gettSize() + " bytes"); }
            public void downloadFileError(int code, FileEntry f) { results.add("download error " + code); }
            public void downloadFilePause(FileEntry f) { results.add("download paused"); }
            public void downloadNetChanged(int code, FileEntry f) { }
        });
        System.out.println(results.poll(60, TimeUnit.SECONDS));
        byte[] back = Files.readAllBytes(new File(download.getEncryptPath()).toPath());
        System.out.println("file back equal to the one sent: " + Arrays.equals(data, back));

        ImUiKit.getInstance().release(0);
        service.destroy();
        stub.stop();
    }

    /** The app inits the kit for the account; the host runs the service the kit started. */
    private ServiceController<ImSdkService> start(String account) {
        // Builds the account from its name alone: "bob" gets card id "card-bob" and ticket
        // "ticket-bob", which is the ticket the stub expects.
        AccountBean accountBean = new AccountBean();
        accountBean.setAccount(account);
        accountBean.setCardId("card-" + account);
        accountBean.setTicket("ticket-" + account);
        UiKitParams params = new UiKitParams();
        params.setAccountBean(accountBean);
        ImUiKit.getInstance().init(app, params, new UiKitOptions());
        // Under Robolectric, startService only records the intent; this call takes the intent that
        // ImUiKit.init just issued.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println(account + ": kit started " + started.getComponent().getShortClassName());
        // Creates the service from that intent, then runs onCreate and onStartCommand with flags 0
        // and start id 1, as Android would after startService.
        return Robolectric.buildService(ImSdkService.class, started).create().startCommand(0, 1);
    }
}
