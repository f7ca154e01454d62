/*
 * Formats every answer of the local HTTP API as one JSON object with success, message and data.
 * Gson serialises the data object reflectively.
 */
package com.ly.proxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/** JSON answers of the HTTP API, in the page's form: success, message, data. */
public final class RemoteApiResponse {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static String success(Object data, String message) {
        return build(true, message, data);
    }

    public static String success(String message) {
        return build(true, message, null);
    }

    public static String error(String message) {
        return build(false, message, null);
    }

    public static String apiDisabled() {
        return error("远程API未启用");
    }

    public static String invalidPassword() {
        return error("密码错误");
    }

    public static String invalidConfig(String reason) {
        return error("线路配置无效: " + reason);
    }

    private static String build(boolean success, String message, Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        json.addProperty("message", message);
        // toJsonTree turns a null data into JsonNull, which serializeNulls then writes out.
        json.add("data", gson.toJsonTree(data));
        return gson.toJson(json);
    }
}
