/*
 * Builds the Dubbo configs the tests and this demo share: a provider export with no registry, a
 * consumer reference by direct loopback URL, and a consumer proxy with the LRU expiring cache. The
 * static block runs first, when the class is first used. It sets the agent's application-name
 * property and pins Dubbo's local address to loopback. main chains the three builders and sets a
 * method config for query. It then calls the service inside one opened trace, and shuts Dubbo
 * down.
 */
package com.talrinor.dubbo.example;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.sgm.agent.Config;
import com.talrinor.sgm.agent.ProxyHandler;
import com.talrinor.sgm.agent.config.AppConfig;
import com.talrinor.sgm.agent.config.MethodConfig;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Example application: exports DemoService on this machine's loopback and calls it, so that every extension runs.
 */
public class DemoApplication {

    /**
     * Also sent as the system property sgm.app.name; the access log line in AccessLogFilterTest
     * expects this name.
     */
    public static final String APPLICATION_NAME = "demo-app";

    static {
        System.setProperty("sgm.app.name", APPLICATION_NAME);
        try {
            // Dubbo 2.6 swaps 127.0.0.1 for the first network address it finds; pinning its local address keeps calls on loopback
            Field localAddress = NetUtils.class.getDeclaredField("LOCAL_ADDRESS");
            // The field is private, so it can only be written after making it accessible.
            localAddress.setAccessible(true);
            localAddress.set(null, InetAddress.getLoopbackAddress());
        } catch (ReflectiveOperationException e) {
            // A missing or unwritable field fails class initialization, so every user of this
            // class fails at once instead of calling off loopback.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A service over the dubbo protocol on the port, with no registry; the caller exports it.
     */
    public static <T> ServiceConfig<T> service(Class<T> type, T implementation, int port) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(application());
        // With no registry, export only opens the protocol port; references therefore reach it
        // through the direct URL built in reference.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(type);
        service.setRef(implementation);
        return service;
    }

    /**
     * A reference to the service on the port of this machine, by a direct URL.
     */
    public static <T> ReferenceConfig<T> reference(Class<T> type, int port) {
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(application());
        reference.setInterface(type);
        // The direct URL goes around any registry and matches the loopback address pinned in the
        // static block.
        reference.setUrl("dubbo://127.0.0.1:" + port);
        return reference;
    }

    /**
     * The reference's proxy, with its results kept in the LRU expiring cache.
     */
    public static <T> T cached(ReferenceConfig<T> reference, int size, int timeoutMillis) {
        // "lruexpiring" is the cache extension's name; it reads cache.size and cache.timeout from
        // the parameters below as strings.
        reference.setCache("lruexpiring");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("cache.size", String.valueOf(size));
        parameters.put("cache.timeout", String.valueOf(timeoutMillis));
        reference.setParameters(parameters);
        // Creates the proxy once, so the cache settings above must be in place before this call.
        return reference.get();
    }

    private static ApplicationConfig application() {
        ApplicationConfig application = new ApplicationConfig(APPLICATION_NAME);
        // Keeps Dubbo's QoS command server from starting with each export.
        application.setQosEnable(false);
        return application;
    }

    public static void main(String[] args) {
        // The failure pattern E.* matches E404, the code DemoServiceImpl gives for non-numeric
        // order ids.
        MethodConfig query = new MethodConfig().setMsgPath("message").setFailCode("E.*").setExDataPath("@/code");
        Config.APP_CONFIG = new AppConfig().putService(DemoService.class.getName(),
                new com.talrinor.sgm.agent.config.ServiceConfig().putMethod("query(String)", query));
        int port = NetUtils.getAvailablePort();
        service(DemoService.class, new DemoServiceImpl(), port).export();
        DemoService demoService = cached(reference(DemoService.class, port), 100, 60000);

        // No context is on the main thread yet, so this opens a new trace; trace[0] is its id, and
        // the after call below closes the span.
        long[] trace = ProxyHandler.before();
        System.out.println("trace id: " + trace[0]);
        for (String name : args) {
            // Called twice so that the second answer comes from the cache.
            print("sayHello(" + name + ")", () -> demoService.sayHello(name));
            print("sayHello(" + name + ")", () -> demoService.sayHello(name));
            print("query(" + name + ")", () -> demoService.query(name));
        }
        ProxyHandler.after(trace);
        // Destroys the exported services and the references.
        DubboShutdownHook.getDubboShutdownHook().destroyAll();
    }

    /**
     * Prints a failure instead of throwing it, so that an empty name (IllegalArgumentException)
     * does not stop the loop.
     */
    private static void print(String call, Callable<Object> answer) {
        try {
            System.out.println(call + " -> " + answer.call());
        } catch (Exception e) {
            System.out.println(call + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
