package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.talrinor.dubbo.example.DemoApplication;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import com.talrinor.sgm.agent.ProxyHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AccessLogFilterTest {

    private static final LogLines DEMO_LOG = new LogLines("ACCESS.dubbo." + DemoService.class.getName());

    private static DemoService demoService;

    @BeforeClass
    public static void export() {
        int port = NetUtils.getAvailablePort();
        DemoApplication.service(DemoService.class, new DemoServiceImpl(), port).export();
        demoService = DemoApplication.reference(DemoService.class, port).get();
    }

    @Test
    public void logsOneLinePerProviderCall() {
        DEMO_LOG.messages.clear();
        long[] trace = ProxyHandler.before();
        try {
            demoService.sayHello("Alice");
        } finally {
            ProxyHandler.after(trace);
        }
        assertEquals(1, DEMO_LOG.messages.size());
        String line = DEMO_LOG.messages.get(0);
        assertTrue(line, line.startsWith("#@begin==SUCCESS;demo-app;" + DemoService.class.getName() + ";sayHello(String);"));
        assertTrue(line, line.contains(";" + trace[0] + ";Server;"));

        try {
            demoService.sayHello("");
            fail();
        } catch (IllegalArgumentException expected) {
            line = DEMO_LOG.messages.get(1);
            assertTrue(line, line.startsWith("#@begin==FAIL;"));
            assertTrue(line, line.contains(";retCode:IllegalArgumentException;retMsg:name is empty;"));
        }
    }
}
