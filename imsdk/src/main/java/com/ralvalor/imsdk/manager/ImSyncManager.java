/*
 * Coordinates message sync and sending for the IM SDK on one single-thread executor. Public send
 * and sync calls wrap their work in SyncTask objects; each task either builds a request and sends
 * it through the HTTP manager, or parses the returned response and updates the database and
 * callbacks through MsgManagerHelper. Pulling runs as a loop of pages driven by a PullAccord until
 * an end condition is met. pullFinish then either starts one follow-up pull or clears the pulling
 * flag in SyncAccord. A login post fetches server time to keep a time difference current, and
 * every task first checks whether that difference has expired. The entry points do nothing useful
 * until init has set the collaborators and created the executor.
 */
package com.ralvalor.imsdk.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.ralvalor.imsdk.constant.internal.HttpApiConstant.IMRequestType;
import com.ralvalor.imsdk.db.ImSdkDbUtils;
import com.ralvalor.imsdk.db.helper.OptHelper;
import com.ralvalor.imsdk.http.bean.Condition;
import com.ralvalor.imsdk.http.bean.Ext;
import com.ralvalor.imsdk.http.bean.ImRequestBeanN;
import com.ralvalor.imsdk.http.bean.ImResultErrorBeanN;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.http.callback.IHttpCallback;
import com.ralvalor.imsdk.http.config.ImRequestConfig;
import com.ralvalor.imsdk.http.result.FailStateResult;
import com.ralvalor.imsdk.http.result.LoginResult;
import com.ralvalor.imsdk.http.result.NormalResult;
import com.ralvalor.imsdk.http.result.ResultValue;
import com.ralvalor.imsdk.http.result.StateResultN;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.manager.build.HttpManagerFactory;
import com.ralvalor.imsdk.manager.callback.NetCallback;
import com.ralvalor.imsdk.manager.callback.ResultCallback;
import com.ralvalor.imsdk.manager.msg.MsgManagerHelper;
import com.ralvalor.imsdk.manager.msg.MsgParamGen;
import com.ralvalor.imsdk.manager.msg.PullAccord;
import com.ralvalor.imsdk.manager.msg.SyncAccord;
import com.ralvalor.imsdk.util.JsonUtils;
import com.ralvalor.imsdk.util.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求管理类
 */

public class ImSyncManager {
    // 距离上一次同步服务器时间超过2小时则重新同步服务器时间
    private static final int SYNC_EXPIRY_TIME = 30 * 60 * 1000 * 4;

    /**
     * Lazily created singleton. cancelAll resets it to null, so the next getInstance builds a
     * fresh instance that needs init again.
     */
    private static ImSyncManager imSyncManager;      // 对象

    /**
     * 获取单例
     */
    public static ImSyncManager getInstance() {
        // Locking on the class object for every call means that when several threads ask at once,
        // only one instance is created.
        synchronized (ImSyncManager.class) {
            if (imSyncManager == null) {
                imSyncManager = Factory.getInstance();
            }
        }
        return imSyncManager;
    }

    /**
     * Holder used only to construct the instance; the null check and locking stay in getInstance.
     */
    private static class Factory {
        static ImSyncManager getInstance() {
            return new ImSyncManager();
        }
    }

    /**
     * Single-thread executor created in init. With one worker, request building and response
     * parsing run one at a time in submission order, so the handlers below don't overlap on the
     * accord objects.
     */
    private ExecutorService syncPool;       
    /**
     * Server time difference from ToolUtils.getTimeDistance. It is loaded from config in init and
     * replaced after each parsed login. A value of 0 means no difference is known, which makes
     * checkSyncTime request a login, lets loginFail retry, and lets startRequest build LOGIN
     * parameters.
     */
    private volatile long time = 0;                  
    /**
     * Local wall-clock milliseconds of the last login parsed by loginSuccess(String). It starts at
     * 0, so for the first task after init the elapsed time, current millis minus 0, already
     * exceeds 7,200,000 ms.
     */
    private volatile long mSyncLocalTime;            
    private SyncAccord syncAccord;          // 同步约束
    private MsgParamGen paramGen;           // 参数生成类

    private String account;
    private ResultCallback callback;        // 回调消息类
    private NetCallback net;                // 回调网络类

    /**
     * Sync and roam values sent with each pull request. The (0, 0) default is replaced in init
     * with values from ImSdkConfigManager.
     */
    private Condition condition = new Condition(0L, 0L);    

    /**
     * 初始化
     *
     * @param account  用户标识
     * @param cardId   用户名片
     * @param callback 消息回调
     * @param net      网络回调
     */
    public void init(String account, String cardId, ResultCallback callback, NetCallback net) {
        this.account = account;
        this.callback = callback;
        this.net = net;
        // 获取 条件 默认是同步条件
        condition = new Condition(
                ImSdkConfigManager.getInstance().getSync(),
                ImSdkConfigManager.getInstance().getRoam());
        // 时间差
        time = ImSdkConfigManager.getInstance().getDiff();
        // 构造请求参数对象
        paramGen = new MsgParamGen(account, cardId);
        // 新建同步线程，顺序执行
        syncPool = Executors.newSingleThreadExecutor();
        // 新建同步约束
        syncAccord = new SyncAccord(false, false);
        // 初始化同步数据库
        MsgManagerHelper.initSyncDb();
        // Runs last, so the null checks in syncMessage pass and the executor exists to receive the
        // first pull task.
        syncMessage();
    }

    /**
     * 取消全部请求
     */
    public void cancelAll() {
        // Shuts the executor and waits up to five seconds for its running task. Tasks submitted
        // afterwards are dropped by executeSyncTask because the pool reports shutdown.
        shutdownAndAwaitTermination(syncPool);
        // Clearing the singleton makes later getInstance calls build a new manager. This instance
        // keeps its callbacks and accords.
        imSyncManager = null;
    }

    /**
     * 处理推送来新消息的处理
     * <p>
     * 1. 同步的时候调用
     * 2. 正在拉取消息的时候调用则标记需要同步一次
     */
    public void handlePushNewNotice() {
        if (net == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        Logger.getLogger().d("ImSdk receive new message " + syncAccord);
        // 回调网络状态
        callbackNetState(10000);
        // Reports state 10000 to the network callback before syncing. If a pull is already
        // running, syncMessage only flags one more round.
        syncMessage();
    }

    /**
     * 处理推送链接返回处理
     *
     * @param result 连接状态
     */
    public void handlePushConnectResult(int result) {
        if (net == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        Logger.getLogger().d("ImSdk receive push connect " + syncAccord);
        callbackNetState(result);
        // Every result is forwarded to the network callback first, but only a result of 10000
        // starts a sync.
        if (result == 10000) {
            syncMessage();
        }
    }

    /**
     * 同步有关函数
     * <p>
     * 1. 登录成功 2. 连接成功 3. 发现新消息 4. 外部调用
     */
    public synchronized void syncMessage() {
        // 处理对象没有准备好的情况
        if (net == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        // Synchronized together with pullFinish, so the isPulling check here and the needSync and
        // pulling updates there can't interleave; otherwise a push arriving as a pull ends could
        // go unanswered. Repeated calls during one pull collapse into a single follow-up: three
        // pushes while pulling set needSync to true once, and pullFinish starts exactly one new
        // pull.
        Logger.getLogger().d("ImSdk start sync message " + syncAccord);
        // 如果正在拉取消息则记录需要同步一次，拉取完毕之后会再次拉取一次
        if (syncAccord.isPulling()) {
            syncAccord.setNeedSync(true);
        } else {
            // 如果没有拉消息直接拉消息
            pullMessage(paramGen.getPullAccord());
        }
    }

    /**
     * 发送文本消息
     *
     * @param msgBean 文本消息对象
     * @param id      本地标识
     */
    public void sendText(MsgBean msgBean, long id) {
        // Queued rather than sent at once. The task's json is null, so when it runs it builds the
        // request through startRequest on the executor thread.
        executeSyncTask(new SyncTask(IMRequestType.NORMAL, msgBean, id));
    }

    /**
     * Sends a state string under the given local id. When the response is handled, that id is
     * passed to callback.RemoveState on both the success and the failure path.
     */
    public void sendState(String content, long id) {
        executeSyncTask(new SyncTask(IMRequestType.STATE, content, id));
    }

    /**
     * 撤回消息
     *
     * @param recall 撤回消息实体类
     * @param id     消息本地标识
     */
    public void sendRecall(MsgBean recall, long id) {
        // Recall results are reported through callbackRecall, with -100 for success and -102 for
        // failure.
        executeSyncTask(new SyncTask(IMRequestType.RECALL, recall, id));
    }

    /**
     * 发送提醒消息
     *
     * @param remind 提醒消息实体对象
     * @param id     本地标识
     */
    public void sendRemind(MsgBean remind, long id) {
        // On a failed result in the success path, the stored @ entry for this id is deleted; the
        // failure path only issues the remind callback.
        executeSyncTask(new SyncTask(IMRequestType.REMIND, remind, id));
    }

    /**
     * 拉取消息记录
     *
     * @param accord 拉取消息约束
     */
    private void pullMessage(PullAccord accord) {
        if (accord == null || syncAccord == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        // Pulling is set before the task is queued. A syncMessage call arriving before the task
        // runs then sees the pull in progress and only sets needSync.
        syncAccord.setPulling(true);
        Logger.getLogger().d("ImSdk new pull task " + accord + ", sync accord " + syncAccord);
        // Pull tasks carry id 0. The PullAccord holds the page position and is handed back to the
        // success or failure handler.
        executeSyncTask(new SyncTask(IMRequestType.PULL, accord, 0));
    }

    /**
     * Posts the login parameters asynchronously. The result is handled directly in this callback,
     * not queued as a SyncTask, and goes to loginSuccess(String) or loginFail.
     */
    private void loginIM() {
        HttpManagerFactory.getHttpManager().postAsync(ImSdkConfigManager.getInstance().getLoginUrl(), paramGen.getLoginPara(), new HttpManager.HttpCallback() {
            @Override
            public void onSuccess(@NonNull String result) {
                loginSuccess(result);
            }

            @Override
            public void onFailed() {
                loginFail();
            }
        });
    }


    /**
     * 提交任务到线程池
     *
     * @param task 任务
     */
    private void executeSyncTask(SyncTask task) {
        // A null pool means init hasn't run. A shut-down pool means cancelAll ran or an earlier
        // submit failed. In both cases the task is dropped without notice.
        if (syncPool == null || syncPool.isShutdown()) {
            return;
        }
        try {
            syncPool.execute(task);
        } catch (Exception e) {
            Logger.getLogger().e("ImSdk execute sync task exception..." + e);
            // After a failed submit the pool is shut down, so later executeSyncTask calls return
            // at the check above until init creates a new pool.
            syncPool.shutdown();
        }
    }


    /**
     * 停止线程池
     *
     * @param pool 线程池
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        if (pool == null) {
            return;
        }

        // shutdownNow follows at once. Queued tasks, including pending responses, are discarded,
        // and the running task is interrupted and waited for, so it ends before the caller closes
        // the database.
        pool.shutdown();

        pool.shutdownNow();
        try {
            // Waits at most five seconds. If the task hasn't ended by then the method returns
            // anyway, since the boolean result of awaitTermination isn't checked.
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 检查是否需要重新获取时间差
     *
     * @param type 消息指令
     */
    private void checkSyncTime(IMRequestType type) {
        // 本次请求不是登录请求，而且没有执行过登录操作、没有执行过获取系统时间
        if (type != IMRequestType.LOGIN && !syncAccord.isLogin()) {
            // Runs before every task, request or response. A login is posted when no time
            // difference is known, or when the last login parsed by loginSuccess(String) is older
            // than SYNC_EXPIRY_TIME: 30*60*1000*4 = 7,200,000 ms, two hours.
            if (syncAccord != null) {
                // 距离上次同步时间超过2小时失效
                if (time == 0 || (System.currentTimeMillis() - mSyncLocalTime) > SYNC_EXPIRY_TIME) {
                    // Example: mSyncLocalTime at 1,000,000 and the clock at 8,200,001 gives
                    // 7,200,001 ms elapsed, more than 7,200,000, so a login is posted. loginIM is
                    // asynchronous, so until a response sets mSyncLocalTime, each task that
                    // reaches here posts another login request.
                    loginIM();
                }
            }
        }
    }

    /**
     * 进行网络请求
     *
     * @param type 消息类型
     * @param obj  消息对象
     * @param id   消息id
     */
    private void startRequest(final IMRequestType type, final Object obj, final long id) {
        // Unlike syncMessage, this also requires callback. With a null ResultCallback, queued
        // tasks send nothing.
        if (callback == null || net == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        // para stays null when the object's type doesn't match the request type, or for LOGIN when
        // a time difference is already known. The method then returns before sending.
        ImRequestBeanN para = null;
        // 获取请求的配置对象
        final ImRequestConfig config = paramGen.getRequestConfig(type, id);
        switch (type) {
            case LOGIN:
                if (time == 0L) {
                    para = paramGen.getLoginPara();
                }
                break;
            case PULL:
                if (obj instanceof PullAccord) {
                    PullAccord accord = (PullAccord) obj;
                    // Runs before each page is requested. It fires callback.SendState and, when
                    // the accord asks for it, lets MsgManagerHelper query the sync accord before
                    // startId and size are read.
                    pullRequestPrepare(accord);
                    para = paramGen.getPullPara(accord.getStartId(), accord.getSize(), condition);
                }
                break;
            case NORMAL:
                if (obj instanceof MsgBean) {
                    final MsgBean bean = (MsgBean) obj;
                    para = paramGen.getSendPara(bean, id);
                }
                break;
            case STATE:
                if (obj instanceof String) {
                    String states = (String) obj;
                    para = paramGen.getSendStatePara(states, id);
                }
                break;
            case RECALL:
                if (obj instanceof MsgBean) {
                    final MsgBean recall = (MsgBean) obj;
                    para = paramGen.getSendPara(recall, id);
                }
                break;
            case REMIND:
                if (obj instanceof MsgBean) {
                    final MsgBean remind = (MsgBean) obj;
                    para = paramGen.getReminderPara(remind, id);
                }
                break;
        }
        // Built before the null check below but used only when a request is sent. Each outcome is
        // queued back onto the executor as a SyncTask carrying the JSON, so parsing stays
        // serialized with the requests.
        IHttpCallback httpCallback = new IHttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // 40000 is reported to the network callback for every successful response, before
                // the result is parsed.
                callbackNetState(40000);
                executeSyncTask(new SyncTask(type, obj, id, jsonObject, true));
            }

            @Override
            public void onFailed(int code, JSONObject jsonObject) {
                executeSyncTask(new SyncTask(type, obj, id, jsonObject, false));
            }

            @Override
            public void onFailed(int code, JSONObject requestJsonObject, @NonNull String result) {
                // This variant also carries the raw response string. parseFailResult uses it for
                // text messages to read the server error code.
                executeSyncTask(new SyncTask(type, obj, id, requestJsonObject, result, false));
            }

            @Override
            public void onNetChanged(int netType, JSONObject jsonObject) {
                // Only reports the network type; no task is queued from here.
                callbackNetState(netType);
            }
        };

        if (para == null || config == null) {
            return;
        }
        JSONObject jsonObject = null;
        // para is turned into a JSONObject by way of Gson's JSON text. If that fails, jsonObject
        // stays null and the request is still sent with it.
        try {
            jsonObject = new JSONObject(JsonUtils.getGson().toJson(para));
        } catch (JSONException e) {
            Logger.getLogger().d("ImSdk request json exception... " + e);
        }
        Logger.getLogger().d("ImSdk request " + jsonObject + ", config " + config);

        HttpManagerFactory.getHttpManager().sendImRequest(jsonObject, config, httpCallback);

        // 拉取消息时发送历史群组状态
        if(type==IMRequestType.PULL){
            // Runs right after each pull page request is handed to the HTTP manager, so it fires
            // once per page rather than once per sync.
            ImMssManager.getInstance().sendHistoryGroupState();
        }
    }

    /**
     * 解析请求失败的返回结果（网络成功业务失败）
     *
     * @param type    消息类别
     * @param obj     消息对象
     * @param id      消息本地标识
     * @param json    消息返回的json，即参数json
     * @param jsonStr 消息返回的json的字符串
     */
    private void parseFailResult(IMRequestType type, Object obj, long id, JSONObject json, @Nullable String jsonStr) {
        // Dispatches network or business failures. For text messages the raw string, not json, is
        // parsed for the error code; for pulls, json goes on to pullException.
        switch (type) {
            case LOGIN:
                loginFail();
                break;
            case PULL:
                if (obj instanceof PullAccord) {
                    PullAccord accord = (PullAccord) obj;
                    pullFail(accord, json);
                }
                break;
            case NORMAL:
                sendTextFail(id, jsonStr);
                break;
            case STATE:
                sendStatesFail(id);
                break;
            case RECALL:
                sendRecallFail(id);
                break;
            case REMIND:
                sendRemindFail(id);
                break;
        }

    }

    /**
     * 解析请求成功的业务结果
     *
     * @param type 消息类型
     * @param obj  消息对象
     * @param id   消息本地标识
     * @param json 消息业务返回的json
     */
    private void parseSuccessResult(IMRequestType type, Object obj, long id, JSONObject json) {
        // Dispatches a successful response to the handler for its type. Each case except LOGIN
        // checks that the queued object has the type it expects.
        switch (type) {
            case LOGIN:
                loginSuccess(json);
                break;
            case PULL:
                if (obj instanceof PullAccord) {
                    PullAccord accord = (PullAccord) obj;
                    pullSuccess(accord, json);
                }
                break;
            case NORMAL:
                if (obj instanceof MsgBean) {
                    sendTextSuccess(id, json);
                }
                break;
            case STATE:
                // The pending state is removed from the callback before the type check, so it is
                // cleared even when nothing else in this case runs.
                callbackRemoveState(id);
                if (obj instanceof String) {
                    sendStatesSuccess(id, json);
                }
                break;
            case RECALL:
                if (obj instanceof MsgBean) {
                    sendRecallSuccess(id, json);
                }
                break;
            case REMIND:
                if (obj instanceof MsgBean) {
                    sendRemindSuccess(id, json);
                }
                break;
        }
    }

    /**
     * 服务器时间同步失败时回调
     */
    private void loginFail() {
        // Retries only while no time difference is known at all; retryTimeSync decides whether
        // another attempt is allowed. Once time is non-zero, a failed refresh is only logged.
        Logger.getLogger().w("Server time -> synchronous failed");
        if (time == 0L) {
            if (syncAccord != null) {
                if (syncAccord.retryTimeSync()) {
                    loginIM();
                }
            }
        }
    }

    /**
     * 服务式时间同步成功
     *
     * @param json 服务器返回结果
     */
    private void loginSuccess(JSONObject json) {
        // Handles a login result that came back through a queued SyncTask. Unlike the String
        // overload, it doesn't set mSyncLocalTime, so the two-hour window in checkSyncTime is not
        // restarted here.
        if (json == null || syncAccord == null) {
            return;
        }
        // The retry state is reset before parsing, so even an unreadable reply counts as a
        // finished attempt for retryTimeSync.
        syncAccord.resetTimeSync();
        ResultValue<LoginResult> bean = null;
        try {
            bean = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<ResultValue<LoginResult>>() {
            }.getType());
        } catch (Exception e) {
            Logger.getLogger().e("ImSdk login result exception!!! [" + json + "]");
        }
        if (bean != null && bean.getValue() != null) {
            // The new difference is saved through MsgManagerHelper, then a sync is started.
            time = ToolUtils.getTimeDistance(bean.getValue().getSst());
            MsgManagerHelper.saveTime(time);
            syncMessage();
        } else {
            // parseErrorResult has no LOGIN case, so here its only effect is reporting 50023 when
            // the body can't be read as an error.
            if (!parseErrorResult(IMRequestType.LOGIN, json)) {
                Logger.getLogger().d("ImSdk parse login result exception...");
            }
        }
    }

    /**
     * 服务器时间同步成功时回调
     *
     * @param jsonStr 服务器返回结果
     */
    private void loginSuccess(String jsonStr) {
        // Handles the result of loginIM's direct post.
        if (jsonStr == null || syncAccord == null) {
            return;
        }
        syncAccord.resetTimeSync();

        ResultValue<LoginResult> bean = null;
        try {
            bean = JsonUtils.getGson().fromJson(jsonStr, new TypeToken<ResultValue<LoginResult>>() {
            }.getType());
        } catch (Exception e) {
            Logger.getLogger().e("ImSdk login result exception!!! [" + jsonStr + "]");
        }

        // When the body has no value nothing else happens here. time and mSyncLocalTime stay
        // unchanged, which lets checkSyncTime post another login on a later task.
        if (bean != null && bean.getValue() != null) {
            long serverTime = bean.getValue().getSst();
            time = ToolUtils.getTimeDistance(serverTime);
            // Starts the two-hour window checked by checkSyncTime.
            mSyncLocalTime = System.currentTimeMillis();
            Logger.getLogger().d("Server time -> synchronized: serverTime=" + serverTime + ", bootTime=" + time + ", localTime=" + mSyncLocalTime);

            MsgManagerHelper.saveTime(time);
            syncMessage();
        }

    }

    /**
     * 文本消息发送失败回调
     *
     * @param oId 文本消息本地标识
     * @param str 错误结果返回的字符串
     */
    public void sendTextFail(long oId, @Nullable String str) {
        // When there is no error body, or it can't be parsed, the message is marked with code 0.
        int code = 0;
        if (str != null) {
            ImResultErrorBeanN<Ext> errorBean = null;
            try {
                errorBean = JsonUtils.getGson().fromJson(str, new TypeToken<ImResultErrorBeanN<Ext>>() {
                }.getType());
            } catch (Exception e) {
                Logger.getLogger().e("ImSdk send message error result exception!!! [" + str + "]");
            }
            if (errorBean != null) {
                code = errorBean.getCode();
            }
        }
        // The local id serves as the key for both the stored code and the change callback.
        // Example: a body whose code field is 7 stores 7 for that id; a null body stores 0.
        MsgManagerHelper.updateMessage(String.valueOf(oId), code);
        callbackChange(String.valueOf(oId));
    }

    /**
     * 文本消息发送成功回调
     *
     * @param oId 本地标识
     * @param json 服务器返回结果
     */
    private void sendTextSuccess(long oId, JSONObject json) {
        // Success needs both a non-empty valueLong and ext.flagid. The row is then updated by the
        // flag id the server returns, not by oId.
        if (json != null) {
            NormalResult<Ext> bean = null;
            try {
                bean = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<NormalResult<Ext>>() {
                }.getType());
            } catch (Exception e) {
                Logger.getLogger().e("ImSdk send message result exception!!! [" + json + "]");
            }
            boolean flag = false;
            if (bean != null && !TextUtils.isEmpty(bean.getValueLong())) {
                String valueLong = bean.getValueLong();
                if (bean.getExt() != null && !TextUtils.isEmpty(bean.getExt().getFlagid())) {
                    MsgManagerHelper.sendTextSuccess(bean.getExt().getFlagid(), valueLong);
                    callbackChange(bean.getExt().getFlagid());
                    flag = true;
                }
            }
            if (!flag) {
                // If the body is a well-formed error with a flag id, parseErrorResult has already
                // stored its code. Otherwise execution falls through and the local id is marked
                // with code 0.
                if (parseErrorResult(IMRequestType.NORMAL, json)) {
                    return;
                }
            }else{
                return;
            }
        }

        // Reached for a null body, or for an error body without a usable flag id.
        MsgManagerHelper.updateMessage(String.valueOf(oId), 0);
        callbackChange(String.valueOf(oId));
    }

    /**
     * 发送撤回失败
     *
     * @param oId 撤回对应消息的本地标识
     */
    public void sendRecallFail(long oId) {
        // -102 is the failure code the recall callback receives; the success path uses -100.
        callbackRecall(oId, -102);
    }

    /**
     * @ 发送失败
     *
     * @param id 消息本地标识
     */
    public void sendRemindFail(long id) {
        // Only notifies through callbackRemind with the local id; no database row is touched here.
        callbackMessageChange(String.valueOf(id));
    }

    /**
     * 消息发送撤回,成功
     *
     * @param oId    撤回消息对应本地标识
     * @param result 服务器返回结果json
     */
    private void sendRecallSuccess(long oId, JSONObject result) {
        // Success needs only ext.flagid, while text messages also need valueLong.
        boolean flag = false;
        if (result != null) {
            StateResultN stateResult = null;
            try {
                stateResult = JsonUtils.getGson().fromJson(result.toString(), new TypeToken<StateResultN>() {
                }.getType());
            } catch (Exception e) {
                Logger.getLogger().e("ImSdk send recall message result exception!!! [" + result + "]");
            }
            if (stateResult != null && stateResult.getExt() != null && !TextUtils.isEmpty(stateResult.getExt().getFlagid())) {
                // The prompt text for the recall comes from the callback manager for this account
                // and is stored with the recall.
                String promptText = ImSdkCallbackManager.getInstance().getNoticeByAccount(account, null);
                MsgManagerHelper.recallSuccess(oId, promptText);
                callbackRecall(oId, -100);
                flag = true;
            }
            if(!flag){
                // A handled error has already reported -102 for the server's flag id. Otherwise
                // -102 is reported below for the local id.
                if(parseErrorResult(IMRequestType.RECALL,result)){
                    return;
                }
            }else{
                return;
            }
        }

        callbackRecall(oId, -102);
    }

    /**
     * 消息提醒成功
     *
     * @param oId  本地标识
     * @param json 服务器返回的结果json
     */
    private void sendRemindSuccess(long oId, JSONObject json) {
        // Follows the same checks as sendTextSuccess. On success it stores the server value
        // against the @ entry for oId; on every failure path it deletes that entry.
        boolean flag = false;
        if (json != null) {
            NormalResult<Ext> bean = null;
            try {
                bean = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<NormalResult<Ext>>() {
                }.getType());
            } catch (Exception e) {
                Logger.getLogger().e("ImSdk send message result exception!!! [" + json + "]");
            }
            if (bean != null && !TextUtils.isEmpty(bean.getValueLong())) {
                String valueLong = bean.getValueLong();
                if (bean.getExt() != null && !TextUtils.isEmpty(bean.getExt().getFlagid())) {
                    ImSdkDbUtils.update(OptHelper.getIns().getAttServerIdUpdate(oId, valueLong));
                    callbackMessageChange(bean.getExt().getFlagid());
                    flag = true;
                }
            }
            if (!flag) {
                // parseErrorResult has already deleted the entry for the server's flag id; the
                // entry for oId is deleted as well.
                if (parseErrorResult(IMRequestType.REMIND, json)) {
                    deleteAtt(oId);
                    return;
                }
            } else {
                return;
            }
        }
        deleteAtt(oId);
    }

    /**
     * 删除@选项
     *
     * @param oId 本地标识
     */
    private void deleteAtt(long oId) {
        // Builds the delete through OptHelper and runs it on ImSdkDbUtils.
        ImSdkDbUtils.delete(OptHelper.getIns().getAttDel(oId));
    }

    /**
     * 发送消息的状态失败
     *
     * @param id 消息的本地标识
     */
    public void sendStatesFail(long id) {
        // Only clears the pending state in the callback; no state row is deleted here.
        callbackRemoveState(id);
    }

    /**
     * 消息的状态发送成功
     *
     * @param oId  本地消息标识
     * @param json 服务器返回消息
     */
    private void sendStatesSuccess(long oId, JSONObject json) {
        // Removal from the callback already happened in parseSuccessResult. On success the stored
        // state is deleted by oId, and any entries the server lists as failed are saved for the
        // account. On an unusable body nothing further happens here.
        boolean flag = false;
        if (json != null) {
            StateResultN stateResult = null;
            try {
                stateResult = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<StateResultN>() {
                }.getType());
            } catch (Exception e) {
                Logger.getLogger().e("ImSdk send recall message result exception!!! [" + json + "]");
            }
            if (stateResult != null && stateResult.getExt() != null && !TextUtils.isEmpty(stateResult.getExt().getFlagid())) {
                MsgManagerHelper.deleteState(String.valueOf(oId));
                if (stateResult.getValue() != null && !stateResult.getValue().isEmpty()) {
                    List<FailStateResult> failList = stateResult.getValue();
                    MsgManagerHelper.saveFailState(failList, account);
                }
                flag = true;
            }
            if (!flag) {
                // A well-formed error with a flag id removes that state in the callback, and with
                // code 552 also deletes it from storage.
                if (parseErrorResult(IMRequestType.STATE, json)) {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * 拉取消息记录失败
     *
     * @param accord 拉取消息记录同步条件
     * @param json   服务器返回的错误结果json
     */
    private void pullFail(PullAccord accord, JSONObject json) {
        // Logs the failure, then shares the cleanup path used for unreadable success bodies.
        Logger.getLogger().e("ImSdk pull message fail " + json);
        pullException(accord, json);
    }

    /**
     * 拉取消息记录成功
     *
     * @param accord 拉取消息记录同步条件
     * @param json   服务器返回的结果json
     */
    private void pullSuccess(PullAccord accord, JSONObject json) {
        // Processes one page. Messages are copied into list until a stop message is met and the
        // largest id seen is tracked. The batch is then delivered, and the accord either moves to
        // the next page or the round ends.
        if (json == null || accord == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        ResultValue<List<MsgBean>> result;
        try {
            result = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<ResultValue<List<MsgBean>>>() {
            }.getType());
        } catch (Exception e) {
            Logger.getLogger().e("ImSdk pull message result exception!!! [" + json + "]");
            pullException(accord, json);
            return;
        }
        Logger.getLogger().d("ImSdk pull result " + result);
        if (result == null || result.getValue() == null) {
            pullException(accord, json);
            return;
        }
        // An empty page means there is nothing more to pull, so the round ends normally.
        if (result.getValue().isEmpty()) {
            pullFinish(accord);
            return;
        }
        boolean flag = false;
        int count = 0;
        List<MsgBean> list = new ArrayList<>();
        for (MsgBean msg : result.getValue()) {
            // 首次拉取
            if (accord.isFirstPull()) {
                // On the first pull, the page is cut at the first message that isReceived reports
                // for this account; that message is not delivered.
                if (msg.isReceived(account)) {
                    flag = true;
                }
            } else {
                // On later pulls, reaching endId ends the round, and the endId message itself is
                // excluded.
                if (msg.getI() == accord.getEndId()) {
                    //本次同步完毕
                    flag = true;
                }
                // Messages below endId are still delivered but counted. Example with endId 100:
                // ids 105, 99, 98, 97 never hit 100, count reaches 3, all four are delivered and
                // the round ends. Ids 105, 100, 99 deliver only 105 and stop at 100.
                if (msg.getI() < accord.getEndId()) {
                    count++;
                }
            }

            // maxId is updated before the break, so it includes the stop message.
            if (msg.getI() > accord.getMaxId()) {
                accord.setMaxId(msg.getI());
            }

            if (flag) {
                break;
            } else {
                list.add(msg);
            }
        }
        // Three or more messages below endId end the round even without an exact match.
        if (count >= 3) {
            flag = true;
        }
        // list is empty only when the first message is the stop point. That, or a missing
        // callback, ends the round without delivering anything.
        if (list.isEmpty() || callback == null) {
            flag = true;
        } else {
            Logger.getLogger().d("ImSdk pull result parse " + accord);
            // 回调
            if (!accord.isFirstPull()) {
                // 非首次拉取
                callback.ReceiveMessage(list);
            } else if (accord.firstCanCallback()) {
                // 首次，并且已经回调了有用的消息
                callback.ReceiveMessage(list);
            } else if (MsgManagerHelper.isSent(list, account)) {
                // 首次，没有回调，判断是否有用户发出的消息
                accord.addFirstList(list);
            } else {
                // 首次，没有回调，没有用户发出的消息，则回调已经缓存消息和本次消息
                accord.setFirstCanCallback(true);
                // Buffered first-pull pages are delivered before the current one, so the callback
                // receives them in fetch order.
                callback.ReceiveMessage(accord.getFirstList());
                accord.clearFirstList();
                callback.ReceiveMessage(list);
            }
            // The last delivered id becomes the start of the next page.
            long lastId = list.get(list.size() - 1).getI();

            Logger.getLogger().d("ImSdk pull message lastId = " + lastId);
            // 设置参数
            accord.nextAccord(lastId);
        }

        if (flag) {
            pullFinish(accord);
        } else {
            // 循环请求
            Logger.getLogger().d("ImSdk pull message cycle accord = " + accord);
            // Queues the next page as a new task. pulling stays true across pages, so pushes in
            // the meantime only set needSync.
            pullMessage(accord);
        }
    }

    /**
     * 解析错误返回结果
     *
     * @param type 消息类型
     * @param json 结果json
     * @return 解析成功返回true
     */
    private boolean parseErrorResult(IMRequestType type, JSONObject json) {
        // Returns true only when json parses as an error body and carries ext.flagid. The action
        // then uses the server's flag id rather than the request's local id. LOGIN and PULL have
        // no case, so for them true only means a well-formed error.
        if (json == null) {
            return false;
        }
        ImResultErrorBeanN<Ext> result;
        try {
            result = JsonUtils.getGson().fromJson(json.toString(), new TypeToken<ImResultErrorBeanN<Ext>>() {
            }.getType());
        } catch (Exception e) {
            // 50023 tells the SDK callback that the error body couldn't be read.
            callbackImSdk(50023);
            Logger.getLogger().e("ImSdk parse error result exception [" + json + "]");
            return false;
        }
        if (result == null) {
            callbackImSdk(50023);
            Logger.getLogger().e("ImSdk parse error result exception...");
            return false;
        }

        int errCode = result.getCode();
        // 如果服务器漏了标识就认为失败
        if (result.getExt() == null || TextUtils.isEmpty(result.getExt().getFlagid())) {
            return false;
        }
        String flagId = result.getExt().getFlagid();

        switch (type) {
            case NORMAL:
                MsgManagerHelper.updateMessage(flagId, errCode);
                callbackChange(flagId);
                break;
            case STATE:
                callbackRemoveState(ToolUtils.getLong(flagId));
                if (errCode == 552) {
                    //该状态已被清除
                    MsgManagerHelper.deleteState(flagId);
                }
                break;
            case RECALL:
                callbackRecall(ToolUtils.getLong(flagId), -102);
                break;
            case REMIND:
                deleteAtt(ToolUtils.getLong(flagId));
                break;
        }
        return true;
    }

    /**
     * 请求拉取消息记录之前的准备
     */
    private void pullRequestPrepare(PullAccord accord) {
        if (accord == null || callback == null) {
            return;
        }
        // 首先发送状态消息
        callback.SendState();
        // 需要时查询同步约束
        if (accord.needQueryEnd()) {
            // Only when the accord reports that its end needs querying.
            MsgManagerHelper.querySyncAccord(accord);
        }
    }

    /**
     * 拉取消息记录整个轮回结束时
     *
     * @param accord 拉取消息同步条件
     */
    private synchronized void pullFinish(PullAccord accord) {
        // Ends a round. It is synchronized with syncMessage, so checking needSync and clearing
        // pulling happen as one step against new sync requests.
        if (accord == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        Logger.getLogger().d("ImSdk pull message finish... " + accord);
        // On a first pull, the held-back pages are released when isSent finds no message sent by
        // this account, or when isAssistant matches. Otherwise only the progress id is moved to
        // the accord's last id.
        if (accord.isFirstPull()) {
            if (!MsgManagerHelper.isSent(accord.getFirstList(), account)) {
                // 首次同步没有回调并且没有该用户发出的消息，需要回调
                callback.ReceiveMessage(accord.getFirstList());
                accord.clearFirstList();
            } else if (MsgManagerHelper.isAssistant(accord.getFirstList(), account)) {
                // 首次同步没有回调并且为助手消息，需要回调
                callback.ReceiveMessage(accord.getFirstList());
                accord.clearFirstList();
            } else {
                // 首次同步没有回调并且没有该用户参与的入群消息，不能回调,更新进度
                MsgManagerHelper.updateProcessId(accord.getLastId());
            }
        }

        // Records the finished round with true; pullException records with false.
        MsgManagerHelper.updateSyncDb(accord, true);
        // 判断需不需要再次同步一次
        if (syncAccord.needSync()) {
            // 需要再次同步一次
            pullMessage(paramGen.getPullAccord());
            // needSync is cleared after the new pull is queued. pulling stays true because
            // pullMessage set it again, and the lock keeps syncMessage from running in between.
            syncAccord.setNeedSync(false);
        } else {
            // 不需要再次同步一次
            syncAccord.setPulling(false);
        }
    }

    /**
     * 拉取消息出现异常
     *
     * @param accord 拉取消息同步条件
     * @param json   服务器返回的错误结果json
     */
    private void pullException(PullAccord accord, JSONObject json) {
        // Ends a round after a failure without taking the lock and without reading needSync. A
        // flagged follow-up therefore waits until a later round's pullFinish.
        if (accord == null || syncAccord == null || paramGen == null) {
            Logger.getLogger().d("ImSdk have not ready...");
            return;
        }
        Logger.getLogger().d("ImSdk pull exception " + accord);
        // 可能出现在第一次拉取消息记录过程中
        if (accord.isFirstPull()) {
            if (!MsgManagerHelper.isSent(accord.getFirstList(), account)) {
                // 没有该用户发出的消息，需要回调
                callback.ReceiveMessage(accord.getFirstList());
                accord.clearFirstList();
            } else if (MsgManagerHelper.isAssistant(accord.getFirstList(), account)) {
                // 助手消息，需要回调
                callback.ReceiveMessage(accord.getFirstList());
                accord.clearFirstList();
            }
        }
        syncAccord.setPulling(false);
        MsgManagerHelper.updateSyncDb(accord, false);

        // For PULL this matters only when the body can't be read, which reports 50023.
        parseErrorResult(IMRequestType.PULL, json);
    }

    /**
     * 回调网络状态的接口
     *
     * @param state 状态
     */
    private void callbackNetState(int state) {
        // Codes passed here include 10000 from pushes, 40000 after each successful response, and
        // whatever the HTTP layer reports through onNetChanged.
        if (net == null) {
            return;
        }
        net.NetChanged(state);
    }

    /**
     * 请求失败后被调用
     *
     * @param errCode 错误码
     */
    private void requestFail(int errCode) {
        // Maps request error 50101 to SDK state 50024; other codes are ignored.
        if (errCode == 50101) {
            callbackImSdk(50024);
        }
    }

    /**
     * 直接回调ImSdk的状态码
     *
     * @param state 状态码
     */
    private void callbackImSdk(int state) {
        // Sends the code to the callback manager with no extra data.
        ImSdkCallbackManager.getInstance().callState(state, null);
    }

    /**
     * 回调文本和状态消息改变
     *
     * @param flagId 自定义标识
     */
    private void callbackChange(String flagId) {
        // Reports the send result for a text message, keyed by the server's flag id or the local
        // id.
        MsgManagerHelper.callbackSendResult(flagId);
    }

    /**
     * 回调撤回结果
     *
     * @param oId        本地标识
     * @param resultCode 返回码
     */
    private void callbackRecall(long oId, int resultCode) {
        // Passes the local id and -100 or -102 to MsgManagerHelper.
        MsgManagerHelper.callbackRecallResult(oId, resultCode);
    }

    /**
     * 消息@
     *
     * @param flagId 自定义标识
     */
    private void callbackMessageChange(String flagId) {
        MsgManagerHelper.callbackRemind(flagId);
    }

    /**
     * 回调移除状态
     *
     * @param key 状态标识
     */
    private void callbackRemoveState(long key) {
        // Null-checked because the ResultCallback passed to init may be null.
        if (callback == null) {
            return;
        }
        callback.RemoveState(key);
    }


    // 私用内部类, 同步请求任务
    private class SyncTask implements Runnable {

        /**
         * A SyncTask is either a request or its response. A null json means build and send; a
         * non-null json means parse, with success choosing the handler. A response delivered with
         * a null JSONObject is therefore run as a new request.
         */
        private IMRequestType type;     // 网络请求类型
        private Object object;          // 传递的对象
        private long id;                // 本地标识
        private JSONObject json;
        /**
         * Raw error body, set only by the failure constructor that takes a string. parseFailResult
         * uses it for text messages.
         */
        private String mResult;
        private boolean success;

        private SyncTask(IMRequestType type, Object object, long id) {
            this.type = type;
            this.object = object;
            this.id = id;
        }

        private SyncTask(IMRequestType type, Object object, long id, JSONObject json, boolean success) {
            this.type = type;
            this.object = object;
            this.id = id;
            this.json = json;
            this.success = success;
        }

        private SyncTask(IMRequestType type, Object object, long id, JSONObject json, String result, boolean success) {
            this.type = type;
            this.object = object;
            this.id = id;
            this.json = json;
            this.mResult = result;
            this.success = success;
        }

        /**
         * checkSyncTime runs first for every task, so handling a response can also post a login.
         */
        @Override
        public void run() {
            // 检测同步时间
            checkSyncTime(type);
            if (json == null) {
                // 进行网络请求
                startRequest(type, object, id);
            } else {
                if (success) {
                    // 解析结果
                    parseSuccessResult(type, object, id, json);
                } else {
                    parseFailResult(type, object, id, json, mResult);
                }
            }
        }
    }
}
