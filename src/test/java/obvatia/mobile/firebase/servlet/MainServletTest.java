package obvatia.mobile.firebase.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.applicationaccess.log4j2.LoggerNotFoundException;
import obvatia.mobile.firebase.controller.FirebaseController;
import obvatia.mobile.firebase.model.ServletInitParams;
import standin.AbsServerStandIn;
import standin.FirebaseStandIn;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.UnavailableException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class MainServletTest
{
    /**
     * JUnit creates a fresh folder for each test and uses it as the web app's real path, so logs/
     * and WEB-INF/ never carry over between tests.
     */
    @TempDir
    Path webApp;
    private Path webXml;
    private AbsServerStandIn absServer;
    private FirebaseStandIn firebase;
    private ServletContext context;
    private MainServlet servlet;
    /**
     * This is the Implementation-Version that the mocked MANIFEST.MF reports. At "1.0.0" the
     * versions match, and refusesToStart changes it to "1.0.1" to force a mismatch.
     */
    private String warVersion = "1.0.0";

    @BeforeEach
    void startStandIns() throws Exception
    {
        absServer = new AbsServerStandIn(0, Path.of("stubs/abs-server.properties"));
        firebase = new FirebaseStandIn(0, "key=mobile-firebase-server-key");
        webXml = Files.createDirectories(webApp.resolve("WEB-INF")).resolve("web.xml");
        // The logger setup looks for WEB-INF/log4j2.xml under the real path. refusesToStart
        // deletes this copy to provoke LoggerNotFoundException.
        Files.copy(Path.of("src/main/webapp/WEB-INF/log4j2.xml"), webXml.resolveSibling("log4j2.xml"));
        Files.writeString(webXml, Files.readString(Path.of("src/main/webapp/WEB-INF/web.xml"))
                .replace(">8081<", ">" + absServer.getPort() + "<").replace(":8082", ":" + firebase.getPort()));
    }

    @AfterEach
    void stopStandIns()
    {
        servlet.destroy();
        // The session is ended through a static MainServlet method, because it is not tied to a
        // single servlet instance.
        MainServlet.destroyUserSession();
        absServer.stop();
        firebase.stop();
    }

    /** As the container does, with web.xml's params, runInterval 5, and these names and values. */
    private MainServlet start(String... params) throws Exception
    {
        // runInterval starts at 5, and putIfAbsent below keeps it over web.xml's value. Explicit
        // params override everything, so start("pdaKey", "key=refused") changes only pdaKey.
        Map<String, String> values = new HashMap<>(Map.of("runInterval", "5"));
        // The file is read afresh on every call, so after a start has encrypted web.xml the next
        // start receives the ENC(...) values. The match is on one line only, and a name must be
        // followed directly by its value.
        Matcher matcher = Pattern.compile("<param-name>(.*?)</param-name>\\s*<param-value>(.*?)</param-value>").matcher(Files.readString(webXml));
        while (matcher.find())
        {
            values.putIfAbsent(matcher.group(1), matcher.group(2));
        }
        // params come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2)
        {
            values.put(params[i], params[i + 1]);
        }
        // A new mock is created for each start, so verify(context) checks only the latest start.
        context = mock(ServletContext.class);
        when(context.getRealPath("")).thenReturn(webApp.toString());
        // The context and the config answer from the same map, and any name not in it gives null.
        when(context.getInitParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
        // thenAnswer builds a fresh stream on each read and reads warVersion at call time, so
        // changing the field before start takes effect.
        when(context.getResourceAsStream("/META-INF/MANIFEST.MF"))
                .thenAnswer(call -> new ByteArrayInputStream(("Implementation-Version: " + warVersion + "\n").getBytes()));
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(context);
        when(config.getInitParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
        // The listener runs before init, as in a container, because it sets up logging from the
        // web app path.
        new FirebaseServicesServletContextListener().contextInitialized(new ServletContextEvent(context));
        servlet = new MainServlet();
        servlet.init(config);
        return servlet;
    }

    @Test
    void startsAgainstTheServerAndLogsTheFirebaseUserInUntilDestroyed() throws Exception
    {
        start();

        verify(context).setAttribute("communication_with_ABS_server_is_ok", true);
        verify(context).setAttribute("versionFull", "1.0.0");
        // version is the full version without its last dot-separated part: "1.0.0" becomes "1.0".
        verify(context).setAttribute("version", "1.0");
        assertEquals(1, absServer.sessions.size());
        String healthCheck = Files.readString(webApp.resolve("logs/ABSHealthCheckMobileFirebaseServices.log"));
        assertTrue(healthCheck.contains("[localhost:" + absServer.getPort() + "]") && healthCheck.contains("15 Mobile Firebase services"), healthCheck);
        // The expected self-test status is 0 while the server runs, and 2 once destroy has run and
        // the server has stopped.
        assertEquals(0, servlet.getSelfTestStatus());

        servlet.destroy();
        assertTrue(absServer.sessions.isEmpty());
        absServer.stop();
        assertEquals(2, servlet.getSelfTestStatus());
    }

    @Test
    void refusesToStart() throws Exception
    {
        UnavailableException refused = assertThrows(UnavailableException.class, () -> start("stationNumber", "99"));
        assertEquals("Invalid workstation code found!", refused.getMessage());

        // There are three ways to miss the server: a wrong password, an unreachable port 1, and a
        // blank server name, which leaves no server configured.
        for (String[] params : new String[][] {{"password", "wrong"}, {"nsPort", "1"}, {"nsServer", ""}})
        {
            refused = assertThrows(UnavailableException.class, () -> start(params), params[0]);
            assertEquals("Cannot connect to ABSSolute Server", refused.getMessage());
            verify(context).setAttribute("communication_with_ABS_server_is_ok", false);
        }
        assertTrue(Files.readString(webApp.resolve("logs/ABSHealthCheckMobileFirebaseServices.log")).contains("Workstation: none found"));

        warVersion = "1.0.1";
        assertThrows(UnavailableException.class, this::start);
        verify(context).setAttribute(eq("invalidVersionFound"), anyString());

        // An ENC(...) value that does not decrypt must stop startup before any login, so no
        // session is opened.
        refused = assertThrows(UnavailableException.class, () -> start("password", "ENC(bm90IGVuY3J5cHRlZA==)"));
        assertTrue(refused.getMessage().startsWith("Cannot decrypt the value of password"), refused.getMessage());
        assertTrue(absServer.sessions.isEmpty());

        ServletInitParams.getInstance().setRunInterval("x");
        assertEquals(1, MainServlet.getRefreshInterval(ServletInitParams.getInstance()));

        Files.delete(webXml.resolveSibling("log4j2.xml"));
        assertThrows(LoggerNotFoundException.class, () -> new FirebaseServicesServletContextListener().contextInitialized(new ServletContextEvent(context)));
    }

    @Test
    void sendsOneNotificationPerPendingTokenAndMarksIt() throws Exception
    {
        ScheduledExecutorService executor = mock(ScheduledExecutorService.class);
        // Executors returns the mock only inside this block, so the scheduled job never runs on
        // its own and the test drives one run by hand.
        try (MockedStatic<Executors> executors = mockStatic(Executors.class, CALLS_REAL_METHODS))
        {
            executors.when(Executors::newSingleThreadScheduledExecutor).thenReturn(executor);
            start();
        }
        // With runInterval 5, the job is expected with both the initial delay and the period at 5
        // minutes.
        verify(executor).scheduleWithFixedDelay(any(), eq(5L), eq(5L), eq(TimeUnit.MINUTES));
        new FirebaseController("sync").run();

        assertEquals(2, firebase.messages.size());
        // The lenient parser accepts unquoted text, and similar compares content without regard to
        // key order.
        assertTrue(new JSONObject("{to: device-token-of-route-control-1, priority: high, data: {id: 1}}").similar(new JSONObject(firebase.messages.get(0))));
        assertEquals(List.of(1L, 2L), List.copyOf(absServer.sentTimeStamps.keySet()));
        // No session may stay open on the server after a run.
        assertTrue(absServer.sessions.isEmpty());
    }

    @Test
    void marksNothingThatFirebaseRefuses() throws Exception
    {
        start("pdaKey", "key=refused");
        new FirebaseController("sync").run();

        assertTrue(firebase.messages.isEmpty());
        // Because Firebase refused every message, tokens 1 and 2 must remain pending.
        assertEquals(List.of(1L, 2L), List.copyOf(absServer.pendingTokens.keySet()));
    }

    @Test
    void keepsPasswordAndKeyEncryptedInWebXml() throws Exception
    {
        String plain = Files.readString(webXml);
        start().destroy();

        String encrypted = Files.readString(webXml);
        // After the first start, only the two plain secret values may have changed, each into
        // ENC(...). The encrypted parts are normalised because a new IV makes each encryption
        // differ.
        assertEquals(plain.replaceAll(">(firebase-secret|key=mobile-firebase-server-key)<", ">ENC<"), encrypted.replaceAll(">ENC\\(.+?\\)<", ">ENC<"));

        start();
        assertEquals(1, absServer.sessions.size());
        assertEquals("key=mobile-firebase-server-key", ServletInitParams.getInstance().getPdaKey());
        // The second start decrypts the values for use but leaves the already-encrypted file byte
        // for byte unchanged.
        assertEquals(encrypted, Files.readString(webXml));
    }
}
