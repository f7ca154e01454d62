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
public final class JsonConsumer implements Consumer {
    public final Set seen;
    public final List items;
    public final StringBuilder builder;
    public JsonConsumer(Set s, ArrayList i, StringBuilder b) {
        seen = s; items = i; builder = b;
    }
    @Override public void accept(Object o) {
        RemoteApiServer.collectFilterEntry(seen, items, builder, (JsonElement) o);
    }
}
