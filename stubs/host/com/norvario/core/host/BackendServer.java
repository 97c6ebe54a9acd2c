/*
 * Serves a data folder over HTTP on 127.0.0.1. handle reads the whole request body as a
 * URL-encoded form before routing on the path prefix, and any RuntimeException becomes a 400
 * reply. Push registrations are Properties files, one per app and token, holding comma-separated
 * visible and hidden channel lists. register replaces the visible list but adds to the hidden one,
 * and verify counts both. file answers 404 for any path that normalizes outside the data folder or
 * is not a regular file.
 */
package com.norvario.core.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the app's backend servers (the app maker's API, the vendor's API and CDN), run on
 * this machine from a data folder:
 * <pre>
 *   manifests/KEY.json             GET  /apps/manifest/KEY
 *   pins/PINID                     POST /apps/pin/check/PIN/PINID     "PIN verified." or "Incorrect PIN."
 *   accounts/EMAIL                 POST /apps/feature/version         the password; submissions go to versions.log
 *                                  POST /apps/diagnostic/report       reports go to reports/
 *   push/APP/channels.json         POST /push/channels                the channels, marked where the token is registered
 *   push/APP/history.json          GET  /push/history/APP
 *   push/APP/registrations/TOKEN   POST /push/register, /push/deregister, /push/verify
 *   files/PATH                     GET  /PATH                          feeds, pages and media as plain files
 * </pre>
 */
public class BackendServer {
    private final Path data;
    private final HttpServer server;

    public BackendServer(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's server setting points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(exchange.getRequestBody());
            String[] parts = path.substring(1).split("/");
            if (path.startsWith("/apps/manifest/"))
                file(exchange, data.resolve("manifests").resolve(parts[2] + ".json"));
            else if (path.startsWith("/apps/pin/check/") && parts.length == 5)
                pinCheck(exchange, parts[3], parts[4]);
            else if (path.equals("/apps/feature/version"))
                versions(exchange, form);
            else if (path.equals("/apps/diagnostic/report"))
                report(exchange, form);
            else if (path.startsWith("/push/"))
                push(exchange, parts, form);
            else
                file(exchange, data.resolve("files").resolve(path.substring(1)));
        } catch (RuntimeException e) {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private void pinCheck(HttpExchange exchange, String pin, String pinID) throws IOException {
        String stored = read(data.resolve("pins").resolve(pinID));
        send(exchange, 200, stored != null && stored.trim().equals(pin) ? "PIN verified." : "Incorrect PIN.");
    }

    private void versions(HttpExchange exchange, Map<String, String> form) throws IOException {
        String password = read(data.resolve("accounts").resolve(form.getOrDefault("email", "")));
        if (password == null || !password.trim().equals(form.get("pass"))) {
            send(exchange, 401, "Invalid email or password.");
            return;
        }
        form.remove("pass");
        append(data.resolve("versions.log"), form + "\n");
        send(exchange, 200, "Versions submitted.");
    }

    private void report(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (form.getOrDefault("message", "").isBlank()) {
            send(exchange, 400, "A report needs a message.");
            return;
        }
        Path reports = Files.createDirectories(data.resolve("reports"));
        Path report = reports.resolve("report-" + System.currentTimeMillis() + ".txt");
        StringBuilder text = new StringBuilder();
        form.forEach((key, value) -> text.append(key).append(": ").append(value).append('\n'));
        Files.writeString(report, text);
        send(exchange, 200, "Report received: " + report.getFileName());
    }

    private void push(HttpExchange exchange, String[] parts, Map<String, String> form) throws IOException {
        if (parts[1].equals("history")) {
            file(exchange, data.resolve("push").resolve(parts[2]).resolve("history.json"));
            return;
        }
        Path app = data.resolve("push").resolve(form.getOrDefault("app", "_"));
        Path registration = app.resolve("registrations").resolve(form.getOrDefault("token", "_"));
        Properties channels = new Properties();
        String saved = read(registration);
        if (saved != null)
            channels.load(new java.io.StringReader(saved));
        switch (parts[1]) {
            case "register": {
                String key = "true".equals(form.get("hidden")) ? "hidden" : "visible";
                Set<String> set = key.equals("hidden") ? split(channels.getProperty(key)) : new LinkedHashSet<>();
                set.addAll(split(form.get("channels")));
                channels.setProperty(key, String.join(",", set));
                Files.createDirectories(registration.getParent());
                try (OutputStream out = Files.newOutputStream(registration)) {
                    channels.store(out, null);
                }
                send(exchange, 200, "Registered for " + channels.getProperty(key));
                break;
            }
            case "deregister":
                Files.deleteIfExists(registration);
                send(exchange, 200, "Deregistered.");
                break;
            case "verify": {
                if (saved == null) {
                    send(exchange, 404, "This device is not registered for notifications.");
                    break;
                }
                List<String> all = new ArrayList<>(split(channels.getProperty("visible")));
                all.addAll(split(channels.getProperty("hidden")));
                String answer = "Your device is registered for " + all.size() + " channel" + (all.size() == 1 ? "" : "s") + ".";
                send(exchange, 200, "true".equals(form.get("details")) && !all.isEmpty() ? answer + " " + String.join(", ", all) : answer);
                break;
            }
            case "channels": {
                String list = read(app.resolve("channels.json"));
                if (list == null) {
                    send(exchange, 404, "No channels.");
                    break;
                }
                Set<String> registered = split(channels.getProperty("visible"));
                try {
                    org.json.JSONArray array = new org.json.JSONArray(list);
                    for (int i = 0; i < array.length(); i++)
                        array.getJSONObject(i).put("registered", registered.contains(array.getJSONObject(i).getString("id")));
                    send(exchange, 200, array.toString());
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException("channels.json: " + e.getMessage());
                }
                break;
            }
            default:
                send(exchange, 404, "Not found.");
        }
    }

    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        if (list != null)
            for (String item : list.split(","))
                if (!item.isBlank())
                    set.add(item.trim());
        return set;
    }

    private void file(HttpExchange exchange, Path file) throws IOException {
        if (!file.normalize().startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found.");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    private static void append(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv[1] == null ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
