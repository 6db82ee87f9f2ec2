/*
 * Stand-in for the app's account server, which cannot be had: a small working replacement on
 * 127.0.0.1. It takes the AES bodies that UserAPI sends (AES/CBC/PKCS5Padding with AESUtil's key
 * and IV, Base64 with line breaks) and answers in the same form.
 *   POST /xy/android/v3/register  {"name", "pwd", ...}  keeps the user; {"code":200}
 *   POST /xy/android/v3/login     {"name", "pwd", ...}  {"code":200,"msg":{"sc":{...},"vpn":[...]}}
 *   GET  /json                    {"query": the caller's address}, as the IP lookup that IpAPI asks
 * The servers and the sc values come from the data file, read at each login; sc's baseUrl is
 * this server's own URL. Run: java accountserver.AccountServer PORT [DATA_FILE]
 */
package accountserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "YOUR_AES_KEY_HEX".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "lvQTMZntV5Vom0aN".getBytes(StandardCharsets.UTF_8);

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final File dataFile;
    private final HttpServer server;

    public AccountServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xy/android/v3/register", exchange -> answer(exchange, true));
        server.createContext("/xy/android/v3/login", exchange -> answer(exchange, false));
        server.createContext("/json", exchange -> send(exchange, ("{\"query\":\""
                + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean register) throws IOException {
        JsonObject reply = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(new String(
                    crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes())),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String name = body.get("name").getAsString();
            String pwd = body.get("pwd").getAsString();
            if (register) {
                reply.addProperty("code", pwd.equals(users.computeIfAbsent(name, n -> pwd)) ? 200 : 409);
            } else if (pwd.equals(users.get(name))) {
                JsonObject msg = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                msg.getAsJsonObject("sc").addProperty("baseUrl", getUrl());
                reply.addProperty("code", 200);
                reply.add("msg", msg);
            } else {
                reply.addProperty("code", 401);
            }
        } catch (Exception e) {
            reply = new JsonObject();
            reply.addProperty("code", 400);
        }
        byte[] out;
        try {
            // As android.util.Base64.DEFAULT writes it: lines of 76, each ended by "\n".
            out = (Base64.getMimeEncoder(76, new byte[]{'\n'})
                    .encodeToString(crypt(Cipher.ENCRYPT_MODE, reply.toString().getBytes(StandardCharsets.UTF_8)))
                    + "\n").getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, out);
    }

    private static void send(HttpExchange exchange, byte[] out) throws IOException {
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static byte[] crypt(int mode, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(input);
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/accountserver/servers.json");
        AccountServer server = new AccountServer(Integer.parseInt(args[0]), data);
        System.out.println("Account server at " + server.getUrl() + ", servers from " + data);
    }
}
