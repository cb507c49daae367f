/*
 * Checks that the asyncPatch filter is active on the provider side. It also checks that the filter
 * removes the async attachment from the thread's RpcContext before the service method runs.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.proxy.javassist.JavassistProxyFactory;
import com.talrinor.dubbo.example.DemoService;
import com.talrinor.dubbo.example.DemoServiceImpl;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PatchFilterTest {

    @Test
    public void providerDropsTheAsyncAttachmentBeforeInvoking() {
        ExtensionLoader<Filter> filters = ExtensionLoader.getExtensionLoader(Filter.class);
        Filter filter = filters.getExtension("asyncPatch");
        URL url = URL.valueOf("dubbo://127.0.0.1/" + DemoService.class.getName());
        // The filter must be among the extensions Dubbo activates for the provider group on this
        // URL.
        assertTrue(filters.getActivateExtension(url, new String[0], "provider").contains(filter));

        // Starts as a non-null value, so a service that is never invoked fails assertNull instead
        // of passing.
        AtomicReference<String> seen = new AtomicReference<String>("not invoked");
        Invoker<DemoService> invoker = new JavassistProxyFactory().getInvoker(new DemoServiceImpl() {
            @Override
            public String sayHello(String name) {
                seen.set(RpcContext.getContext().getAttachment("async"));
                return super.sayHello(name);
            }
        }, DemoService.class, url);
        // Set on this thread's context, the same thread that runs filter.invoke and the service.
        RpcContext.getContext().setAttachment("async", "true");
        filter.invoke(invoker, new RpcInvocation("sayHello", new Class<?>[]{String.class}, new Object[]{"Alice"}));
        // Null means the attachment was gone when sayHello ran.
        assertNull(seen.get());
    }
}
