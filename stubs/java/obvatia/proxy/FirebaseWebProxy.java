// ABSSolute client library stand-in.
package obvatia.proxy;

import obvatia.bl.session.UserSession;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ServerConfiguration;

import java.util.ArrayList;
import java.util.List;

public class FirebaseWebProxy
{
    private ServerConfiguration server;

    private static class InstanceHolder
    {
        private static final FirebaseWebProxy INSTANCE = new FirebaseWebProxy();
    }

    private FirebaseWebProxy()
    {
    }

    public static FirebaseWebProxy getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public void connectToAppServer(String nsServer, String nsPort) throws WebServicesException
    {
        server = WebClientProxyAppServer.findServer(ABSSystemUtils.parseAvailableServers(nsServer, nsPort));
    }

    /** The session, or null when the server refuses the user. */
    public UserSession loginFirebaseUser(FirebaseInfoDTO firebaseInfoDTO) throws WebServicesException
    {
        String sessionUUID = WebClientProxyAppServer.call(server, "login", "user", firebaseInfoDTO.getUsername(),
                "password", firebaseInfoDTO.getPassword(), "session", firebaseInfoDTO.getSessionUUID());
        return sessionUUID == null ? null : new UserSession(sessionUUID);
    }

    public void logoutFirebaseUser(String sessionUUID) throws WebServicesException
    {
        WebClientProxyAppServer.call(server, "logout", "session", sessionUUID);
    }

    public WebservicesMgrForMobileServices getWebservicesMgrForMobileServices(UserSession session)
    {
        return new WebservicesMgrForMobileServices(server, session.getSessionUUID());
    }

    public record WebservicesMgrForMobileServices(ServerConfiguration server, String sessionUUID)
    {
        public List<DTOFirebaseToken> getTokensFromRouteControls() throws WebServicesException
        {
            List<DTOFirebaseToken> tokens = new ArrayList<>();
            for (String line : callInSession("tokens", "").lines().toList())
            {
                String[] idAndToken = line.split(" ", 2);
                tokens.add(new DTOFirebaseToken(Long.parseLong(idAndToken[0]), idAndToken[1]));
            }
            return tokens;
        }

        public void updateSentTimeStamp(long id) throws WebServicesException
        {
            callInSession("sent", String.valueOf(id));
        }

        private String callInSession(String path, String id) throws WebServicesException
        {
            String answer = WebClientProxyAppServer.call(server, path, "session", sessionUUID, "id", id);
            if (answer == null)
            {
                throw new WebServicesException("The ABSSolute server refuses " + path + " " + id + " in session " + sessionUUID);
            }
            return answer;
        }
    }
}
