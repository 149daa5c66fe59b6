// Stand-in for the app platform's server: serves stubs/data by path, "/apps/x" as apps/x.json and
// "/pages?handle=h&page=2" as pages_h_2.json; a path with an extension as it is; else 404.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Server {
    public static void main(String[] args) throws Exception {
        Path data = Path.of("stubs/data").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            if (!path.contains(".")) {
                path += (query == null ? "" : "_" + query.replaceAll("[^&]*=", "").replace('&', '_')) + ".json";
            }
            Path file = data.resolve(path).normalize();
            byte[] body = file.startsWith(data) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
