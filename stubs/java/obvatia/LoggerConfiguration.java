// ABSSolute client library stand-in.
package obvatia;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

public class LoggerConfiguration
{
    private LoggerConfiguration()
    {
    }

    public static LoggerContext initLoggerForWeb(String webAppPath)
    {
        File file = new File(webAppPath, "WEB-INF" + File.separator + "log4j2.xml");
        if (!file.isFile())
        {
            return null;
        }
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        loggerContext.setConfigLocation(file.toURI());
        return loggerContext;
    }
}
