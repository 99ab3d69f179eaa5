// ABSSolute client library stand-in.
package obvatia.util;

public class ServerConfiguration
{
    private final String host;
    private final int port;

    public ServerConfiguration(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}
