/*
 * Parses one proxy line's JSON, then either normalizes it in place or returns the first problem
 * found. Checks run in the order type, ip, port, user, pass, and stop at the first failure. Each
 * field that passes is written back in standard form: lowercase type, trimmed strings and an
 * integer port. Missing or null user and pass become empty strings. ValidationResult holds either
 * the normalized object or a message.
 */
package com.ly.proxy;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.List;

/**
 * 代理配置参数校验工具类
 */
public class ProxyConfigValidator {

    /**
     * A single static Gson instance serves every call.
     */
    private static final Gson gson = new Gson();

    // 校验成功，返回解析后的配置对象
    // 校验失败，返回错误信息

    public static class ValidationResult {
        /**
         * The factories keep the pairing fixed: valid true comes with a config and a null message,
         * and valid false comes with a message and a null config.
         */
        public final boolean valid;
        public final String errorMessage;
        public final JsonObject config; // 校验通过后的标准化配置

        private ValidationResult(boolean valid, String errorMessage, JsonObject config) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.config = config;
        }

        public static ValidationResult success(JsonObject config) {
            return new ValidationResult(true, null, config);
        }

        public static ValidationResult error(String message) {
            return new ValidationResult(false, message, null);
        }
    }

    // 合法的线路类型
    private static final List<String> VALID_TYPES = Arrays.asList("socks5", "http", "https", "ssly");

    /**
     * 校验代理配置JSON
     * @param jsonStr 配置JSON字符串
     * @return 校验结果
     */
    public static ValidationResult validate(String jsonStr) {
        // 1. 空值校验
        if (TextUtils.isEmpty(jsonStr)) {
            return ValidationResult.error("配置不能为空");
        }

        // 2. JSON格式校验
        JsonObject config;
        try {
            config = gson.fromJson(jsonStr, JsonObject.class);
            // Gson can return null instead of throwing, for example for the text "null", so this
            // check is still needed after a parse that raised no error.
            if (config == null) {
                return ValidationResult.error("配置解析失败");
            }
        } catch (JsonSyntaxException e) {
            return ValidationResult.error("配置JSON格式错误: " + e.getMessage());
        }

        // 3. 必填字段校验：type
        if (!config.has("type") || config.get("type").isJsonNull()) {
            return ValidationResult.error("缺少线路类型(type)参数");
        }
        // Numbers and booleans also count as primitives here; for example, true becomes "true" and
        // is then rejected by the whitelist below.
        if (!config.get("type").isJsonPrimitive()) {
            return ValidationResult.error("线路类型(type)必须为字符串，当前类型为 " + getJsonType(config.get("type")));
        }
        // Trimmed and lowercased before the whitelist check, so " SOCKS5 " is accepted and stored
        // as "socks5".
        String type = config.get("type").getAsString().trim().toLowerCase();
        if (TextUtils.isEmpty(type)) {
            return ValidationResult.error("线路类型不能为空");
        }
        if (!VALID_TYPES.contains(type)) {
            return ValidationResult.error("不支持的线路类型: " + type + "，仅支持: " + join(", ", VALID_TYPES));
        }
        // 修正为小写
        config.addProperty("type", type);

        // 4. 必填字段校验：ip
        if (!config.has("ip") || config.get("ip").isJsonNull()) {
            return ValidationResult.error("缺少IP地址(ip)参数");
        }
        if (!config.get("ip").isJsonPrimitive()) {
            return ValidationResult.error("IP地址(ip)必须为字符串，当前类型为 " + getJsonType(config.get("ip")));
        }
        // Only trimmed and checked for emptiness; the address format is not checked, so a number
        // such as 12 passes as "12".
        String ip = config.get("ip").getAsString().trim();
        if (TextUtils.isEmpty(ip)) {
            return ValidationResult.error("IP地址不能为空");
        }
        config.addProperty("ip", ip);

        // 5. 必填字段校验：port
        if (!config.has("port") || config.get("port").isJsonNull()) {
            return ValidationResult.error("缺少端口(port)参数");
        }
        
        // 严格校验：必须是 JSON 整数类型，不能是字符串
        JsonElement portElement = config.get("port");
        if (!portElement.isJsonPrimitive()) {
            return ValidationResult.error("线路配置错误：port 必须为 JSON 整数（例如 \"port\": 1080），当前类型为 " + getJsonType(portElement));
        }
        
        JsonPrimitive portPrimitive = portElement.getAsJsonPrimitive();
        // A quoted port such as "1080" is a primitive but not a number, so it stops here with a
        // hint on how to write it.
        if (!portPrimitive.isNumber()) {
            return ValidationResult.error("线路配置错误：port 必须为 JSON 整数，不能使用字符串。请将 \"port\": \"1080\" 改为 \"port\": 1080");
        }
        
        // 验证端口范围
        String portStr = portPrimitive.getAsString();
        // getAsString gives the number's written form, so 1080.0 or 1e3 fail this pattern. A
        // leading minus is allowed so that negative values reach the range check and get its
        // message.
        if (!portStr.matches("-?\\d+")) {
            return ValidationResult.error("线路配置错误：port 必须为整数，当前值为 " + portStr);
        }
        
        int portNum;
        try {
            // Digits beyond the int range, such as 99999999999, throw here and produce the
            // overflow message.
            portNum = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            return ValidationResult.error("线路配置错误：port 超出整数范围，当前值为 " + portStr);
        }
        
        // For example, 0 and 70000 are rejected; 1080 passes and is written back as an integer.
        if (portNum < 1 || portNum > 65535) {
            return ValidationResult.error("端口号无效，必须在1-65535之间，当前值: " + portNum);
        }
        config.addProperty("port", portNum);

        // 6. 可选参数校验
        // user可以为空
        if (!config.has("user") || config.get("user").isJsonNull()) {
            // An optional field: missing or null becomes "". Any primitive is turned into a string
            // and trimmed, so 123 becomes "123".
            config.addProperty("user", "");
        } else if (!config.get("user").isJsonPrimitive()) {
            return ValidationResult.error("用户名(user)必须为字符串，当前类型为 " + getJsonType(config.get("user")));
        } else {
            config.addProperty("user", config.get("user").getAsString().trim());
        }

        // pass可以为空
        if (!config.has("pass") || config.get("pass").isJsonNull()) {
            // The same rules as user apply, so spaces at the start or end of a password are
            // removed.
            config.addProperty("pass", "");
        } else if (!config.get("pass").isJsonPrimitive()) {
            return ValidationResult.error("密码(pass)必须为字符串，当前类型为 " + getJsonType(config.get("pass")));
        } else {
            config.addProperty("pass", config.get("pass").getAsString().trim());
        }

        return ValidationResult.success(config);
    }

    /**
     * 获取JSON元素的类型描述
     */
    private static String getJsonType(JsonElement element) {
        // Called only for elements that already failed the primitive check, to name their type in
        // the error message.
        if (element.isJsonArray()) return "数组";
        if (element.isJsonObject()) return "对象";
        if (element.isJsonNull()) return "null";
        return "未知类型";
    }

    /**
     * 简单的字符串join实现
     */
    private static String join(String delimiter, List<String> elements) {
        // Puts the delimiter between items only; with ", " and VALID_TYPES it gives "socks5, http,
        // https, ssly".
        if (elements == null || elements.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            sb.append(elements.get(i));
            if (i < elements.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }
}
