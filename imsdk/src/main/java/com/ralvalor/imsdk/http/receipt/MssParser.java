/*
 * Turns HTTP response strings for message receipts into objects with the shared Gson instance from
 * JsonUtils, one static method per response kind. Each method catches any parse exception and logs
 * it instead of throwing. The read-request, read-result and batch parsers then return null, while
 * the unread parser returns an empty list. The batch parser also treats an exact "{}" body as
 * success without parsing it.
 */
package com.ralvalor.imsdk.http.receipt;

import com.google.gson.reflect.TypeToken;
import com.ralvalor.imsdk.http.receipt.request.MssGetRequest;
import com.ralvalor.imsdk.http.receipt.request.param.MssBaseInfo;
import com.ralvalor.imsdk.http.receipt.result.MssBatchResult;
import com.ralvalor.imsdk.http.receipt.result.MssSuccessResult;
import com.ralvalor.imsdk.logger.Logger;
import com.ralvalor.imsdk.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/****
 * @说明: 回执解析类
 */
public class MssParser {

    /**
     * 已读类型消息的参数转换;
     * @param _content  http接收到的字符串
     * @return  协议对象
     */
    public static MssGetRequest parseReadRequest(String _content){
        try {
            // The TypeToken gives Gson the full target type; a parse failure is logged at error
            // level and turned into null, so callers must check for null.
            MssGetRequest request = JsonUtils.getGson()
                    .fromJson(_content, new TypeToken<MssGetRequest>(){}.getType());
            return request;
        }catch (Exception e){
            Logger.getLogger().e("ImSdk parse error: "+e);
            return null;
        }
    }

    /**
     * 未读结果的转换;
     *
     * @param _content  http接收到的字符串
     * @return  协议对象
     */
    public static List<String> parseUnreadResult(String _content){
        // Starts as an empty list so that a parse failure returns an empty list rather than null.
        List<String> results=new ArrayList<>();
        try {
            // Replaces the empty default, so a body like ["a","b"] gives a two-element list, while
            // a JSON null body leaves results null.
            results = JsonUtils.getGson()
                    .fromJson(_content,new TypeToken<List<String>>(){}.getType());
        }catch (Exception e){
            Logger.getLogger().e("ImSdk parse error: "+e);
            return results;
        }
        return results;
    }

    /**
     * 已读结果的转换;
     *
     * @param _content  http接收到的字符串
     * @return  协议对象
     */
    public static Map<String,Integer> parseReadResult(String _content){
        try {
            MssSuccessResult<Map<String,Integer>> value = JsonUtils.getGson()
                    .fromJson(_content,new TypeToken<MssSuccessResult<Map<String,Integer>>>(){}.getType());
            // The wrapper itself is null when the body is JSON null.
            if(value==null){
                return null;
            }
            // Only the wrapped map is returned, and it may be null if the body has no value.
            return value.getValue();
        }catch (Exception e){
            Logger.getLogger().e("ImSdk parse error: "+e);
            return null;
        }
    }

    /***
     * 消息状态批量更新结果转换;
     * @param _content  http接收到的字符串
     * @return 批量对象
     */
    public static MssBatchResult parseBatchUpdateResult(String _content){

        //如果返回的{},默认成功
        if("{}".equals(_content)){
            // Only the exact string "{}" takes this path, giving code 0; a body with spaces around
            // it goes on to the Gson path instead.
            return new MssBatchResult(0);
        }

        try {
            MssSuccessResult<List<MssBaseInfo>> info = JsonUtils.getGson()
                    .fromJson(_content,new TypeToken<MssSuccessResult<List<MssBaseInfo>>>(){}.getType());
            if(info==null){
                return null;
            }
            List<MssBaseInfo> value = info.getValue();
            // Any other body that parses gives code 2, with the wrapped list stored as the
            // failures; that list is null if the body has no value.
            MssBatchResult result = new MssBatchResult(2);
            result.setFailResult(value);
            return result;
        }catch (Exception e){
            // This failure is logged at info level, and null is returned.
            Logger.getLogger().i("ImSdk parse error: "+e);
            return null;
        }
    }

}
