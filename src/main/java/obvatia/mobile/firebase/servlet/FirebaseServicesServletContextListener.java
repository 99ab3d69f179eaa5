/*
 * Configures log4j for the web application from its real path when the context starts, which
 * happens before any servlet is initialized; if no logger context results, it throws
 * LoggerNotFoundException out of the container callback.
 */
package obvatia.mobile.firebase.servlet;

import obvatia.LoggerConfiguration;
import obvatia.bl.applicationaccess.log4j2.LoggerNotFoundException;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import org.apache.logging.log4j.core.LoggerContext;

@WebListener
public class FirebaseServicesServletContextListener implements ServletContextListener
{
    @Override
    public void contextInitialized(ServletContextEvent sce)
    {
        String path = sce.getServletContext().getRealPath("");
        LoggerContext loggerContext = LoggerConfiguration.initLoggerForWeb(path);
        if (loggerContext == null)
        {
            throw new LoggerNotFoundException();
        }
    }
}
