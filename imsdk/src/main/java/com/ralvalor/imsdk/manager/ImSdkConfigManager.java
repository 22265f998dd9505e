/*
 * Keeps the client's configuration as string key/value pairs in one synchronized map, and derives
 * typed values and request URLs from it. Numeric entries are parsed on every read and fall back to
 * a default when missing or not a valid long. Each URL appends a fixed path to the imServer,
 * fileServer or mssServer entry. Later saveConfig calls therefore change the URLs returned from
 * then on.
 */
package com.ralvalor.imsdk.manager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 配置管理类：保存客户端传入的配置（服务器地址、密钥库等），并生成请求地址
 */
public class ImSdkConfigManager {

    private static final ImSdkConfigManager instance = new ImSdkConfigManager();

    /**
     * The synchronized wrapper makes each single get or putAll atomic across threads. A sequence
     * of several reads can still see a saveConfig land between them.
     */
    private final Map<String, String> config = Collections.synchronizedMap(new HashMap<String, String>());

    public static ImSdkConfigManager getInstance() {
        return instance;
    }

    private ImSdkConfigManager() {
    }

    /**
     * 保存配置，已有的键被覆盖
     *
     * @param map 配置
     */
    public void saveConfig(Map<String, String> map) {
        // Merges rather than replaces: keys absent from map keep their earlier values. A null map
        // throws NullPointerException.
        config.putAll(map);
    }

    public String getAccount() {
        return get("account");
    }

    public String getCardId() {
        return get("cardId");
    }

    public String getImServer() {
        return get("imServer");
    }

    public int getKeyStore() {
        // Narrows to int by a cast, so a stored value outside int range wraps instead of failing;
        // for example, 4294967297 becomes 1. A missing or non-numeric value gives 0.
        return (int) getLong("keyStore", 0L);
    }

    public String getCert() {
        return get("cert");
    }

    /**
     * @return 文件服务器的密钥库，-1表示与IM服务器共用
     */
    public int getFileKeyStore() {
        return (int) getLong("fileKeyStore", -1L);
    }

    public String getFileCert() {
        return get("fileCert");
    }

    public long getSync() {
        return getLong("sync", 0L);
    }

    public long getRoam() {
        return getLong("roam", 0L);
    }

    /**
     * @return 服务器时间与本地时间的差值
     */
    public long getDiff() {
        // Holds server time minus local time, in the form ToolUtils.getTimeDistance computes. It
        // is 0 until a diff is saved.
        return getLong("diff", 0L);
    }

    /**
     * @return 当前的服务器时间
     */
    public long getCurrentMillis() {
        // Example: a local clock of 1000 with a stored diff of 250 gives 1250.
        return System.currentTimeMillis() + getDiff();
    }

    public String getLoginUrl() {
        return getImServer() + "/im/login";
    }

    public String getLogoutUrl() {
        return getImServer() + "/im/logout";
    }

    public String getSendmsgUrl() {
        return getImServer() + "/im/sendmsg";
    }

    public String getGetmsgUrl() {
        return getImServer() + "/im/getmsg";
    }

    public String getStateUrl() {
        return getImServer() + "/im/state";
    }

    public String getRemindUrl() {
        return getImServer() + "/im/remind";
    }

    public String getFastDfsUpload() {
        return get("fileServer") + "/file/upload";
    }

    public String getFastDfsInfo(String fid) {
        return get("fileServer") + "/file/info/" + fid;
    }

    public String getFastDfsDelete(String fid) {
        return get("fileServer") + "/file/delete/" + fid;
    }

    /**
     * @return 下载地址，调用者在后面加上文件ID
     */
    public String getFastDfsDownload() {
        // Ends with a slash so that appending a file ID gives a complete path.
        return get("fileServer") + "/file/download/";
    }

    public String getFastDfsTime() {
        return get("fileServer") + "/file/time";
    }

    public String getMssReadUrl() {
        return get("mssServer") + "/mss/read";
    }

    public String getMssBatchUrl() {
        return get("mssServer") + "/mss/batch";
    }

    private String get(String key) {
        return config.get(key);
    }

    /**
     * Long.parseLong accepts an optional sign but no spaces or decimals. Values such as "12 " or
     * "1.5" return def, just as a missing key does.
     */
    private long getLong(String key, long def) {
        String value = config.get(key);
        try {
            return value == null ? def : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
