// Stand-in for the ABSSolute application server: answers a form posted to /<what is asked> from its data file
// (version, selftest, user, password, workstation.<number>=<name>, token.<id>=<device token not yet sent>).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class AbsServerStandIn
{
    private final Properties data = new Properties();
    public final Map<Long, String> pendingTokens = new TreeMap<>();
    public final Map<Long, LocalDateTime> sentTimeStamps = new TreeMap<>();
    public final Set<String> sessions = new HashSet<>();
    private final HttpServer server;

    public AbsServerStandIn(int port, Path dataFile) throws IOException
    {
        try (Reader reader = Files.newBufferedReader(dataFile))
        {
            data.load(reader);
        }
        data.stringPropertyNames().stream().filter(name -> name.startsWith("token."))
                .forEach(name -> pendingTokens.put(Long.valueOf(name.substring(6)), data.getProperty(name)));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("ABSSolute server stand-in on port " + getPort() + ", pending tokens " + pendingTokens);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String asked = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2)
            {
                form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        String session = form.get("session");
        String answer = null;
        if (asked.equals("version") || asked.equals("selftest"))
        {
            answer = data.getProperty(asked);
        }
        else if (asked.equals("workstation"))
        {
            answer = data.getProperty("workstation." + form.get("number"));
        }
        else if (asked.equals("login") && data.getProperty("user").equals(form.get("user")) && data.getProperty("password").equals(form.get("password")))
        {
            sessions.add(session);
            answer = session;
        }
        else if (asked.equals("logout") && sessions.remove(session))
        {
            answer = "logged out";
        }
        else if (asked.equals("tokens") && sessions.contains(session))
        {
            StringBuilder lines = new StringBuilder();
            pendingTokens.forEach((id, token) -> lines.append(id).append(' ').append(token).append('\n'));
            answer = lines.toString();
        }
        else if (asked.equals("sent") && sessions.contains(session) && pendingTokens.remove(Long.valueOf(form.get("id"))) != null)
        {
            sentTimeStamps.put(Long.valueOf(form.get("id")), LocalDateTime.now());
            answer = "sent: " + sentTimeStamps;
        }
        System.out.println("ABSSolute server stand-in: " + asked + (session == null ? " " + form : " in session " + session)
                + " -> " + (answer == null ? "refused" : answer.trim().replace('\n', ',')));
        exchange.sendResponseHeaders(answer == null ? 404 : 200, 0);
        exchange.getResponseBody().write(answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    public static void main(String[] args) throws IOException
    {
        new AbsServerStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
