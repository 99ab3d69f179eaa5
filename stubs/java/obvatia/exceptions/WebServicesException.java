// ABSSolute client library stand-in.
package obvatia.exceptions;

public class WebServicesException extends Exception
{
    public WebServicesException(String message)
    {
        super(message);
    }
}
