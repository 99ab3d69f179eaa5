// ABSSolute client library stand-in.
package obvatia.util;

public interface IAbsSnmpEnabledServlet
{
    void logOutFromAppServer();

    void logInToAppServer() throws Exception;

    int getState();

    String getWebServerName();

    int getSelfTestStatus();

    AbsSnmpAgentType getType();
}
