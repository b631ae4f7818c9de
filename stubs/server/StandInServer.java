/*
 * Stand-in for the app's outside servers: not the real station backend or feed hosts.
 * Listens on 127.0.0.1 ports 80 (HTTP) and 443 (TLS, keystore target/stubs/standin.jks) and routes by Host
 * and path: the station backend scripts (query.php, getnodes.php, grabstream.php, grabimg.php) read the
 * MariaDB database that stubs/up.sh loads from stubs/db/; any other path on a host is a file from
 * stubs/www/<host>/<path>. Each other stand-in is a class of its own in stubs/server/ whose static
 * register() adds its handlers with route(host, path, handler) (path "*" takes every path on that host).
 * stubs/up.sh compiles stubs/server/*.java into target/stubs/server and runs StandInServer from the project root.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class StandInServer {
    static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/station?user=station&password=station";
    static final Path WWW = Paths.get("stubs/www").toAbsolutePath().normalize();
    static final String KEYSTORE = "target/stubs/standin.jks";
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    interface Handler {
        void handle(HttpExchange ex, Map<String, String> params) throws Exception;
    }

    static final Map<String, Handler> ROUTES = new HashMap<>();

    static void route(String host, String path, Handler handler) {
        ROUTES.put(host + path, handler);
    }

    public static void main(String[] args) throws Exception {
        for (String host : new String[] {"appdata.example", "feeds.example", "navimages.example"}) {
            route(host, "/app/query.php", StandInServer::query);
            route(host, "/app/getnodes.php", StandInServer::getNodes);
            route(host, "/app/grabstream.php", StandInServer::grabStream);
            route(host, "/app/grabimg.php", StandInServer::grabImage);
        }
        for (File source : new File("stubs/server").listFiles()) {
            String name = source.getName().replace(".java", "");
            if (!name.equals("StandInServer")) {
                Class.forName(name).getMethod("register").invoke(null);
            }
        }

        KeyStore keyStore = KeyStore.getInstance(new File(KEYSTORE), KEYSTORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandInServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stand-in server listening on 127.0.0.1:80 and :443");
    }

    static void dispatch(HttpExchange ex) {
        String host = host(ex);
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
        try {
            Handler handler = ROUTES.get(host + path);
            if (handler == null) {
                handler = ROUTES.getOrDefault(host + "*", StandInServer::file);
            }
            handler.handle(ex, params(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            try {
                send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
    }

    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** query.php: "SELECT " + selqry, each row as <field> with one child per column label, under <fields>. */
    static void query(HttpExchange ex, Map<String, String> params) throws Exception {
        String field = params.get("field");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (Connection db = DriverManager.getConnection(DB_URL);
             Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT " + params.get("selqry"))) {
            ResultSetMetaData md = rs.getMetaData();
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(buffer, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement(field + "s");
            while (rs.next()) {
                xml.writeStartElement(field);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    xml.writeStartElement(md.getColumnLabel(i));
                    String value = rs.getString(i);
                    if (value != null) {
                        xml.writeCharacters(value);
                    }
                    xml.writeEndElement();
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
        send(ex, 200, "text/xml; charset=UTF-8", buffer.toByteArray());
    }

    /** getnodes.php?table=&nid=: the node-name line ("+item+title+..."), empty when there is none. */
    static void getNodes(HttpExchange ex, Map<String, String> params) throws Exception {
        String names = "";
        try (Connection db = DriverManager.getConnection(DB_URL);
             PreparedStatement st = db.prepareStatement("SELECT node_names FROM nodenames WHERE feed_table = ? AND nodes_id = ?")) {
            st.setString(1, params.get("table"));
            st.setInt(2, Integer.parseInt(params.get("nid")));
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    names = rs.getString(1);
                }
            }
        }
        send(ex, 200, "text/plain; charset=UTF-8", names.getBytes(StandardCharsets.UTF_8));
    }

    /** grabstream.php?app=&s=&item=image|image_high: s counts the app's streams from 1 in stream_id order. */
    static void grabStream(HttpExchange ex, Map<String, String> params) throws Exception {
        String column = "image_high".equals(params.get("item")) ? "image_high" : "image";
        try (Connection db = DriverManager.getConnection(DB_URL);
             PreparedStatement st = db.prepareStatement("SELECT " + column + " FROM streams WHERE app_id = ? ORDER BY stream_id LIMIT 1 OFFSET ?")) {
            st.setInt(1, Integer.parseInt(params.get("app")));
            st.setInt(2, Integer.parseInt(params.get("s")) - 1);
            sendImage(ex, st);
        }
    }

    /** grabimg.php?app=&nav=&sel=: the navigation item's own button image. */
    static void grabImage(HttpExchange ex, Map<String, String> params) throws Exception {
        try (Connection db = DriverManager.getConnection(DB_URL);
             PreparedStatement st = db.prepareStatement("SELECT altimage FROM navitems WHERE app_id = ? AND navitem_id = ?")) {
            st.setInt(1, Integer.parseInt(params.get("app")));
            st.setInt(2, Integer.parseInt(params.get("nav")));
            sendImage(ex, st);
        }
    }

    static void sendImage(HttpExchange ex, PreparedStatement st) throws Exception {
        try (ResultSet rs = st.executeQuery()) {
            byte[] image = rs.next() ? rs.getBytes(1) : null;
            if (image == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/png", image);
            }
        }
    }

    /** Any other path: the file stubs/www/<host>/<path>. */
    static void file(HttpExchange ex, Map<String, String> params) throws Exception {
        Path root = WWW.resolve(host(ex));
        Path file = root.resolve("." + ex.getRequestURI().getPath()).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ext) {
            case "xml": return "text/xml; charset=UTF-8";
            case "html": return "text/html; charset=UTF-8";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
