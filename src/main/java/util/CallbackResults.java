/*
 * Builds the JSON objects handed back to callers. result() makes {"code", "msg"}, and every
 * resultWith* overload funnels through resultWithData() to add its payload under "data". Each call
 * returns a new object.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 回调结果：{"code", "msg"}，带数据时再加 "data"
 * */
public class CallbackResults {

    public static JSONObject result(int code, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Another name for result(); the two return identical objects.
     */
    public static JSONObject create(int code, String msg) {
        return result(code, msg);
    }

    public static JSONObject resultWithArray(int code, String msg, JSONArray data) {
        return resultWithData(code, msg, data);
    }

    public static JSONObject resultWithObject(int code, String msg, JSONObject data) {
        return resultWithData(code, msg, data);
    }

    public static JSONObject resultWithString(int code, String msg, String data) {
        return resultWithData(code, msg, data);
    }

    public static JSONObject resultWithInt(int code, String msg, int data) {
        return resultWithData(code, msg, data);
    }

    public static JSONObject resultWithBoolean(int code, String msg, boolean data) {
        return resultWithData(code, msg, data);
    }

    /**
     * The typed overloads only fix the static type, and int and boolean are boxed here. A null
     * String, JSONArray or JSONObject makes org.json remove the mapping, so the result then has no
     * "data" key.
     */
    private static JSONObject resultWithData(int code, String msg, Object data) {
        JSONObject obj = result(code, msg);
        try {
            obj.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
