/*
 * 替身：代替应用的远程网页服务器 https://www.app-shell.example/m/（真实服务器在此无法访问）。
 * 在本机 127.0.0.1:443 提供 HTTPS：/m/version.json 与 src/main/assets/m 下的页面。
 * 启动时用 keytool 为 www.app-shell.example 生成自签名证书，并写出信任库
 * target/remote-web/trust.p12（口令 changeit）。用法见 README：
 *   java stubs/remote-web/RemoteWeb.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteWeb {

    static final String HOST = "www.app-shell.example";
    static final char[] PASS = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        File dir = new File("target/remote-web");
        File pages = new File("src/main/assets/m");
        File server = new File(dir, "server.p12");
        File cert = new File(dir, "server.crt");
        File trust = new File(dir, "trust.p12");
        dir.mkdirs();
        server.delete();
        cert.delete();
        trust.delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "30",
                "-storetype", "PKCS12", "-keystore", server.getPath(), "-storepass", "changeit");
        keytool("-exportcert", "-alias", "server", "-keystore", server.getPath(),
                "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", HOST, "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", "changeit");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/m/", ex -> {
            try {
                serve(ex, pages);
            } finally {
                ex.close();
            }
        });
        https.start();
        System.out.println("remote-web ready: https://" + HOST + "/m/ ; trust store " + trust.getPath());
    }

    static void serve(HttpExchange ex, File pages) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/m/".length());
        byte[] body;
        String type;
        if (name.equals("version.json")) {
            body = "{\"version\":1}".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else {
            File f = new File(pages, name.isEmpty() ? "index.html" : name);
            if (name.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            body = Files.readAllBytes(f.toPath());
            type = "text/html; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool 失败");
    }
}
