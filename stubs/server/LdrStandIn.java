/*
 * Stand-in for the LDR open-mic upload server: not the real LDR server.
 * POST https://ldr.example/openmic/save takes the multipart/form-data body that the app's
 * HttpPostFileTask writes (fields service, contact, name, song_id; file part audio), keeps each
 * upload under target/stubs/ldr/<n>/ (the file under its own name plus fields.properties with the
 * fields, the file name and its size) and answers {"save_open_mic":{"success":true,"id":"<n>"}}.
 * Without a non-empty audio part it answers 400 with {"error":{...}}; an e-mail contact without
 * an "@" is refused with {"error":{"message":...}}.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class LdrStandIn {
    static final Path STORE = Paths.get("target/stubs/ldr").toAbsolutePath();
    static final AtomicInteger COUNT = new AtomicInteger();

    public static void register() {
        StandInServer.route("ldr.example", "/openmic/save", LdrStandIn::save);
    }

    static void save(HttpExchange ex, Map<String, String> params) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
            json(ex, 400, "{\"error\":{\"message\":\"multipart POST required\"}}");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        // the body starts with "--boundary"; a "\r\n" is put in front so that every delimiter looks alike
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int start = indexOf(all, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 > all.length || all[partStart] == '-' && all[partStart + 1] == '-') {
                break;
            }
            partStart += 2;
            int next = indexOf(all, delimiter, partStart);
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(all, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            byte[] value = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
            String filename = attribute(headers, "filename");
            if (filename != null) {
                if ("audio".equals(name)) {
                    fileName = Paths.get(filename).getFileName().toString();
                    file = value;
                }
            } else if (name != null) {
                fields.put(name, new String(value, StandardCharsets.ISO_8859_1));
            }
            start = next;
        }
        if (file == null || file.length == 0) {
            json(ex, 400, "{\"error\":{\"message\":\"no audio file\"}}");
            return;
        }
        if ("email".equals(fields.get("service")) && !String.valueOf(fields.get("contact")).contains("@")) {
            json(ex, 200, "{\"error\":{\"message\":\"contact is not an e-mail address\"}}");
            return;
        }
        String id = COUNT.incrementAndGet() + "-" + System.currentTimeMillis();
        Path dir = Files.createDirectories(STORE.resolve(id));
        Files.write(dir.resolve(fileName), file);
        Properties kept = new Properties();
        kept.putAll(fields);
        kept.setProperty("file", fileName);
        kept.setProperty("size", String.valueOf(file.length));
        try (OutputStream out = Files.newOutputStream(dir.resolve("fields.properties"))) {
            kept.store(out, "LDR upload " + id);
        }
        json(ex, 200, "{\"save_open_mic\":{\"success\":true,\"id\":\"" + id + "\"}}");
    }

    static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void json(HttpExchange ex, int status, String json) throws Exception {
        StandInServer.send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
