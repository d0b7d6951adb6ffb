// Stand-in for the server's component catalogue (GET /components): the components it holds, each
// {id, name, note} with id the tool name a desktop slot shows; the components page reads them.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentRoutes {
    public static final List<JSONObject> components = new CopyOnWriteArrayList<>(List.of(
            new JSONObject(Map.of("id", "weather", "name", "天气", "note", "当地天气和接下来几小时")),
            new JSONObject(Map.of("id", "clock", "name", "时钟", "note", "大字时间和日期")),
            new JSONObject(Map.of("id", "dest", "name", "常去的地方", "note", "一点就导航回家、去公司")),
            new JSONObject(Map.of("id", "parking", "name", "停车", "note", "记下车停在哪"))));

    private ComponentRoutes() {
    }

    public static void register(AppServer server) {
        server.route("GET", "/components", r -> new JSONObject().put("components", new JSONArray(components)));
    }
}
