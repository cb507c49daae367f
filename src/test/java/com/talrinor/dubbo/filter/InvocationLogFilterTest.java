/*
 * Checks the invocation log lines for one DemoService call, on both the provider and the consumer
 * side. At the default level the arguments are masked as ***. At FINE the arguments and result
 * appear as JSON text.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.talrinor.dubbo.example.DemoApplication;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import org.junit.Test;

import java.util.logging.Level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InvocationLogFilterTest {

    @Test
    public void logsTheCallOnBothSides() {
        int port = NetUtils.getAvailablePort();
        DemoApplication.service(DemoService.class, new DemoServiceImpl(), port).export();
        DemoService demoService = DemoApplication.reference(DemoService.class, port).get();
        LogLines log = new LogLines("INVOCATION.dubbo." + DemoService.class.getName());

        demoService.sayHello("Alice");
        // The provider's line [INVOCATION_LOG_S] comes before the consumer's [INVOCATION_LOG_C].
        assertEquals(2, log.messages.size());
        assertTrue(log.messages.get(0), log.messages.get(0).startsWith("[INVOCATION_LOG_S] "));
        assertTrue(log.messages.get(1), log.messages.get(1).startsWith("[INVOCATION_LOG_C] "));
        for (String line : log.messages) {
            assertTrue(line, line.contains(DemoService.class.getName() + ".sayHello(java.lang.String);***;"));
        }

        log.messages.clear();
        // FINE changes the line from *** to ["Bob"] and adds the result "Hello, Bob".
        log.logger.setLevel(Level.FINE);
        demoService.sayHello("Bob");
        assertEquals(2, log.messages.size());
        for (String line : log.messages) {
            assertTrue(line, line.contains(".sayHello(java.lang.String);[\"Bob\"];") && line.contains(";RESULT:\"Hello, Bob\";"));
        }
    }
}
