package com.ralvalor.imsdk.logger;

import android.util.Log;

import com.ralvalor.imsdk.manager.ImSdkCallbackManager;
import com.ralvalor.imsdk.util.ToolUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static final String TAG = "XdjaImSdkLog";

    /**
     * This is a holder class: INSTANCE is built on the first getLogger call, and JVM class
     * initialization makes that thread-safe without locks.
     */
    private static class Factory {
        private static final Logger INSTANCE = new Logger();
    }

    public static Logger getLogger() {
        return Factory.INSTANCE;
    }

    private Logger(){
    }


    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     */
    public void v(Object message){
        log(Log.VERBOSE, message,null);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     */
    public void d(Object message){
        log(Log.DEBUG, message,null);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     */
    public void i(Object message){
        log(Log.INFO, message,null);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     */
    public void w(Object message){
        log(Log.WARN, message,null);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     * @param e         throwable
     */
    public void w(Object message,Throwable e){
        log(Log.WARN, message,e);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     */
    public void e(Object message){
        log(Log.ERROR, message,null);
    }
    /**
     * Log时带函数调用顺序信息;
     * @param message   log message
     * @param e         throwable
     */
    public void e(Object message,Throwable e){
        log(Log.ERROR, message,e);
    }

    private void log(int level,Object message,Throwable e){
        // A null message becomes a placeholder so that msg.toString() in getFunctionName cannot
        // throw.
        if(message == null) {
            message = " -- NULL EXCEPTION -- ";
        }

        // When canLog() is true, every level and the throwable go to callbackLog. Otherwise
        // android Log is used with the throwable.
        if(ImSdkCallbackManager.getInstance().canLog()){

            ImSdkCallbackManager.getInstance().callbackLog(level, TAG, getFunctionName(message), e);

        }else {
            // In this branch, levels other than the five handled constants are dropped without
            // output.
            switch (level) {
                case Log.VERBOSE:
                    Log.v(TAG, getFunctionName(message), e);
                    break;
                case Log.DEBUG:
                    Log.d(TAG, getFunctionName(message), e);
                    break;
                case Log.INFO:
                    Log.i(TAG, getFunctionName(message), e);

                    break;
                case Log.WARN:
                    Log.w(TAG, getFunctionName(message), e);
                    break;
                case Log.ERROR:
                    Log.e(TAG, getFunctionName(message), e);
                    break;
            }
        }
    }

    /**
     * Log时加入线程和顺序信息;
     * @param msg   message;
     * @return  function
     */
    private String getFunctionName(Object msg) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        // Native frames, Thread frames and this Logger's own frames are skipped, so the first
        // remaining frame is the code that called v/d/i/w/e. For DebugHelper output that frame is
        // DebugHelper itself.
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }
            Thread t = Thread.currentThread();
            //log当前线程的id;file:line method  - msg
            long id = t.getId();
            String name = t.getName();
            return "[(" + id +", "+name+")" + ": " + st.getFileName() + ":" + st.getLineNumber() +" "+ st.getMethodName() + "] - " + msg.toString();
        }
        // Reached only when no frame qualifies, and the message text is then lost.
        return null;
    }

    /**
     * 格式化时间;
     * @param time  date
     * @return  字符串的date格式 yyyy/MM/dd HH:mm:ss
     */
    public String formatTime(long time){
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent
        // callers apart. The device's default time zone applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return dateFormat.format(new Date(time));
    }

    /**
     * 格式化内容的表现形式;
     * @param content   content
     * @return  不足10位返回原内容，否则返回前10位
     */
    public String formatPositive(String content){
        if(ToolUtils.isEmpty(content)){
            return "";
        }
        // Under 10 characters the string is returned unchanged. Otherwise the first 10 characters
        // plus "..." are returned, for example "abcdefghijkl" gives "abcdefghij...", and an
        // exactly 10-character string also gains "...".
        if(content.length()<10){
            return content;
        }
        return content.substring(0,10)+"...";
    }

    /**
     * 格式化内容的表现形式;
     * @param content   content
     * @return 不足10位返回原内容，否则返回后10位;
     */
    public String formatReverse(String content){
        if(ToolUtils.isEmpty(content)){
            return "";
        }
        // The same rule applies from the end, so "abcdefghijkl" gives "cdefghijkl...".
        if(content.length()<10){
            return content;
        }
        return content.substring(content.length()-10,content.length())+"...";
    }
}
