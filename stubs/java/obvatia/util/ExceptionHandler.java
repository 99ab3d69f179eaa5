// ABSSolute client library stand-in.
package obvatia.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExceptionHandler
{
    private static final Logger logger = LogManager.getLogger();
    private static String errorLog;

    private ExceptionHandler()
    {
    }

    public static void setLogFileName(String folder, String name, boolean dailyFile)
    {
        errorLog = folder + name + ".log";
    }

    public static void setWorkingMode(int mode)
    {
    }

    public static String getErrorLog()
    {
        return errorLog;
    }

    public static synchronized void handleWithLogOnly(Exception e, String message)
    {
        logger.error(message, e);
        try (PrintWriter writer = new PrintWriter(new FileWriter(errorLog, true)))
        {
            writer.println(LocalDateTime.now() + " " + message);
            e.printStackTrace(writer);
        }
        catch (IOException ioe)
        {
            logger.error("Cannot write to the error log {}", errorLog, ioe);
        }
    }
}
