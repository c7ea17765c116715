package bankstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * Stand-in for the bank's server that the app pairs with and talks to (the real one can't be
 * had). It speaks the protocol of the README's "Bank server stand-in" section over HTTP on
 * 127.0.0.1, holds the bank's data from a data file (stubs/bank-data.txt) in memory and does
 * the work of each operation. The bank side confirms a pairing with the command
 * "confirm &lt;user&gt;" on standard input, or POST /admin/confirm?user=&lt;user&gt;.
 * Start: java -cp target/classes bankstub.BankServer &lt;port&gt; [data file]
 */
public final class BankServer {
    static final String PREFIX = "/fiku/webservice-api/";

    private final HttpServer http;
    private final Bank bank;
    private final KeyPair key;
    private String breakNext = "";

    private BankServer(int port, String dataFile) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        bank = new Bank(Rec.parse(Files.readAllBytes(Paths.get(dataFile))), key.getPublic());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), null);
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port (see port()). */
    public static BankServer start(int port, String dataFile) throws IOException, GeneralSecurityException {
        BankServer server = new BankServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The bank side confirms the pending pairing of the user; returns how many devices it confirmed. */
    public int confirm(String user) {
        return bank.confirm(user);
    }

    /** The bank side marks a signable (order, pub, spr, hca) for mobile signing; false if unknown. */
    public boolean mark(String kind, String id) {
        return bank.mark(kind, id);
    }

    /** The pushToken and tokenType of the user's last SERVICE request, space-joined; null if none (for tests). */
    public String pushToken(String user) {
        synchronized (bank) {
            for (Bank.Device d : bank.devices.values()) {
                if (d.user.equals(user) && d.service != null) {
                    return d.service.get("pushToken") + " " + d.service.get("tokenType");
                }
            }
        }
        return null;
    }

    /** "body": the next answer is cut short but validly signed; "signature": it carries a wrong signature. */
    public synchronized void breakNext(String what) {
        breakNext = what;
    }

    private void serve(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (path.startsWith("/admin/")) {
            String value = query.substring(query.indexOf('=') + 1);
            String answer;
            if (path.equals("/admin/confirm")) {
                answer = "confirmed " + confirm(value);
            } else if (path.equals("/admin/mark")) {
                String[] kindId = value.split(":");
                answer = "marked " + (kindId.length == 2 && bank.mark(kindId[0], kindId[1]));
            } else if (path.equals("/admin/break")) {
                breakNext(value);
                answer = "next answer broken: " + value;
            } else {
                reply(exchange, 404, new byte[0], null);
                return;
            }
            reply(exchange, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String op = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!Bank.OPS.contains(op)) {
            reply(exchange, 404, new byte[0], null);
            return;
        }
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, new byte[0], null);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Rec answer;
        try {
            answer = bank.handle(op, body, exchange.getRequestHeaders().getFirst("X-Tb-Signature"));
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        System.out.println(op + " -> " + answer.get("result"));
        byte[] bytes = answer.toBytes();
        String signature;
        synchronized (this) {
            if (breakNext.equals("body")) {
                byte[] cut = "\n!cut short\n".getBytes(StandardCharsets.UTF_8);
                bytes = Arrays.copyOf(bytes, bytes.length / 2 + cut.length);
                System.arraycopy(cut, 0, bytes, bytes.length - cut.length, cut.length);
            }
            signature = Bank.sign(key.getPrivate(), bytes);
            if (breakNext.equals("signature")) {
                signature = Bank.sign(key.getPrivate(), "other".getBytes(StandardCharsets.UTF_8));
            }
            breakNext = "";
        }
        reply(exchange, 200, bytes, signature);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String signature) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if (signature != null) {
            exchange.getResponseHeaders().set("X-Tb-Signature", signature);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Commands on standard input: "confirm &lt;user&gt;", "mark &lt;kind&gt; &lt;id&gt;", "devices", "quit". */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BankServer <port> [data file, default stubs/bank-data.txt]");
            System.exit(2);
        }
        BankServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/bank-data.txt");
        System.out.println("Bank server stand-in on http://127.0.0.1:" + server.port() + PREFIX
                + " (commands: confirm <user>, mark <order|pub|spr|hca> <id>, devices, quit)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("confirm") && words.length == 2) {
                System.out.println("confirmed " + server.confirm(words[1]) + " device(s) of " + words[1]);
            } else if (words[0].equals("mark") && words.length == 3) {
                System.out.println("marked " + server.bank.mark(words[1], words[2]));
            } else if (words[0].equals("devices")) {
                synchronized (server.bank) {
                    for (Bank.Device d : server.bank.devices.values()) {
                        System.out.println(d.id + " user " + d.user + " hash " + d.keyHash + (d.confirmed ? " confirmed" : " waiting")
                                + (d.signKey != null ? ", signature key" : d.skippedSignKey ? ", no signature key" : ""));
                    }
                }
            } else if (words[0].equals("quit")) {
                server.stop();
                return;
            } else if (!words[0].isEmpty()) {
                System.out.println("commands: confirm <user>, mark <order|pub|spr|hca> <id>, devices, quit");
            }
        }
        // Without standard input the server keeps running.
    }
}
