// ABSSolute client library stand-in, and its own managers: forms posted to the server's /<what is asked>.
package obvatia.proxy;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ServerConfiguration;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebClientProxyAppServer
{
    private static final Logger logger = LogManager.getLogger();
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    private final ServerConfiguration server;

    public WebClientProxyAppServer(IAppClient appClient, boolean webServices) throws WebServicesException
    {
        server = findServer(appClient.getAvailableServerConfigurations());
    }

    public WebClientProxyAppServer getServerVersionCheckMgr()
    {
        return this;
    }

    public WebClientProxyAppServer getAuthenticationMgr()
    {
        return this;
    }

    public WebClientProxyAppServer getAppServerMgr()
    {
        return this;
    }

    public String getServerVersion() throws WebServicesException
    {
        return call(server, "version");
    }

    public Workstation getWorkstationByNumber(String number) throws WebServicesException
    {
        String name = call(server, "workstation", "number", number);
        if (name == null)
        {
            throw new WebServicesException("The ABSSolute server knows no workstation " + number);
        }
        return new Workstation(number, name);
    }

    public int getServerSelfTestStatus() throws WebServicesException
    {
        return Integer.parseInt(call(server, "selftest").trim());
    }

    public static void logApplicationServers(String fileName, List<ServerConfiguration> servers, boolean webServices,
            String initialContextFactory, boolean append, Workstation workstation)
    {
        try (PrintWriter writer = new PrintWriter(new FileWriter(fileName, append)))
        {
            writer.println("ABSSolute health check at " + LocalDateTime.now());
            writer.println("Application servers: " + (servers == null || servers.isEmpty() ? "none configured" : servers));
            writer.println("Workstation: " + (workstation == null ? "none found" : workstation));
        }
        catch (IOException e)
        {
            logger.error("Cannot write the health-check log {}", fileName, e);
        }
    }

    static ServerConfiguration findServer(List<ServerConfiguration> servers) throws WebServicesException
    {
        for (ServerConfiguration candidate : servers)
        {
            try
            {
                call(candidate, "version");
                return candidate;
            }
            catch (WebServicesException e)
            {
                logger.warn(e.getMessage());
            }
        }
        throw new WebServicesException("No ABSSolute server answers at " + servers);
    }

    /** Posts the name and value pairs: the server's answer, or null where it refuses (4xx). */
    static String call(ServerConfiguration server, String path, String... params) throws WebServicesException
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
        {
            form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + server + "/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        try
        {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 4 && response.statusCode() != 200)
            {
                throw new WebServicesException("ABSSolute server " + server + " answered " + response.statusCode() + " to " + path);
            }
            return response.statusCode() == 200 ? response.body() : null;
        }
        catch (IOException | InterruptedException e)
        {
            throw new WebServicesException("ABSSolute server " + server + " cannot be reached: " + e);
        }
    }
}
