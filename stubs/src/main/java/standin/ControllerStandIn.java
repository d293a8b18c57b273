// Plain stand-in for the OpenSprinkler controller device: an HTTP server on loopback answering the
// /jc, /js, /cm and /cv calls of the controller's API. It keeps the stations' open/closed state and
// the rain delay, refuses a wrong pw, and prints each command it takes with the state that follows.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ControllerStandIn {

    private final HttpServer server;
    private final String passwordHash;
    public final boolean[] stations;
    public int rainDelayHours;
    public boolean rainDetected;

    public ControllerStandIn(int port, String password, int stations, boolean rainDetected)
            throws IOException, NoSuchAlgorithmException {
        this.passwordHash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(password.getBytes(StandardCharsets.UTF_8))));
        this.stations = new boolean[stations];
        this.rainDetected = rainDetected;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String command, Map<String, String> query) {
        if (!passwordHash.equals(query.get("pw"))) {
            return "{\"result\":2}";
        }
        switch (command) {
            case "/jc":
                // Only rd and rs are returned here, each as 0 or 1; a real controller's /jc answer
                // carries many more fields.
                return "{\"rd\":" + (rainDelayHours > 0 ? 1 : 0) + ",\"rs\":" + (rainDetected ? 1 : 0) + "}";
            case "/js":
                return "{\"sn\":" + states() + ",\"nstations\":" + stations.length + "}";
            case "/cm":
                // The run time t is ignored, so an opened station stays open until it is closed; a
                // real controller ends the run after t seconds.
                stations[Integer.parseInt(query.get("sid"))] = "1".equals(query.get("en"));
                break;
            case "/cv":
                rainDelayHours = Integer.parseInt(query.get("rd"));
                break;
            default:
                return "{\"result\":0}";
        }
        query.remove("pw");
        System.out.println(command + " " + query + " -> stations " + states() + ", rain delay " + rainDelayHours + " h");
        return "{\"result\":1}";
    }

    public String states() {
        int[] states = new int[stations.length];
        for (int i = 0; i < stations.length; i++) {
            states[i] = stations[i] ? 1 : 0;
        }
        return Arrays.toString(states).replace(" ", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), query);
        } catch (RuntimeException ex) {
            // A missing or out-of-range parameter
            answer = "{\"result\":0}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments: PORT PASSWORD [STATIONS [RAIN]], RAIN being true when the rain sensor detects rain.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: PORT PASSWORD [STATIONS [RAIN]]");
            return;
        }
        ControllerStandIn controller = new ControllerStandIn(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? Integer.parseInt(args[2]) : 8, args.length > 3 && Boolean.parseBoolean(args[3]));
        System.out.println("Controller stand-in on http://localhost:" + controller.getPort() + " with "
                + controller.stations.length + " stations");
    }
}
