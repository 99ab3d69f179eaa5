// ABSSolute client library stand-in.
package obvatia.exceptions;

public class InvalidWorkstationException extends Exception
{
}
