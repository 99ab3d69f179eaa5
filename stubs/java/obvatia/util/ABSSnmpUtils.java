// ABSSolute client library stand-in for the SNMP agent: a timer reads the servlet as an SNMP manager
// would, at once and then every minute, and logs what it reads.
package obvatia.util;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ABSSnmpUtils
{
    private static final Logger logger = LogManager.getLogger();
    private static final long PERIOD_MILLIS = 60000;

    private ABSSnmpUtils()
    {
    }

    /** initArgs: the servlet, then its web app's path. */
    public static Timer createAndScheduleSNMPTimer(AbsSnmpAgentType type, Object[] initArgs)
    {
        IAbsSnmpEnabledServlet servlet = (IAbsSnmpEnabledServlet) initArgs[0];
        Timer timer = new Timer("SNMP agent " + type, true);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                logger.info("SNMP agent {} at {}: type {}, name {}, state {}, self-test status {}", type, initArgs[1],
                        servlet.getType(), servlet.getWebServerName(), servlet.getState(), servlet.getSelfTestStatus());
            }
        }, 0, PERIOD_MILLIS);
        return timer;
    }

    /** The caller cancels the agent's timer. */
    public static void stopSNMPAgent(AbsSnmpAgentType type)
    {
        logger.info("SNMP agent {} stopped", type);
    }
}
