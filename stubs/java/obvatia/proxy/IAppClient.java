// ABSSolute client library stand-in.
package obvatia.proxy;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ServerConfiguration;

import java.util.List;

public interface IAppClient
{
    void fillAndCheckVersion() throws ServerArchipelException;

    void handleException(Exception e, boolean informUserVisually, boolean exitApp);

    List<ServerConfiguration> getAvailableServerConfigurations();

    void setAvailableServerConfigurations(List<ServerConfiguration> serverConfigurations);

    String getClientVersion();

    void addToLog(String log);
}
