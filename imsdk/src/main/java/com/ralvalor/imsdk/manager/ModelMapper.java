/*
 * Converts between server message beans, database rows and the public IMMessage and IMSession
 * models, as a stateless singleton. getMsgEntry turns a server message into a row, using getState
 * to map the server status. mapSession maps a session row and calls mapMessage for its last
 * message. mapMessage picks a system, file or plain body from the row's state and type.
 */
package com.ralvalor.imsdk.manager;

import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileState;
import com.ralvalor.imsdk.constant.ImSdkFileConstant.FileType;
import com.ralvalor.imsdk.db.bean.FileMsgDb;
import com.ralvalor.imsdk.db.bean.MsgEntryDb;
import com.ralvalor.imsdk.db.bean.SessionEntryDb;
import com.ralvalor.imsdk.db.bean.SyncIdDb;
import com.ralvalor.imsdk.db.wrapper.MessageWrapper;
import com.ralvalor.imsdk.db.wrapper.SessionWrapper;
import com.ralvalor.imsdk.http.bean.MsgBean;
import com.ralvalor.imsdk.model.IMMessage;
import com.ralvalor.imsdk.model.IMSession;
import com.ralvalor.imsdk.model.body.IMFileBody;
import com.ralvalor.imsdk.model.body.IMMessageBody;
import com.ralvalor.imsdk.model.body.IMNormalFileBody;
import com.ralvalor.imsdk.model.body.IMSystemBody;

/**
 * 数据库记录与对外模型之间的转换
 */
public class ModelMapper {

    private static final ModelMapper instance = new ModelMapper();

    public static ModelMapper getIns() {
        return instance;
    }

    private ModelMapper() {
    }

    public SyncIdDb getSync(long value, String key) {
        return new SyncIdDb(key, value);
    }

    /**
     * 服务器消息转为消息记录
     *
     * @param sessionFlag 所属会话
     * @param received    是否为接收的消息
     */
    public MsgEntryDb getMsgEntry(MsgBean msgBean, String sessionFlag, boolean received) {
        // Fields not set here, such as the local id and the fail code, keep MsgEntryDb's defaults.
        MsgEntryDb entry = new MsgEntryDb();
        entry.setServer_id(msgBean.getI());
        entry.setSession_flag(sessionFlag);
        entry.setMsg_from(msgBean.getF());
        entry.setMsg_type(msgBean.getT());
        entry.setContent(msgBean.getC());
        entry.setState(getState(msgBean.getStat(), received));
        entry.setMsg_time(msgBean.getSst());
        entry.setReceived(received ? 1 : 0);
        return entry;
    }

    /**
     * 服务器状态对应的消息状态：已读为STATE_READ，已接收或接收的消息为STATE_RECEIVED，否则STATE_SENT
     */
    public int getState(int stat, boolean received) {
        // The read status wins over direction, so a received message with STAT_READ becomes
        // STATE_READ. Otherwise received, or STAT_RECEIVED, gives STATE_RECEIVED. For example, a
        // sent message with any other stat gives STATE_SENT.
        if (stat == MsgBean.STAT_READ) {
            return IMMessage.STATE_READ;
        }
        return received || stat == MsgBean.STAT_RECEIVED ? IMMessage.STATE_RECEIVED : IMMessage.STATE_SENT;
    }

    /**
     * 没有找到消息时返回null
     */
    public IMMessage mapMessage(MessageWrapper wrapper) {
        // A null wrapper and a wrapper without a row both give null.
        MsgEntryDb entry = wrapper == null ? null : wrapper.getMsgEntryDb();
        if (entry == null) {
            return null;
        }
        IMMessageBody body;
        // The recalled check comes first, so a recalled file message gets a system body with the
        // stored text and no file state.
        if (entry.getState() == IMMessage.STATE_RECALLED) {
            // 撤回的消息内容为提示文字
            body = new IMSystemBody(entry.getContent());
        } else {
            // Only TYPE_FILE rows read the file list; every other type gets a plain body.
            body = entry.getMsg_type() == MsgBean.TYPE_FILE ? mapFileBody(wrapper) : new IMMessageBody();
            body.setContent(entry.getContent());
        }
        return new IMMessage(entry.getId(), entry.getMsg_from(), entry.getState(), entry.getFail_code(),
                entry.getMsg_time(), body);
    }

    /**
     * 文件消息体，带展示文件的传输情况（MQuery.ALL查询时）
     */
    private IMFileBody mapFileBody(MessageWrapper wrapper) {
        IMFileBody fileBody = new IMNormalFileBody(MsgBean.TYPE_FILE);
        // The loop throws if the file list is null. When several IS_SHOW rows exist, the last one
        // wins; with none, state stays null and tSize stays 0.
        for (FileMsgDb file : wrapper.getFileList()) {
            if (FileType.IS_SHOW.name().equals(file.getFile_type())) {
                fileBody.setState(FileState.valueOf(file.getState()));
                fileBody.settSize(file.gettSize());
            }
        }
        return fileBody;
    }

    /**
     * 没有找到会话时返回null
     */
    public IMSession mapSession(SessionWrapper wrapper) {
        SessionEntryDb entry = wrapper == null ? null : wrapper.getSessionEntryDb();
        if (entry == null) {
            return null;
        }
        // The last message goes through mapMessage, so it is null when the wrapper holds none.
        return new IMSession(entry.getId(), entry.getSession_flag(), entry.getSession_type(), entry.getReminded(),
                entry.getLast_time(), mapMessage(wrapper.getLastMessage()));
    }
}
