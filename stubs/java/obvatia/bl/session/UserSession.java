// ABSSolute client library stand-in.
package obvatia.bl.session;

public class UserSession
{
    private final String sessionUUID;

    public UserSession(String sessionUUID)
    {
        this.sessionUUID = sessionUUID;
    }

    public String getSessionUUID()
    {
        return sessionUUID;
    }
}
