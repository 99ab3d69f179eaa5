// ABSSolute client library stand-in.
package obvatia.bl;

import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.WebClientProxyAppServer;

import java.util.jar.Manifest;

public class Version
{
    private VersionEnum module;
    private String absWebVersionFull;
    private String serverVersion;

    private static class InstanceHolder
    {
        private static final Version INSTANCE = new Version();
    }

    private Version()
    {
    }

    public static Version getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public void fillVersionForWebModule(WebClientProxyAppServer serverVersionCheckMgr, String errorLog,
            String webAppPath, VersionEnum module, Manifest manifest) throws WebServicesException
    {
        this.module = module;
        absWebVersionFull = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
        serverVersion = serverVersionCheckMgr.getServerVersion();
    }

    public String getAbsWebVersion()
    {
        return withoutRevision(absWebVersionFull);
    }

    public String getAbsWebVersionFull()
    {
        return absWebVersionFull;
    }

    /** The last part of a version is its revision. */
    public void checkVersion(int applicationCode, boolean noRevision) throws InvalidVersionException
    {
        String web = noRevision ? getAbsWebVersion() : absWebVersionFull;
        String server = noRevision ? withoutRevision(serverVersion) : serverVersion;
        if (web == null || !web.equals(server))
        {
            throw new InvalidVersionException(module + " " + absWebVersionFull + " does not match\nthe ABSSolute server " + serverVersion);
        }
    }

    private static String withoutRevision(String version)
    {
        return version == null || version.lastIndexOf('.') < 0 ? version : version.substring(0, version.lastIndexOf('.'));
    }
}
