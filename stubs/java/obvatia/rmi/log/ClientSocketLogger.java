// ABSSolute client library stand-in.
package obvatia.rmi.log;

public class ClientSocketLogger
{
    private static class InstanceHolder
    {
        private static final ClientSocketLogger INSTANCE = new ClientSocketLogger();
    }

    private ClientSocketLogger()
    {
    }

    public static ClientSocketLogger getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public void stopLogging()
    {
        // no logging socket is open
    }
}
