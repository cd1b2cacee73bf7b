package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the store's server (Const.BASE_URL), for the tests and the start: listens on
 * 127.0.0.1 at a free port and serves, under /wearstore/, the app and script catalogs
 * (data/apps.json, data/scripts.json, with {base} standing for its own URL), the logos, each
 * folder of data/packages as a package zip, and the donation check, a billing check that always
 * answers "false" (unpaid).
 */
public class StoreServer {
    private final File data;
    private final HttpServer server;

    public StoreServer(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wearstore/", this::handle);
        server.start();
    }

    /** The URL the app takes as Const.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wearstore/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/wearstore/".length());
        byte[] body = null;
        if (path.equals("api/getAppList.php") || path.equals("api/getScriptList.php")) {
            String catalog = path.equals("api/getAppList.php") ? "apps.json" : "scripts.json";
            body = new String(Files.readAllBytes(new File(data, catalog).toPath()), StandardCharsets.UTF_8)
                    .replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("api/checkDonation.php")) {
            body = "false".getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("logos/[\\w-]+\\.png") && new File(data, path).isFile()) {
            body = Files.readAllBytes(new File(data, path).toPath());
        } else if (path.matches("packages/[\\w-]+\\.zip")) {
            File folder = new File(data, path.substring(0, path.length() - ".zip".length()));
            if (folder.isDirectory()) {
                body = zip(folder);
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : folder.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
