/*
 * Dubbo filter for both consumer and provider that writes one info line per call to a logger named
 * INVOCATION.dubbo plus the interface name, tagged [INVOCATION_LOG_C] or [INVOCATION_LOG_S]. The
 * line is built in two stages: before the invoke it gets the thread, the caller-to-callee address,
 * group/service:version.method(types) and the arguments, and in the finally block it gets the
 * start time, the outcome and the elapsed time. If info logging is off or the first stage fails,
 * message stays null and nothing is written. Errors inside the filter are only warned about and
 * never change the call's outcome.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.fastjson.JSON;
import com.talrinor.commons.util.Formatter;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 方法调用日志的过滤器
 * 用于定位方法是客户端还是服务端调用的。
 */
@Activate(group = {"consumer", "provider"}, order = 30)
public class InvocationLogFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvocationLogFilter.class);

    private static final String INVOCATION_LOG_KEY = "INVOCATION.dubbo";

    private static final String MESSAGE_DATE_FORMAT = "yyyy-MM-dd.HH:mm:ss.SSS";

    // SimpleDateFormat is not thread-safe, so each thread gets its own instance.
    private static ThreadLocal<SimpleDateFormat> dateFormatThreadLocal = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(MESSAGE_DATE_FORMAT);
        }
    };

    @SuppressWarnings({"rawtypes"})
    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
        StringBuilder message = null;
        Logger invocationLogger = null;
        String startTime = null;
        boolean isClient = false;
        try {
            // The logger is resolved on every call from the interface name, so log levels can be
            // set per interface.
            invocationLogger = LoggerFactory.getLogger(new StringBuilder(64).
                    append(INVOCATION_LOG_KEY).
                    append(".").
                    append(invoker.getInterface().getName()).toString());
            if (invocationLogger.isInfoEnabled()) {
                startTime = dateFormatThreadLocal.get().format(new Date());
                RpcContext context = RpcContext.getContext(); //提供方必须在invoke()之前获取context信息，消费方在finally之前获取context信息
                String serviceName = invoker.getInterface().getName();
                String version = invoker.getUrl().getParameter("version");
                String group = invoker.getUrl().getParameter("group");
                message = new StringBuilder().append(';').append(Thread.currentThread().getName()).append(";");
                // The address always reads caller->callee: local->remote on the consumer and
                // remote->local on the provider.
                if ("consumer".equals(invoker.getUrl().getParameter("side"))) {
                    isClient = true;
                    message.append(context.getLocalHost()).append(":").append(context.getLocalPort()).append("->").append(context.getRemoteHost()).
                            append(":").append(context.getRemotePort());
                } else {
                    isClient = false;
                    message.append(context.getRemoteHost()).append(":").append(context.getRemotePort()).append("->").append(context.getLocalHost()).
                            append(":").append(context.getLocalPort());
                }
                message.append(";");
                // Group and version are added only when non-empty, giving for example
                // grp/Svc:1.0.find(java.lang.String);.
                if (null != group && group.length() > 0) {
                    message.append(group).append("/");
                }
                message.append(serviceName);
                if (null != version && version.length() > 0) {
                    message.append(":").append(version);
                }
                message.append(".");
                message.append(inv.getMethodName());
                message.append("(");
                Class<?>[] types = inv.getParameterTypes();
                if (types != null && types.length > 0) {
                    boolean first = true;
                    for (Class<?> type : types) {
                        if (first) {
                            first = false;
                        } else {
                            message.append(",");
                        }
                        message.append(type.getName());
                    }
                }
                message.append(");");
                // Arguments are serialized as JSON only at debug level; otherwise "***" is
                // written. A serialization error's text is logged in place of the arguments.
                if (invocationLogger.isDebugEnabled()) {
                    Object[] args = inv.getArguments();
                    if (args != null && args.length > 0) {
                        try {
                            message.append(JSON.toJSONString(args));
                        } catch (Throwable e) {
                            message.append(e.toString());
                        }
                    }
                } else {
                    message.append("***");
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("Exception in InvocationLogFilter of service(" + invoker + " -> " + inv + ")", t);
        }
        // Timing starts after the message is prepared, so the formatting cost is not included in
        // the reported duration.
        long start = System.nanoTime();
        RpcException rpcException = null;
        Result result = null;
        try {
            result = invoker.invoke(inv);
            return result;
        } catch (RpcException e) {
            rpcException = e;
            throw e;
        } finally {
            if (message != null && invocationLogger != null) {
                try {
                    message.append(";").append(startTime);
                    if (rpcException != null) {
                        String exMsg = rpcException.getMessage();
                        if (exMsg != null) {
                            // Line separators become a literal \n so that a multi-line error
                            // message stays on one log line.
                            exMsg = exMsg.replaceAll(System.getProperty("line.separator"), "\\\\n");
                        } else {
                            exMsg = rpcException.toString();
                        }
                        message.append(";ERROR:").append(exMsg);
                    } else {
                        if (result != null) {
                            // A result that carries an exception is logged as EXCEPTION, while a
                            // thrown RpcException is logged as ERROR.
                            if (result.hasException()) {
                                String exMsg = result.getException().getMessage();
                                if (exMsg != null) {
                                    exMsg = exMsg.replaceAll(System.getProperty("line.separator"), "\\\\n");
                                } else {
                                    exMsg = result.getException().toString();
                                }
                                message.append(";EXCEPTION:").append(exMsg);
                            } else {
                                try {
                                    message.append(";RESULT:");
                                    if (invocationLogger.isDebugEnabled()) {
                                        message.append(JSON.toJSONString(result.getValue()));
                                    } else {
                                        message.append("***");
                                    }
                                } catch (Throwable e) {
                                    message.append(";RESULT:").append(e.toString());
                                }
                            }
                        } else {
                            message.append(";RESULT:<null>");
                        }
                    }
                    // Elapsed time from start to now, formatted by Formatter.formatNS.
                    message.append(";").append(Formatter.formatNS(System.nanoTime() - start)).append(";");
                    if (isClient) {
                        invocationLogger.info("[INVOCATION_LOG_C] ", dateFormatThreadLocal.get().format(new Date()), message.toString());
                    } else {
                        invocationLogger.info("[INVOCATION_LOG_S] ", dateFormatThreadLocal.get().format(new Date()), message.toString());
                    }
                } catch (Throwable t) {
                    LOGGER.warn("Exception in InvocationLogFilter of service(" + invoker + " -> " + inv + ")", t);
                }
            }
        }
    }
}
