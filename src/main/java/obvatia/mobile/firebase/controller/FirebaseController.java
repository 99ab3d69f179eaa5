/*
 * Runnable that MainServlet's scheduler runs repeatedly. Each run attaches the shared user session
 * and asks the mobile web services for pending notification tokens. It then posts one
 * high-priority JSON message per token to the configured Firebase URL, and records the sent time
 * for each token whose reply is HTTP 200. The finally block hands the session to
 * HelperService.cleanUpSession after every run, so the next run logs in again.
 */
package obvatia.mobile.firebase.controller;

import obvatia.bl.session.UserSession;
import obvatia.dto.DTOFirebaseToken;
import obvatia.proxy.FirebaseWebProxy;
import obvatia.util.ExceptionHandler;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class FirebaseController implements Runnable
{
    private static final Logger logger = LogManager.getLogger();
    /**
     * UUID used when the session is looked up or re-created; it is fixed for the controller's
     * lifetime.
     */
    private String sessionUUID;

    public FirebaseController(String sessionUUID)
    {
        this.sessionUUID = sessionUUID;
    }

    private void sendUpdateNotification() throws IOException
    {
        // Declared outside the try so the finally block can reach it. It stays null if retrieval
        // throws, and cleanUpSession then does nothing.
        UserSession session = null;
        try
        {
            // The previous run's cleanup cleared the static session, so getUserSession logs in
            // again here with the same UUID.
            session = HelperService.retrieveAndSetSession(sessionUUID);

            // An empty list ends the run with no HTTP traffic.
            List<DTOFirebaseToken> dtoFirebaseTokenList = FirebaseWebProxy.getInstance()
                    .getWebservicesMgrForMobileServices(session).getTokensFromRouteControls();
            // check if something to sync
            if (!dtoFirebaseTokenList.isEmpty())
            {
                // The request and its headers are built once and reused for every token; only the
                // body entity is replaced on each iteration.
                HttpPost httpPost = new HttpPost(HelperService.getFirebaseURL());
                logger.warn("Firebase Web Service Synchronization: There are contacts messages waiting to be synchronized. Start sending notifications for synchronization!");
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setHeader("Authorization", HelperService.getPdaKey());
                for (DTOFirebaseToken dtoFirebaseToken : dtoFirebaseTokenList)
                {
                    // A new default client is used per token and closed after each send. An
                    // exception inside this loop escapes to the outer catch, so the remaining
                    // tokens wait for a later run.
                    try (CloseableHttpClient client = HttpClients.createDefault())
                    {
                        logger.warn("Firebase Web Service Synchronization: Sending notification for sync id: {} and token: {}!", dtoFirebaseToken.getId(), dtoFirebaseToken.getToken());
                        // For a DTO with id 42 the body becomes
                        // {"to":"<token>","priority":"high","data":{"id":42}}.
                        JSONObject data = new JSONObject();
                        data.put("id", dtoFirebaseToken.getId());

                        JSONObject message = new JSONObject();
                        message.put("to", dtoFirebaseToken.getToken());
                        message.put("priority", "high");
                        message.put("data", data);

                        httpPost.setEntity(new StringEntity(message.toString(), "UTF-8"));

                        CloseableHttpResponse response = client.execute(httpPost);

                        int status = response.getStatusLine().getStatusCode();
                        // Only 200 counts as success. Any other code, such as 401 or 500, is
                        // logged and updateSentTimeStamp is not called for that id.
                        if (status == 200)
                        {
                            logger.warn("Firebase Web Service Synchronization: Notification succesfully sent for sync id: {} and token: {}!", dtoFirebaseToken.getId(), dtoFirebaseToken.getToken());
                            FirebaseWebProxy.getInstance().getWebservicesMgrForMobileServices(session).updateSentTimeStamp(dtoFirebaseToken.getId());
                        }
                        else
                        {
                            logger.warn("Firebase Web Service Synchronization: Error status code while sending notification for sync id: {} and token: {}!", dtoFirebaseToken.getId(), dtoFirebaseToken.getToken());
                            logger.warn("Firebase Web Service Synchronization: Status code: {}", status);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every exception is logged and swallowed here. This matters because a task passed to
            // scheduleWithFixedDelay that throws is never run again.
            logger.error("Firebase Web Service Synchronization: Error while sending notification to Firebase!");
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        finally
        {
            HelperService.cleanUpSession(session);
        }
    }

    /**
     * Scheduler entry point; it delegates to sendUpdateNotification and logs any IOException.
     */
    @Override
    public void run()
    {
        try
        {
            sendUpdateNotification();
        }
        catch (IOException e)
        {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
    }
}
