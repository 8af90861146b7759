package repo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;

/**
 * Stand-in for an artifact repository server: serves a folder in Maven layout over HTTP on
 * 127.0.0.1. A file comes as it is; the .sha1 or .md5 of a file that has no such file beside it is
 * computed; the maven-metadata.xml of an artifact folder that has none lists its version folders.
 * With a user given, every request needs basic authentication as that user.
 *
 * Usage: RepositoryServer port folder [user password]   (port 0 takes a free port)
 */
public class RepositoryServer {

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: RepositoryServer port folder [user password]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    /**
     * @return the started server; stop it with stop(0)
     */
    public static HttpServer start(int port, File folder, String user, String password) throws IOException {
        String authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                serve(exchange, folder, authorization);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File folder, String authorization) throws IOException {
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"repository\"");
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (Arrays.asList(path.split("/")).contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        File file = new File(folder, path);
        File checksummed = new File(folder, path.replaceFirst("\\.(sha1|md5)$", ""));
        byte[] body = null;
        if (file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        } else if (!checksummed.equals(file) && checksummed.isFile()) {
            body = checksum(checksummed, path.endsWith(".sha1") ? "SHA-1" : "MD5").getBytes(StandardCharsets.US_ASCII);
        } else if (file.getName().equals("maven-metadata.xml") && file.getParentFile().isDirectory()) {
            body = metadata(file.getParentFile()).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String checksum(File file, String algorithm) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String metadata(File artifactDir) {
        // The generated metadata holds only artifactId and the version list, so a client looking
        // for groupId, latest, release or lastUpdated, which Maven repository metadata normally
        // carries, finds none. Versions are listed in folder-name order, so "1.10" comes before
        // "1.9".
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <artifactId>")
                .append(artifactDir.getName()).append("</artifactId>\n  <versioning>\n    <versions>\n");
        File[] versions = artifactDir.listFiles(File::isDirectory);
        Arrays.sort(versions);
        for (File version : versions) {
            xml.append("      <version>").append(version.getName()).append("</version>\n");
        }
        return xml.append("    </versions>\n  </versioning>\n</metadata>\n").toString();
    }
}
