/*
 * Process-wide singleton implementation of IAppClient. It holds the server configuration list that
 * MainServlet stores at startup and sends client error and log reports to the log4j logger. The
 * version methods do nothing or return null.
 */
package obvatia.mobile.firebase;

import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.IAppClient;
import obvatia.util.ServerConfiguration;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppClient implements IAppClient
{
    private static final Logger logger = LogManager.getLogger();
    private List<ServerConfiguration> availableServerConfigurations;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization guarantees a single instance without explicit locking.
     */
    private static class InstanceHolder
    {
        private static final AppClient INSTANCE = new AppClient();
    }

    private AppClient()
    {
    }

    public static AppClient getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void fillAndCheckVersion() throws ServerArchipelException
    {

    }

    /**
     * Both flags are ignored. The exception and its message are logged at error level, and the
     * full stack trace only at debug level.
     */
    @Override
    public void handleException(Exception e, boolean informUserVisually, boolean exitApp)
    {
        logger.error("Cannot process your request : {} Exception message: {}", e, e.getMessage());
        logger.debug("", e);
    }

    public void handleWithLogOnly(Exception e, String message)
    {
        logger.error("{} {}", message, e.getMessage());
        logger.debug("", e);
    }

    /**
     * Returns the same list reference last passed to setAvailableServerConfigurations, which can
     * be null or empty when startup found no servers, or null before any set.
     */
    @Override
    public List<ServerConfiguration> getAvailableServerConfigurations()
    {
        return availableServerConfigurations;
    }

    @Override
    public void setAvailableServerConfigurations(List<ServerConfiguration> serverConfigurations)
    {
        availableServerConfigurations = serverConfigurations;
    }

    @Override
    public String getClientVersion()
    {
        return null;
    }

    @Override
    public void addToLog(String log)
    {
        logger.warn(log);
    }
}
