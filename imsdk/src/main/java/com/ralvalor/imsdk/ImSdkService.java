/*
 * Runs the SDK in the background for the configured account. On create it opens that account's
 * database, then starts the HTTP layer and the sync manager, which share one network callback. The
 * result callback stores received messages under the account and sends each pending local state at
 * most once until the sync side removes its ID. Push intents wake the sync manager, and destroy
 * cancels sync and HTTP work before closing the database.
 */
package com.ralvalor.imsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.bean.LocalStateMsgDb;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.manager.ImSdkConfigManager;
import com.ralvalor.imsdk.manager.ImSyncManager;
import com.ralvalor.imsdk.manager.build.HttpManagerFactory;
import com.ralvalor.imsdk.manager.callback.NetCallback;
import com.ralvalor.imsdk.manager.callback.ResultCallback;
import com.ralvalor.imsdk.manager.msg.ImSdkNetState;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ImSdk的运行服务：打开账号数据库，初始化网络和消息同步，处理推送通知
 */
public class ImSdkService extends Service {
    /**
     * Intent action that onStartCommand treats as a push notice; intents with any other action are
     * ignored.
     */
    public static final String ACTION_TOPIC = "im.action.topic";

    private String account;
    private final ImSdkNetState netState = new ImSdkNetState();
    // 正在发送的状态
    private final Set<Long> sendingStates = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void ReceiveMessage(List<MsgBean> list) {
            MsgManagerHelper.receiveMessages(list, account);
        }

        @Override
        public void SendState() {
            for (LocalStateMsgDb state : MsgManagerHelper.queryLocalStates()) {
                // add returns false for an ID already in the set, so a state goes out once until
                // RemoveState clears its ID; e.g. two SendState calls in a row send state 5 only
                // once.
                if (sendingStates.add(state.getId())) {
                    ImSyncManager.getInstance().sendState(state.getContent(), state.getId());
                }
            }
        }

        @Override
        public void RemoveState(long key) {
            sendingStates.remove(key);
        }
    };

    private final NetCallback netCallback = new NetCallback() {
        @Override
        public void NetChanged(int code) {
            int state;
            // Codes 10000 and 40000 both map to state 0, 40007 to 1 and 40004 to 2; any other code
            // returns without touching netState or notifying anyone.
            if (code == 10000 || code == 40000) {
                state = 0;
            } else if (code == 40007) {
                state = 1;
            } else if (code == 40004) {
                state = 2;
            } else {
                return;
            }
            // 网络状态真正变化时才通知客户端
            if (netState.change(state)) {
                ImSdkCallbackManager.getInstance().callState(code, null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        account = ImSdkConfigManager.getInstance().getAccount();
        Logger.getLogger().d("ImSdk service create " + account);
        ImSdkDbUtils.init(this, account);
        HttpManagerFactory.getHttpManager().init(this, netCallback);
        ImSyncManager.getInstance().init(account, ImSdkConfigManager.getInstance().getCardId(),
                resultCallback, netCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is null-checked.
        if (intent != null && ACTION_TOPIC.equals(intent.getAction())) {
            Logger.getLogger().d("ImSdk push topic " + intent.getStringExtra("im.topic.param"));
            ImSyncManager.getInstance().handlePushNewNotice();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Sync and HTTP work is cancelled before the database closes, the reverse of the order
        // used in onCreate.
        ImSyncManager.getInstance().cancelAll();
        HttpManagerFactory.getHttpManager().cancelAll();
        ImSdkDbUtils.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
