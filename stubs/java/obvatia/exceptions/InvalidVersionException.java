// ABSSolute client library stand-in.
package obvatia.exceptions;

public class InvalidVersionException extends Exception
{
    public InvalidVersionException(String message)
    {
        super(message);
    }

    public String getOriginalMessage()
    {
        return getMessage();
    }
}
