/*
 * Checks that a trace set on the consumer thread reaches the provider, and that the provider
 * thread's context is empty once the call has ended. The provider runs on a single-thread pool. A
 * later task on that same thread therefore shows whether the provider left anything in its
 * context.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ServiceConfig;
import com.talrinor.dubbo.example.DemoApplication;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import com.talrinor.sgm.agent.ProxyHandler;
import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TraceHandOverTest {

    @Test
    public void traceReachesTheProviderAndLeavesItsThreadAfterwards() throws Exception {
        int port = NetUtils.getAvailablePort();
        // Records the context that the provider thread sees during the call.
        AtomicReference<long[]> providerContext = new AtomicReference<long[]>();
        ServiceConfig<DemoService> service = DemoApplication.service(DemoService.class, new DemoServiceImpl() {
            @Override
            public String sayHello(String name) {
                providerContext.set(ProxyHandler.CONTEXT.get());
                return super.sayHello(name);
            }
        }, port);
        // one provider thread, so that the check below runs where the call ran; its queue also holds connection events
        service.getProtocol().setThreads(1);
        service.getProtocol().setQueues(10);
        service.export();
        DemoService demoService = DemoApplication.reference(DemoService.class, port).get();

        // A hand-made consumer context: trace id 4242, span id 7; it is removed in finally so the
        // test thread is left empty.
        ProxyHandler.CONTEXT.set(new long[]{4242, 7});
        try {
            demoService.sayHello("Alice");
        } finally {
            ProxyHandler.CONTEXT.remove();
        }
        // The provider saw the consumer's trace id 4242.
        assertEquals(4242, providerContext.get()[0]);

        // Dubbo's data store keeps each server's executor under the port as a string.
        ExecutorService providerThreads = (ExecutorService) ExtensionLoader.getExtensionLoader(DataStore.class)
                .getDefaultExtension().get(Constants.EXECUTOR_SERVICE_COMPONENT_KEY, String.valueOf(port));
        // Runs on the one provider thread after the call; null shows the context was removed
        // there.
        assertNull(providerThreads.submit(() -> ProxyHandler.CONTEXT.get()).get());
    }
}
