/*
 * Checks the provider-side access log lines written for DemoService and EchoService. A handler on
 * each service's access logger collects the lines. Exports share one port and are made once; each
 * test then sets Config.APP_CONFIG, and dropConfig resets it to null after the test. Assertions
 * read the newest collected line. They check its status, its retCode and retMsg fields, and its
 * extra data.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.talrinor.dubbo.example.DemoApplication;
import com.talrinor.dubbo.example.DemoResult;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import com.talrinor.sgm.agent.Config;
import com.talrinor.sgm.agent.ProxyHandler;
import com.talrinor.sgm.agent.config.AppConfig;
import com.talrinor.sgm.agent.config.MethodConfig;
import com.talrinor.sgm.agent.config.ServiceConfig;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AccessLogFilterTest {

    /**
     * A service whose answer and arguments the test chooses.
     */
    public interface EchoService {
        /**
         * The provider returns second, so a test chooses the result; first is there for the
         * extra-data paths.
         */
        DemoResult echo(DemoResult first, DemoResult second);
    }

    /**
     * Created at class load, so its handler is attached before any call is logged.
     */
    private static final LogLines DEMO_LOG = new LogLines("ACCESS.dubbo." + DemoService.class.getName());

    private static final LogLines ECHO_LOG = new LogLines("ACCESS.dubbo." + EchoService.class.getName());

    private static DemoService demoService;

    private static EchoService echoService;

    @BeforeClass
    public static void export() {
        int port = NetUtils.getAvailablePort();
        DemoApplication.service(DemoService.class, new DemoServiceImpl(), port).export();
        // Exported on the same port as DemoService, sharing one server.
        DemoApplication.service(EchoService.class, (first, second) -> second, port).export();
        demoService = DemoApplication.reference(DemoService.class, port).get();
        echoService = DemoApplication.reference(EchoService.class, port).get();
    }

    @After
    public void dropConfig() {
        // Tests that set no config run with null, so none may leak into the next test.
        Config.APP_CONFIG = null;
    }

    @Test
    public void logsOneLinePerProviderCall() {
        // Cleared because the collector is static and other tests also add to it.
        DEMO_LOG.messages.clear();
        long[] trace = ProxyHandler.before();
        try {
            demoService.sayHello("Alice");
        } finally {
            ProxyHandler.after(trace);
        }
        // Exactly one line, the provider's, for one call.
        assertEquals(1, DEMO_LOG.messages.size());
        String line = DEMO_LOG.messages.get(0);
        assertTrue(line, line.startsWith("#@begin==SUCCESS;demo-app;" + DemoService.class.getName() + ";sayHello(String);"));
        // The consumer's trace id appears in the provider's line next to Server.
        assertTrue(line, line.contains(";" + trace[0] + ";Server;"));

        try {
            demoService.sayHello("");
            fail();
        } catch (IllegalArgumentException expected) {
            // Index 1 relies on the clear above and one line per call.
            line = DEMO_LOG.messages.get(1);
            assertTrue(line, line.startsWith("#@begin==FAIL;"));
            assertTrue(line, line.contains(";retCode:IllegalArgumentException;retMsg:name is empty;"));
        }
    }

    @Test
    public void judgesTheCodeByTheMethodConfig() {
        // With no config, 00000 is judged success and E01 failure.
        assertLogged("SUCCESS", "00000");
        assertLogged("FAIL", "E01");

        // A success pattern alone makes S1 succeed and 00000 fail.
        configure(new MethodConfig().setSuccCode("S.*"));
        assertLogged("SUCCESS", "S1");
        assertLogged("FAIL", "00000");

        // A failure pattern alone makes E01 fail and W02 succeed.
        configure(new MethodConfig().setFailCode("E.*"));
        assertLogged("FAIL", "E01");
        assertLogged("SUCCESS", "W02");
    }

    @Test
    public void readsThePathsOfTheMethodConfig() {
        // code and message paths swapped, so that the line shows both were read from the result
        configure(new MethodConfig().setCodePath("message").setMsgPath("code").setExDataPath("@/message,1/code,message"));
        // The assertions expect @/message to read E09 from the result, 1/code to read B2, and
        // message to read "first", the first argument's message.
        echoService.echo(new DemoResult("A1", "first"), new DemoResult("B2", "E09"));
        String line = ECHO_LOG.messages.get(ECHO_LOG.messages.size() - 1);
        assertTrue(line, line.startsWith("#@begin==FAIL;"));
        assertTrue(line, line.contains(";retCode:E09;retMsg:B2;"));
        assertTrue(line, line.contains(";E09;B2;first;"));
    }

    private static void configure(MethodConfig method) {
        // Replaces the whole config with one entry, keyed by the bare method name echo.
        Config.APP_CONFIG = new AppConfig().putService(EchoService.class.getName(), new ServiceConfig().putMethod("echo", method));
    }

    private static void assertLogged(String status, String code) {
        echoService.echo(new DemoResult("A1", "first"), new DemoResult(code, "second"));
        // The newest line, since this log is never cleared.
        String line = ECHO_LOG.messages.get(ECHO_LOG.messages.size() - 1);
        assertTrue(code + ": " + line, line.startsWith("#@begin==" + status + ";") && line.contains(";retCode:" + code + ";"));
    }
}
