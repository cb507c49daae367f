/*
 * Two calls, one of which marks its argument as the access log's request trace.
 */
package com.talrinor.dubbo.example;

import com.talrinor.commons.log.access.AccessLogField;

/**
 * The example's service.
 */
public interface DemoService {

    String sayHello(String name);

    DemoResult query(@AccessLogField(AccessLogField.Kind.REQUEST_TRACE) String orderId);
}
