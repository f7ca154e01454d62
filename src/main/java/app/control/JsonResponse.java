/*
 * Builds the JSON envelope that the bridge returns to the page, through two factories that fix the
 * success flag.
 */
package app.control;

import org.json.JSONException;
import org.json.JSONObject;

/** The bridge's answer to the page; toString() is {"success":…,"message":…,"data":…}. */
public final class JsonResponse {
    public final JSONObject json = new JSONObject();

    private JsonResponse(boolean success, Object data, String message) {
        try {
            json.put("success", success);
            json.put("message", message);
            // A null data is stored as JSONObject.NULL so the key stays present as null. org.json
            // drops a key that is put with a plain null, which is what happens to a null message.
            json.put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException ignored) {
        }
    }

    public static JsonResponse success(Object data, String message) {
        return new JsonResponse(true, data, message);
    }

    public static JsonResponse error(String message) {
        return new JsonResponse(false, null, message);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
