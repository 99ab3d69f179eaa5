// ABSSolute client library stand-in.
package obvatia.util;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ABSSystemUtils
{
    private ABSSystemUtils()
    {
    }

    public static ArrayList<ServerConfiguration> parseAvailableServers(String nsServer, String nsPort)
    {
        ArrayList<ServerConfiguration> servers = new ArrayList<>();
        try
        {
            if (nsServer != null && !nsServer.isBlank())
            {
                servers.add(new ServerConfiguration(nsServer.trim(), Integer.parseInt(nsPort)));
            }
        }
        catch (NumberFormatException e)
        {
            // no server configured
        }
        return servers;
    }

    public static void shutdownAndAwaitTerminationExecutorService(ExecutorService executor, long millis)
    {
        if (executor == null)
        {
            return;
        }
        executor.shutdown();
        try
        {
            if (!executor.awaitTermination(millis, TimeUnit.MILLISECONDS))
            {
                executor.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
