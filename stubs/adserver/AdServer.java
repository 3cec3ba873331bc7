/*
 * Each request is recorded in full before it is answered, so a test can see it even when the
 * answer is 404. Unknown paths, accounts that are not all word characters, and missing files or
 * keys all get a 404 with the body unknown. The body is parsed after the query, so a form field
 * overrides a query value of the same name.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the ad server, which can't be had here. It listens on loopback and answers from the
 * data files in its folder:
 *   GET  /config?account=A&...  the config in config-A.json (404 for an account without one)
 *   POST /info                  the device info, form-encoded
 *   GET  /cr?key=K              K's cross-promotion entry in cross.properties (404 for a key it lacks)
 * Each request's values (query, form body and user agent) are kept in requests() and printed.
 * Start: java stubs/adserver/AdServer.java [port] [folder], from the project's root.
 */
public class AdServer
{
    public static final int PORT = 8765;

    private final HttpServer server;
    private final File dir;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public AdServer(int port, File dir) throws IOException
    {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new AdServer(port, new File(args.length > 1 ? args[1] : "stubs/adserver"));
        System.out.println("adserver: listening on 127.0.0.1:" + port);
    }

    public List<Map<String, String>> requests()
    {
        return requests;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String path = exchange.getRequestURI().getPath();
        values.put("path", path);
        parse(exchange.getRequestURI().getRawQuery(), values);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), values);
        values.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
        requests.add(values);
        System.out.println("adserver: " + values);

        String answer = null;
        if (path.equals("/info"))
        {
            answer = "{}";
        }
        else if (path.equals("/config") && String.valueOf(values.get("account")).matches("\\w+"))
        {
            File config = new File(dir, "config-" + values.get("account") + ".json");
            answer = config.isFile() ? new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8) : null;
        }
        else if (path.equals("/cr"))
        {
            Properties entries = new Properties();
            try (InputStream in = new FileInputStream(new File(dir, "cross.properties")))
            {
                entries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            answer = entries.getProperty(String.valueOf(values.get("key")));
        }

        byte[] body = (answer == null ? "unknown" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> values)
    {
        if (form == null || form.isEmpty())
        {
            return;
        }
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                       eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
