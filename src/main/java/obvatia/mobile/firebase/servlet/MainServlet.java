/*
 * Startup servlet for the Firebase notification service. At load it reads and decrypts its init
 * parameters into ServletInitParams, hands the server list to AppClient, sets up the log folder
 * and the SNMP agent timer, then connects to and version-checks the application server. It then
 * logs in a shared session and schedules FirebaseController at a fixed delay. The session and its
 * UUID are static and shared with HelperService and the controller. destroy stops the timer, the
 * socket logger and the scheduler, and logs the session out; the SNMP interface methods report
 * state and self-test status.
 */
package obvatia.mobile.firebase.servlet;

import obvatia.api.ManifestApiDummy;
import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.mobile.firebase.AppClient;
import obvatia.mobile.firebase.controller.FirebaseController;
import obvatia.mobile.firebase.controller.HelperService;
import obvatia.mobile.firebase.model.ServletInitParams;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.rmi.log.ClientSocketLogger;
import obvatia.util.ABSSnmpUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.AbsSnmpAgentType;
import obvatia.util.EncryptionUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.IAbsSnmpEnabledServlet;
import obvatia.util.ServerConfiguration;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.UnavailableException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebServlet(name="MainServlet", loadOnStartup=1, urlPatterns={"/absmobile-firebase"})
public class MainServlet extends HttpServlet implements IAbsSnmpEnabledServlet
{
    private static final Logger logger = LogManager.getLogger();
    // Set by startTimers; stopTimers cancels it and sets it to null, so a second stop does
    // nothing.
    private transient Timer snmpAgentTimer;
    // Value returned by getState: 3 while init runs, 0 once the server connection succeeds, 2
    // after a failed connection.
    private int state;
    // Static login session shared with HelperService and FirebaseController; null means not logged
    // in, and getUserSession then logs in.
    private static UserSession userSession = null;

    private ScheduledExecutorService executor;

    // Generated once per class load and used for every login and for the scheduled controller, so
    // all logins share one UUID.
    private static String sessionUUID = UUID.randomUUID().toString();

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        state = 3;
        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        // Must run before anything below reads ServletInitParams. It throws UnavailableException
        // if password or pdaKey cannot be decrypted.
        readParams();

        ArrayList<ServerConfiguration> serverConfigurations = ABSSystemUtils.parseAvailableServers(servletInitParams.getNsServer(), servletInitParams.getNsPort());

        logger.warn("Web Server Container: {}", getServletContext().getServerInfo());

        // A null or empty list is only logged; it is still stored in AppClient and init continues.
        if (serverConfigurations == null || serverConfigurations.isEmpty())
        {
            logger.warn("Invalid server configurations found!");
            logger.warn("\tnsServer : {}", servletInitParams.getNsServer());
            logger.warn("\tnsPort   : {}", servletInitParams.getNsPort());
            logger.warn("\tstationNumber   : {}", servletInitParams.getStationNumber());
        }

        AppClient.getInstance().setAvailableServerConfigurations(serverConfigurations);

        String path = getServletContext().getRealPath("");
        File logFolder = new File(path + File.separator + "logs");
        // Tries to create a logs subfolder under the web app root. If mkdir fails, for example
        // because a file of that name exists, logs go to the root itself.
        if (!logFolder.exists() || !logFolder.isDirectory())
        {
            if (!logFolder.mkdir())
            {
                logFolder = new File(path);
            }
        }
        ExceptionHandler.setLogFileName(logFolder.getPath() + File.separator, "ABSSoluteMobileFirebaseServices", false);
        ExceptionHandler.setWorkingMode(1);

        // Started before connecting, because connectToAppServer stops this timer when the proxy
        // cannot be created.
        startTimers(path);

        String fileName = logFolder.getPath() + File.separator + "ABSHealthCheckMobileFirebaseServices.log";
        log("HealtchCheck log file: " + fileName);
        try
        {
            connectToAppServer();
            getServletContext().setAttribute("communication_with_ABS_server_is_ok", true);
            state = 0;
            long interval = getRefreshInterval(servletInitParams);
            // Logs in the shared session. Only a WebServicesException is absorbed into a null
            // session; any other login error reaches the generic catch and fails deployment.
            getUserSession(sessionUUID);
            // Without a session no task is scheduled, yet deployment is still logged as
            // successful.
            if (userSession != null)
            {
                // A single thread means runs never overlap. With runInterval 5, the first run
                // starts 5 minutes after init, and each later run starts 5 minutes after the
                // previous one ends.
                executor = Executors.newSingleThreadScheduledExecutor();
                FirebaseController firebaseController = new FirebaseController(sessionUUID);
                executor.scheduleWithFixedDelay(firebaseController, interval, interval, TimeUnit.MINUTES);
            }
            log("==========>>>>>>>>>> SUCCESSFULLY DEPLOYED WEB APPLICATION ABSMobileFirebaseServices! <<<<<<<<<<==========");
            // Runs after the task is scheduled. If it throws, the generic catch calls destroy,
            // which shuts the executor down again.
            EncryptionUtils.encryptPropertiesInXMLFile(getServletContext().getRealPath(""), getMapOfPropertiesToBeEncrypted());

        }
        catch (InvalidWorkstationException iwe)
        {
            // Thrown by connectToAppServer before state is set to 0, so state stays 3, and destroy
            // is not called on this path.
            UnavailableException ue = new UnavailableException("Invalid workstation code found!");
            ue.addSuppressed(iwe);
            throw ue;
        }
        catch (Exception e)
        {
            state = 2;
            log("Cannot connect to ABSSolute Server", e);
            getServletContext().setAttribute("communication_with_ABS_server_is_ok", false);
            // Releases the timer, socket logger, executor and any session before
            // UnavailableException tells the container the servlet is not available.
            destroy();
            UnavailableException ue = new UnavailableException("Cannot connect to ABSSolute Server");
            ue.addSuppressed(e);
            throw ue;
        }
        finally
        {
            // Runs on success and on both failure paths, writing the server list to the
            // health-check file. getWorkstation returns null instead of throwing, so this step
            // adds no new exception.
            WebClientProxyAppServer.logApplicationServers(fileName, serverConfigurations,
                    servletInitParams.getInitialContextFactory() == null, null, false, getWorkstation());
        }
    }

    // Lazy login: returns the held session, or logs in with the given UUID when none is held. Any
    // exception other than WebServicesException propagates to the caller.
    public static UserSession getUserSession(String sessionUUID) throws Exception
    {
        if (userSession == null)
        {
            try
            {
                userSession = HelperService.loginAndGetSession(sessionUUID);
            }
            catch (WebServicesException e)
            {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
                userSession = null;
            }
        }

        return userSession;
    }

    // Ignores null and the session already held, so it can replace the session but never clear it;
    // destroyUserSession clears it.
    public static void setUserSession(UserSession session)
    {
        if (session != null && session != userSession)
        {
            userSession = session;
        }
    }

    public static void destroyUserSession()
    {
        userSession = null;
    }

    // Parses runInterval as minutes. A missing or non-numeric value falls back to 1 (parseLong
    // also throws NumberFormatException on null), so "abc" gives 1 and "10" gives 10. A parsed 0
    // or negative value is returned unchanged, and scheduleWithFixedDelay then throws
    // IllegalArgumentException, which fails init.
    public static long getRefreshInterval(ServletInitParams servletInitParams)
    {
        long refreshInterval = 0;
        try
        {
            refreshInterval = Long.parseLong(servletInitParams.getRunInterval());
        }
        catch (NumberFormatException ne)
        {
            refreshInterval = 1;
        }
        return refreshInterval;
    }

    // Creates a fresh proxy just for this lookup. Any error is logged and yields null, so the
    // health-check logging in init's finally block still runs.
    private Workstation getWorkstation()
    {
        try
        {
            ServletInitParams servletInitParams = ServletInitParams.getInstance();
            WebClientProxyAppServer webClientProxyAppServer = new WebClientProxyAppServer(AppClient.getInstance(), true);
            return webClientProxyAppServer.getAuthenticationMgr().getWorkstationByNumber(servletInitParams.getStationNumber());

        }
        catch (Exception e)
        {
            logger.error("Firebase Web Service Synchronization: Workstation cannot be retrieved", e);
            return null;
        }
    }

    // Three stages, each of which can fail init. Creating the proxy stops the SNMP timer on
    // failure. The version check is skipped when DEBUGMODE is true. A failed workstation lookup
    // becomes InvalidWorkstationException.
    private void connectToAppServer() throws Exception
    {
        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        log("Finding available ABSSolute Server");
        log("\tnsServer: " + servletInitParams.getNsServer());
        log("\tnsPort  : " + servletInitParams.getNsPort());
        WebClientProxyAppServer proxy;
        try
        {
            proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
        }
        catch (Exception e)
        {
            stopTimers();
            throw e;
        }
        try
        {
            new ManifestApiDummy();
            // parseBoolean gives false for null or anything other than a case-insensitive "true",
            // so the version check runs unless DEBUGMODE is explicitly true.
            boolean debugMode = Boolean.parseBoolean(servletInitParams.getDebugMode());
            if (!debugMode)
            {
                Version.getInstance().fillVersionForWebModule(proxy.getServerVersionCheckMgr(), ExceptionHandler.getErrorLog(), getServletContext().getRealPath(""), VersionEnum.MOBILEFIREBASESERVICES, getWarManifest());
                getServletContext().setAttribute("version", Version.getInstance().getAbsWebVersion());
                getServletContext().setAttribute("versionFull", Version.getInstance().getAbsWebVersionFull());
                boolean noRevision = Boolean.parseBoolean(getServletContext().getInitParameter("NOREVISION"));
                Version.getInstance().checkVersion(15, noRevision);
            }
        }
        catch (InvalidVersionException ex)
        {
            log(ex.getOriginalMessage(), ex);
            // Newlines become <br/> before the message is stored in the servlet context for HTML
            // display.
            String invVersionMsg = ex.getOriginalMessage().replace("\n", "<br/>");
            getServletContext().setAttribute("invalidVersionFound", invVersionMsg);
            throw ex;
        }
        log("ABSSolute Proxy Server Connection Successful established");
        try
        {
            proxy.getAuthenticationMgr().getWorkstationByNumber(servletInitParams.getStationNumber());
        }
        catch (Exception e)
        {
            log("Invalid workstation code " + servletInitParams.getStationNumber(), e);
            // The cause is logged here but not attached; init turns this exception into its own
            // UnavailableException.
            throw new InvalidWorkstationException();
        }
    }

    // Copies raw init parameters into the ServletInitParams singleton. password and pdaKey are
    // decrypted first, and a decryption failure aborts init.
    private void readParams() throws UnavailableException
    {
        String nsServer = getInitParameter("nsServer");
        String nsPort = getInitParameter("nsPort");
        String stationNumber = getInitParameter("stationNumber");
        String dbLogging = getInitParameter("dbLogging");
        String password = getDecryptedPropertyValue("password");
        String pdaKey = getDecryptedPropertyValue("pdaKey");

        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        servletInitParams.setNsServer(nsServer);
        servletInitParams.setNsPort(nsPort);
        servletInitParams.setStationNumber(stationNumber);
        // Boolean.valueOf yields false for a missing value or any value other than a
        // case-insensitive "true".
        servletInitParams.setDbLogging(Boolean.valueOf(dbLogging));
        servletInitParams.setNoRevision(getInitParameter("NOREVISION"));
        servletInitParams.setDebugMode(getInitParameter("DEBUGMODE"));
        servletInitParams.setUserName(getInitParameter("userName"));
        servletInitParams.setPassword(password);
        servletInitParams.setRunInterval(getInitParameter("runInterval"));
        servletInitParams.setFirebaseURL(getInitParameter("firebaseURL"));
        servletInitParams.setPdaKey(pdaKey);
    }

    @Override
    public void destroy()
    {
        // Also reached from init's failure path, when the executor or the session may not exist
        // yet.
        super.destroy();
        stopTimers();
        ClientSocketLogger.getInstance().stopLogging();
        ABSSystemUtils.shutdownAndAwaitTerminationExecutorService(executor, 5000);
        if (userSession != null)
        {
            HelperService.cleanUpSession(userSession);
        }
    }

    @Override
    public void logOutFromAppServer()
    {

    }

    @Override
    public void logInToAppServer() throws Exception
    {
    }

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public String getWebServerName()
    {
        return getServletName() + " at " + getServletContext().getRealPath("");
    }

    // Any failure is reported as 2: building the proxy, querying the server, or a server answer of
    // -1. Otherwise the server's own status is passed through.
    @Override
    public int getSelfTestStatus()
    {
        int status = -1;
        WebClientProxyAppServer webClientProxyAppServer = null;
        try
        {
            webClientProxyAppServer = new WebClientProxyAppServer(AppClient.getInstance(), true);
        }
        catch (Exception ex)
        {
            status = 2;
        }

        if (webClientProxyAppServer != null)
        {
            try
            {
                status = webClientProxyAppServer.getAppServerMgr().getServerSelfTestStatus();
                if (status == -1)
                {
                    status = 2;
                }
            }
            catch (Exception ex)
            {
                status = 2;
            }
        }
        return status;
    }

    @Override
    public AbsSnmpAgentType getType()
    {
        return AbsSnmpAgentType.ABSMOBILEFIREBASESERVICES;
    }

    private void startTimers(String path)
    {
        // The servlet itself and the app path are passed as initialization arguments for the SNMP
        // agent.
        Object[] initArgs = {this, path};
        snmpAgentTimer = ABSSnmpUtils.createAndScheduleSNMPTimer(AbsSnmpAgentType.ABSMOBILEFIREBASESERVICES, initArgs);
    }

    private void stopTimers()
    {
        if (snmpAgentTimer != null)
        {
            ABSSnmpUtils.stopSNMPAgent(AbsSnmpAgentType.ABSMOBILEFIREBASESERVICES);
            snmpAgentTimer.cancel();
            // Clearing the field makes later calls do nothing, for example destroy after
            // connectToAppServer has already stopped the timer.
            snmpAgentTimer = null;
        }
    }

    // Only the two secret parameters are considered, and each is included only when
    // shouldEncryptProperty accepts its value, so the map can be empty.
    private Map<String, String> getMapOfPropertiesToBeEncrypted()
    {
        List<String> propertiesToChange = List.of("password", "pdaKey");
        Map<String, String> map = new HashMap<>();
        propertiesToChange.forEach(propName ->
        {
            String propValue = getInitParameter(propName);
            if (EncryptionUtils.shouldEncryptProperty(propValue))
            {
                map.put(propName, propValue);
            }
        });
        return map;
    }

    // Turns a ServerArchipelException from decryption into UnavailableException, keeping only its
    // message, so init fails with the container's unavailable signal.
    private String getDecryptedPropertyValue(String propertyName) throws UnavailableException
    {
        String propertyValue = getInitParameter(propertyName);
        try
        {
            return EncryptionUtils.getDecryptedPropertyValue(propertyName, propertyValue);
        }
        catch (ServerArchipelException e)
        {
            throw new UnavailableException(e.getMessage());
        }
    }

    // Reads the WAR's own manifest for the version check; a missing file or a read error is logged
    // and yields null.
    public Manifest getWarManifest()
    {
        try
        {
            // try-with-resources accepts the null stream returned for an absent resource and skips
            // closing it.
            try (InputStream inputStream = getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF"))
            {
                if (inputStream != null)
                {
                    return new Manifest(inputStream);
                }
                else
                {
                    logger.error("Manifest file not found in the WAR");
                }
            }
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
        return null;
    }
}
