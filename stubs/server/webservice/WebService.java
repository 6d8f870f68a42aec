/*
 * Stand-in for the app's web service (the server that the string ws_namespace names, which can't be
 * had here): a small SOAP 1.2 server on the JDK's HTTP server. It serves every operation that the
 * app calls from data.json beside it, keeps registered users, push ids, settings and error reports
 * in memory, and serves the posts' images (a plain placeholder).
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;

public class WebService {

    static final Path DIR = Paths.get("stubs", "server", "webservice");
    static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    /** push registration ids received by GcmRegister, in order */
    public static final List<String> gcmRegistrations = new CopyOnWriteArrayList<>();
    /** notificationsActive received by Settings, by registration id */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();
    /** error reports received by Log: userId, message, stack, so */
    public static final List<String[]> logs = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static String base;
    private static JSONArray users, categories, posts;
    private static byte[] image;

    /** Starts the server at the address of url (the app's ws_namespace), once per JVM. */
    public static synchronized void start(String url) throws IOException, JSONException {
        if (server != null) {
            return;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        users = data.getJSONArray("users");
        categories = data.getJSONArray("categories");
        posts = data.getJSONArray("posts");
        image = Files.readAllBytes(DIR.resolve("placeholder.png"));
        base = url;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        server.createContext("/", WebService::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String path = exchange.getRequestURI().getPath();
                if (!path.matches("/img/\\d+\\.png")) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", image);
                }
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element operation = firstChild(firstChild(envelope));
            Map<String, String> params = new HashMap<>();
            for (Element e = firstChild(operation); e != null; e = next(e)) {
                params.put(e.getLocalName(), e.getTextContent());
            }
            String name = operation.getLocalName();
            String result = answer(name, params);
            String ns = operation.getNamespaceURI();
            reply(exchange, 200, "<m:" + name + "Response xmlns:m=\"" + ns + "\"><m:ErrorCode>0</m:ErrorCode><m:"
                    + name + "Result>" + escape(result) + "</m:" + name + "Result></m:" + name + "Response>");
        } catch (Exception e) {
            reply(exchange, 500, "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"it\">"
                    + escape(String.valueOf(e.getMessage())) + "</s:Text></s:Reason></s:Fault>");
        }
    }

    private static synchronized String answer(String operation, Map<String, String> p) throws JSONException {
        switch (operation) {
            case "Login":
                JSONObject user = user(p.get("username"));
                if (user != null && user.getString("password").equals(p.get("password"))) {
                    return user.getString("id");
                }
                return "Username o password non validi";
            case "Register":
                if (user(p.get("username")) != null) {
                    return "Lo username " + p.get("username") + " è già in uso";
                }
                int id = users.length() + 1;
                users.put(new JSONObject().put("id", id).put("username", p.get("username"))
                        .put("email", p.get("email")).put("password", p.get("password")));
                return String.valueOf(id);
            case "CategoriesList":
            case "TopCategoriesList":
                JSONArray list = new JSONArray();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject c = categories.getJSONObject(i);
                    if (operation.equals("CategoriesList") || !c.has("parent")) {
                        list.put(new JSONObject().put("id", c.getInt("id")).put("nome", c.getString("nome")));
                    }
                }
                return list.toString();
            case "PostsList":
                return postsList(p).toString();
            case "Post":
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    if (post.getString("id").equals(p.get("id"))) {
                        return summary(post).put("testo", post.getString("testo"))
                                .put("url", base + "post/" + post.getInt("id")).toString();
                    }
                }
                throw new IllegalArgumentException("Post " + p.get("id") + " non trovato");
            case "GcmRegister":
                gcmRegistrations.add(p.get("regId"));
                return "1";
            case "Settings":
                settings.put(p.get("regId"), p.get("notificationsActive"));
                return "1";
            case "Log":
                logs.add(new String[] {p.get("userId"), p.get("message"), p.get("stack"), p.get("so")});
                System.out.println("Log from user " + p.get("userId") + " (" + p.get("so") + "): " + p.get("message"));
                return String.valueOf(logs.size());
            default:
                throw new IllegalArgumentException("Operazione sconosciuta: " + operation);
        }
    }

    /** newest first, filtered by category (and its subcategories) and search text, paged by from and limit */
    private static JSONArray postsList(Map<String, String> p) throws JSONException {
        String category = p.getOrDefault("category", "");
        String search = p.getOrDefault("search", "").toLowerCase(Locale.ITALIAN);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.getJSONObject(i);
            boolean inCategory = category.isEmpty() || category.equals(post.getString("categoria"))
                    || category.equals(parentOf(post.getInt("categoria")));
            boolean matches = post.getString("titolo").toLowerCase(Locale.ITALIAN).contains(search)
                    || post.getString("testo").toLowerCase(Locale.ITALIAN).contains(search);
            if (inCategory && matches) {
                found.add(post);
            }
        }
        found.sort((a, b) -> sortKey(b).compareTo(sortKey(a)));
        int from = Integer.parseInt(p.get("from"));
        int to = Math.min(found.size(), from + Integer.parseInt(p.get("limit")));
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            page.put(summary(found.get(i)));
        }
        return page;
    }

    private static String parentOf(int categoryId) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (c.getInt("id") == categoryId) {
                return c.optString("parent");
            }
        }
        return "";
    }

    /** "dd/MM/yyyy" as yyyyMMdd, then the id, so that later dates and posts come first */
    private static String sortKey(JSONObject post) {
        String[] d = post.optString("data").split("/");
        return d[2] + d[1] + d[0] + String.format("%06d", post.optInt("id"));
    }

    private static JSONObject summary(JSONObject post) throws JSONException {
        return new JSONObject().put("id", post.getInt("id")).put("titolo", post.getString("titolo"))
                .put("data", post.getString("data")).put("image", base + "img/" + post.getInt("id") + ".png");
    }

    private static JSONObject user(String username) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equalsIgnoreCase(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static Element firstChild(Node node) {
        Node child = node.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element next(Element element) {
        Node sibling = element.getNextSibling();
        while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
            sibling = sibling.getNextSibling();
        }
        return (Element) sibling;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV12 + "\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
        send(exchange, status, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
