// ABSSolute client library stand-in.
package obvatia.bl.applicationaccess.log4j2;

public class LoggerNotFoundException extends RuntimeException
{
}
