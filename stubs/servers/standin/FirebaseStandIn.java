// Stand-in for Firebase Cloud Messaging (legacy HTTP API): takes and prints a posted JSON message when its
// Authorization header is the expected one (else 401) and it has a "to" (else 400).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseStandIn
{
    private static final Pattern TO = Pattern.compile("\"to\"\\s*:\\s*\"[^\"]+\"");
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final String authorization;
    private final HttpServer server;

    public FirebaseStandIn(int port, String authorization) throws IOException
    {
        this.authorization = authorization;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("Firebase stand-in on port " + getPort());
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String message = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Unlike FCM, which also accepts registration_ids or condition, only a "to" target passes
        // here.
        int status = !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 401 : TO.matcher(message).find() ? 200 : 400;
        if (status == 200)
        {
            messages.add(message);
        }
        System.out.println("Firebase stand-in: " + status + " " + message);
        // No body follows, whereas FCM answers 200 with JSON results.
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        new FirebaseStandIn(Integer.parseInt(args[0]), args[1]);
    }
}
