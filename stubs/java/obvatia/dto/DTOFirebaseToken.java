// ABSSolute client library stand-in.
package obvatia.dto;

public class DTOFirebaseToken
{
    private final long id;
    private final String token;

    public DTOFirebaseToken(long id, String token)
    {
        this.id = id;
        this.token = token;
    }

    public long getId()
    {
        return id;
    }

    public String getToken()
    {
        return token;
    }
}
