/*
 * Adapts RemoteApiServer.collectFilterEntry to a Consumer so it can be passed to forEach over Gson
 * elements. Every element is handed the same seen set, items list and builder, so their contents
 * accumulate across elements.
 */
package app.control;

import com.google.gson.JsonElement;
import com.ly.proxy.RemoteApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 将每个 {@link JsonElement} 交给 {@link RemoteApiServer#collectFilterEntry} 处理。
 */
public final class JsonConsumer implements Consumer<JsonElement> {
    public final Set<String> seen;
    public final List<String> items;
    public final StringBuilder builder;
    public JsonConsumer(Set<String> seen, ArrayList<String> items, StringBuilder builder) {
        this.seen = seen; this.items = items; this.builder = builder;
    }
    @Override public void accept(JsonElement element) {
        RemoteApiServer.collectFilterEntry(seen, items, builder, element);
    }
}
