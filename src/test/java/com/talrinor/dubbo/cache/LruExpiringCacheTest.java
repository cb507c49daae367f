/*
 * Tests the "lruexpiring" result cache on a consumer proxy: one provider is exported for the whole
 * class and counts the names that actually reach it. Each test builds its own cached reference
 * with a chosen size and timeout, then compares the calls made with the calls received.
 */
package com.talrinor.dubbo.cache;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.talrinor.dubbo.example.DemoApplication;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

public class LruExpiringCacheTest {

    /**
     * Static because the provider is exported once in the class setup; copy-on-write because
     * provider threads add to it while the test thread reads it.
     */
    private static final List<String> RECEIVED = new CopyOnWriteArrayList<String>();

    private static int port;

    @BeforeClass
    public static void export() {
        port = NetUtils.getAvailablePort();
        DemoApplication.service(DemoService.class, new DemoServiceImpl() {
            @Override
            public String sayHello(String name) {
                RECEIVED.add(name);
                return super.sayHello(name);
            }
        }, port).export();
    }

    /**
     * Cleared before each test, since the single provider keeps recording across tests.
     */
    @Before
    public void forget() {
        RECEIVED.clear();
    }

    @Test
    public void answersRepeatedCallsUntilTheTimeout() throws InterruptedException {
        // Size 10, timeout 300 ms: the second "a" is served from the cache, so only one "a"
        // reaches the provider; after sleeping 400 ms the entry has expired and "a" is fetched
        // again.
        DemoService demoService = DemoApplication.cached(DemoApplication.reference(DemoService.class, port), 10, 300);
        assertEquals("Hello, a", demoService.sayHello("a"));
        assertEquals("Hello, a", demoService.sayHello("a"));
        assertEquals(Arrays.asList("a"), RECEIVED);
        Thread.sleep(400);
        demoService.sayHello("a");
        assertEquals(Arrays.asList("a", "a"), RECEIVED);
    }

    @Test
    public void dropsTheLeastRecentlyUsedEntry() {
        DemoService demoService = DemoApplication.cached(DemoApplication.reference(DemoService.class, port), 2, 60000);
        // Size 2: a (miss), b (miss), a (hit, now most recent), c (miss, evicts b), a (hit), b
        // (miss), so the provider sees a, b, c, b.
        for (String name : new String[]{"a", "b", "a", "c", "a", "b"}) {
            demoService.sayHello(name);
        }
        assertEquals(Arrays.asList("a", "b", "c", "b"), RECEIVED);
    }
}
