/*
 * Stand-in for the weather server the lock screen asks: GET /weather?city=<name> answers
 * {"time": <now, s>, "description": ..., "temperature": ...} from a small data file of
 * "city,description,temperature" lines, or 404 for a city it does not know. It listens on
 * loopback, on a free port.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

public class WeatherServer {
    private final HashMap<String, String[]> weather = new HashMap<String, String[]>();
    private final HttpServer server;

    public WeatherServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields.length == 3) {
                weather.put(fields[0].trim(), new String[] {fields[1].trim(), fields[2].trim()});
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/weather", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String city = query != null && query.startsWith("city=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
                String[] found = weather.get(city);
                byte[] body = found == null ? new byte[0]
                        : ("{\"time\":" + System.currentTimeMillis() / 1000 + ",\"description\":\"" + found[0]
                        + "\",\"temperature\":" + found[1] + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(found == null ? 404 : 200, found == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The address to put in the locker's weather setting. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
