/*
 * Holds the servlet's init parameters in one shared, mutable instance that getInstance returns for
 * the whole JVM. Startup code fills it through the setters, and other code reads it through the
 * getters. Nothing here checks or converts values, so the port and run interval stay text, and
 * every field is null until something sets it.
 */
package obvatia.mobile.firebase.model;

public class ServletInitParams
{
    private String initialContextFactory;
    private String nsServer;
    private String nsPort;
    private String stationNumber;
    /**
     * This is a boxed Boolean, so it reads as null rather than false until setDbLogging is called.
     */
    private Boolean dbLogging;
    private String noRevision;
    private String debugMode;
    private String userName;
    private String password;
    /**
     * This is kept as text. MainServletTest sets it to "x" and expects
     * MainServlet.getRefreshInterval to fall back to 1 for it.
     */
    private String runInterval;
    private String firebaseURL;
    /**
     * MainServletTest expects this to hold the plain key after startup, even when web.xml keeps
     * the value as ENC(...).
     */
    private String pdaKey;

    /**
     * The nested holder is initialised on the first getInstance call, and JVM class initialisation
     * then builds exactly one INSTANCE, even with concurrent first callers.
     */
    private static class InstanceHolder
    {
        private static final ServletInitParams INSTANCE = new ServletInitParams();
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain the object. Values set
     * by one servlet start stay visible to later code in the same JVM until they are overwritten.
     */
    private ServletInitParams()
    {
    }

    public static ServletInitParams getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public String getInitialContextFactory()
    {
        return initialContextFactory;
    }

    public String getNsServer()
    {
        return nsServer;
    }

    public void setNsServer(String nsServer)
    {
        this.nsServer = nsServer;
    }

    public String getNsPort()
    {
        return nsPort;
    }

    public void setNsPort(String nsPort)
    {
        this.nsPort = nsPort;
    }

    public String getStationNumber()
    {
        return stationNumber;
    }

    public void setStationNumber(String stationNumber)
    {
        this.stationNumber = stationNumber;
    }

    public void setDbLogging(Boolean dbLogging)
    {
        this.dbLogging = dbLogging;
    }

    public void setNoRevision(String noRevision)
    {
        this.noRevision = noRevision;
    }

    public String getDebugMode()
    {
        return debugMode;
    }

    public void setDebugMode(String debugMode)
    {
        this.debugMode = debugMode;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getRunInterval()
    {
        return runInterval;
    }

    public void setRunInterval(String runInterval)
    {
        this.runInterval = runInterval;
    }

    public String getFirebaseURL()
    {
        return firebaseURL;
    }

    public void setFirebaseURL(String firebaseURL)
    {
        this.firebaseURL = firebaseURL;
    }

    public String getPdaKey()
    {
        return pdaKey;
    }

    public void setPdaKey(String pdaKey)
    {
        this.pdaKey = pdaKey;
    }
}
