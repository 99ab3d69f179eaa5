/*
 * Static helpers that connect the Firebase sync task to the servlet's shared session and init
 * parameters. They log in a service user with the configured credentials, attach or re-create the
 * session held by MainServlet, log it out, and expose the configured Firebase URL and key. All
 * configuration comes from the ServletInitParams singleton, which MainServlet.readParams fills
 * before any of these are used.
 */
package obvatia.mobile.firebase.controller;

import obvatia.bl.session.UserSession;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.mobile.firebase.model.ServletInitParams;
import obvatia.mobile.firebase.servlet.MainServlet;
import obvatia.proxy.FirebaseWebProxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HelperService
{
    private static final Logger logger = LogManager.getLogger();

    private HelperService()
    {
    }

    /**
     * Connects the proxy to the configured naming server and port first, then logs in with
     * username, password and the given UUID. A null session is turned into a plain Exception, so
     * callers see a failed login as a throw.
     */
    public static UserSession loginAndGetSession(String sessionUUID) throws Exception
    {
        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        FirebaseInfoDTO firebaseInfoDTO = new FirebaseInfoDTO();
        firebaseInfoDTO.setUsername(servletInitParams.getUserName());
        firebaseInfoDTO.setPassword(servletInitParams.getPassword());
        firebaseInfoDTO.setSessionUUID(sessionUUID);

        FirebaseWebProxy.getInstance().connectToAppServer(servletInitParams.getNsServer(), servletInitParams.getNsPort());

        UserSession session = FirebaseWebProxy.getInstance().loginFirebaseUser(firebaseInfoDTO);
        if (session == null)
        {
            logger.error("Firebase Web Service Synchronization: Could not login Firebase Session!");
            throw new Exception();
        }
        return session;
    }

    /**
     * Logs out by the session's own UUID, then clears MainServlet's static session so the next
     * getUserSession call logs in again. A null session is a no-op. If logout throws, the error is
     * only logged, destroyUserSession is skipped, and the static session stays set.
     */
    public static void cleanUpSession(UserSession session)
    {
        if (session != null)
        {
            try
            {
                FirebaseWebProxy.getInstance().logoutFirebaseUser(session.getSessionUUID());
                MainServlet.destroyUserSession();
            }
            catch (Exception ex)
            {
                logger.error("Firebase Web Service Synchronization: Could not logout Firebase Session!");
            }
        }
    }

    /**
     * Gets the shared session, logging in if none is held, and sets it back. setUserSession
     * ignores null, so after a failed login absorbed by getUserSession this returns null.
     */
    public static UserSession retrieveAndSetSession(String sessionUUID) throws Exception
    {
        UserSession userSession = MainServlet.getUserSession(sessionUUID);
        MainServlet.setUserSession(userSession);

        return userSession;
    }

    public static String getFirebaseURL()
    {
        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        return servletInitParams.getFirebaseURL();
    }

    public static String getPdaKey()
    {
        ServletInitParams servletInitParams = ServletInitParams.getInstance();
        return servletInitParams.getPdaKey();
    }
}
