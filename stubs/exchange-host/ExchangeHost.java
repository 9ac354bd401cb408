// Stand-in for the app's own server (www.exchange-host.example, exchange-host.example): the rates
// and promotions of currency.tsv and appads.tsv, the images of currency-ex/, and click counts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.SSLContext;

public class ExchangeHost {
    static final Path DIR = Path.of("stubs/exchange-host");
    static final String ADS = "/api-v2/api/english/appads/";
    static final Map<String, Integer> clicks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api-v2/api/english/currency", exchange -> reply(exchange, 200, rows("currency.tsv").stream()
                .map(row -> object(row, "currency", "value", "nationCode")).collect(Collectors.joining(",", "[", "]"))));
        server.createContext(ADS, exchange -> {
            String index = exchange.getRequestURI().getPath().substring(ADS.length());
            List<String[]> ads = rows("appads.tsv");
            boolean held = index.matches("\\d{1,9}") && Integer.parseInt(index) < ads.size();
            reply(exchange, held ? 200 : 404, held ? object(ads.get(Integer.parseInt(index)),
                    "id", "name", "description", "url", "icon", "type") : "{}");
        });
        server.createContext(ADS + "click", exchange -> {
            String id = "";
            for (String field : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
                if (field.startsWith("id=")) id = URLDecoder.decode(field.substring(3), StandardCharsets.UTF_8);
            }
            int count = clicks.merge(id, 1, Integer::sum);
            System.out.println("click on promotion " + id + ", clicks now " + count);
            reply(exchange, 200, object(new String[] {id, "" + count}, "id", "clicks"));
        });
        server.createContext("/currency-ex/", exchange -> {
            Path file = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean held = file.startsWith(DIR.resolve("currency-ex")) && Files.isRegularFile(file);
            reply(exchange, held ? 200 : 404, held ? Files.readAllBytes(file) : new byte[0]);
        });
        server.start();
    }

    static List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(DIR.resolve(file)).stream().map(line -> line.split("\t")).toList();
    }

    static String object(String[] values, String... keys) {
        return IntStream.range(0, keys.length).mapToObj(i -> "\"" + keys[i] + "\":\""
                + values[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"").collect(Collectors.joining(",", "{", "}"));
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
