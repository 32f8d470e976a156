/*
 * Stand-in for the federation's web site, which can't be had here. It serves the ANDROID_*.php
 * pages and the pilots' photos that the app reads, computing each reply from pilotos.txt,
 * escuelas.txt and imgs/ beside this file. Replies are in ISO-8859-1, as the app decodes them.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FederationSite {
    // The expiry field's label: the app reads the date at characters 22 to 31 of that field.
    static final String EXPIRY_LABEL = "Vence la licencia el: ";

    private final Path dir;

    private FederationSite(Path dir) {
        this.dir = dir;
    }

    /** Starts the site on 127.0.0.1 at a free port, serving the data in dir. */
    public static HttpServer start(Path dir) throws IOException {
        FederationSite site = new FederationSite(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/imgs/pilotos/")) {
                Path photo = dir.resolve("imgs/pilotos").resolve(path.substring(14));
                if (!Files.isRegularFile(photo)) {
                    reply(ex, 404, new byte[0]);
                } else {
                    reply(ex, 200, Files.readAllBytes(photo));
                }
                return;
            }
            StringBuilder out = new StringBuilder();
            switch (path) {
                case "/ANDROID_Cons_Piloto-V6.php":
                    for (String[] p : pilots()) {
                        if (sameNumber(p[0], query.get("lic"))) {
                            out.append(String.join("|", p[0], p[1], p[2], EXPIRY_LABEL + p[3], p[4], p[5],
                                    "Foto: " + p[6]));
                        }
                    }
                    if (out.length() == 0) {
                        out.append("No existe el piloto.");
                    }
                    break;
                case "/ANDROID_List.php":
                    String nombre = query.getOrDefault("nombre", "").toLowerCase();
                    for (String[] p : pilots()) {
                        if (p[1].toLowerCase().contains(nombre)) {
                            out.append(p[0]).append(' ').append(p[1]).append('|');
                        }
                    }
                    break;
                case "/ANDROID_List_n.php":
                    String tipo = query.getOrDefault("tipo", "");
                    for (String[] p : pilots()) {
                        if (!tipo.isEmpty() && p[7].contains(tipo)) {
                            out.append("licencia").append(p[0]).append("|piloto").append(p[1]).append("|*");
                        }
                    }
                    break;
                case "/ANDROID_escuelas.php":
                    for (String escuela : lines("escuelas.txt")) {
                        out.append("escuela").append(escuela).append("|*");
                    }
                    break;
                default:
                    reply(ex, 404, new byte[0]);
                    return;
            }
            reply(ex, 200, out.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (RuntimeException e) {
            reply(ex, 500, new byte[0]);
        }
    }

    /** Licence numbers are compared as numbers, since the name list drops leading zeros. */
    private static boolean sameNumber(String number, String asked) {
        try {
            return asked != null && Integer.parseInt(number) == Integer.parseInt(asked.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Each pilot's eight fields: number, name, category, expiry, club, CIVL, photo, kinds. */
    private List<String[]> pilots() throws IOException {
        return lines("pilotos.txt").stream().map(l -> l.split("\\|", -1)).toList();
    }

    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
    }

    /** The query's parameters, their values decoded from UTF-8 %XX escapes. */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
