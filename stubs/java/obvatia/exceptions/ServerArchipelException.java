// ABSSolute client library stand-in.
package obvatia.exceptions;

public class ServerArchipelException extends Exception
{
    public ServerArchipelException(String message)
    {
        super(message);
    }
}
