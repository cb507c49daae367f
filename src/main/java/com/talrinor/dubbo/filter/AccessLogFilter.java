/*
 * Dubbo filter for both consumer and provider that collects a call's timing, arguments, result,
 * error and host details into an SgmAccessLog. On the provider side it writes these as one
 * semicolon-delimited line to a logger named ACCESS.dubbo plus the interface name.
 * ProxyHandler.before() hands out ids before the call, and ProxyHandler.after(ids) runs in the
 * finally block. All log assembly sits in a try/catch, so a failure there only produces a warning
 * and the call's own result or exception still reaches the caller. A per-method MethodConfig from
 * Config.APP_CONFIG can change how success is judged, where the code and message are read, and
 * which extra fields are printed.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.talrinor.commons.log.access.AccessLogAnnotationUtil;
import com.talrinor.commons.log.access.AccessLogParameters;
import com.talrinor.commons.util.BeanUtil;
import com.talrinor.commons.util.Formatter;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.sgm.agent.AgentContext;
import com.talrinor.sgm.agent.Config;
import com.talrinor.sgm.agent.ProxyHandler;
import com.talrinor.sgm.agent.config.AppConfig;
import com.talrinor.sgm.agent.config.MethodConfig;
import com.talrinor.sgm.agent.config.ServiceConfig;
import com.talrinor.sgm.agent.util.ReflectUtil;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

/**
 * 访问日志的过滤器
 */
@Activate(group = {"consumer", "provider"}, order = 20)
public class AccessLogFilter implements Filter {

    private static final Logger LOGGER = new Logger();

    private static final String ACCESS_LOG_KEY = "ACCESS.dubbo";

    // Status value in a MethodConfig that marks monitoring as off for that method.
    private static final String MONITOR_OFF = "3";

    @SuppressWarnings("rawtypes")
    @Override
    public Result invoke(Invoker<?> invoker, Invocation inv) throws RpcException {
        // A call is client-side when the invoker URL has side=consumer.
        final boolean isClient = isClient(invoker.getUrl());
        boolean monitorOn = false;
        final String interName = invoker.getInterface().getName();

        final String methodName = inv.getMethodName();
        // Only the provider side gets a logger; on the consumer side it stays null, and the write
        // further down checks !isClient before touching it.
        Logger accessLogger = isClient ? null : LoggerFactory.getLogger(ACCESS_LOG_KEY + "." + interName);
        // ids[0] is printed in every log line, and ids[2], when present, keys the AgentContext
        // buffer that becomes exData.
        final long[] ids = ProxyHandler.before();
        //invoke service begin
        boolean hasException = false;
        // Created before the invoke, so its startTimestamp holds the wall-clock time just before
        // the call.
        SgmAccessLog accessLogParameters = new SgmAccessLog();
        String funCode = interName + "." + methodName;
        accessLogParameters.setFunCode(funCode);

        Result result = null;
        try {
            result = invoker.invoke(inv);

            return result;
        } catch (RpcException e) {
            // For a thrown RpcException, the code and description prefer the cause's class name
            // and message; the exception is rethrown once the finally block completes.
            hasException = true;
            accessLogParameters.setResponseCode(getExceptionResponseCode(e));
            accessLogParameters.setResponseDesc(getExceptionResponseDesc(e));
            throw e;
        } finally {
            try {
                RpcContext context = RpcContext.getContext();
                String localHost = context.getLocalHost();
                // The consumer side records local port 0; only the provider side reads its
                // listening port.
                int localPort = isClient ? 0 : context.getLocalPort();
                String remoteHost = context.getRemoteHost();
                int remotePort = context.getRemotePort();

                // The buffer is only looked up when ids has at least three entries, and it is
                // fetched before ProxyHandler.after(ids) runs.
                StringBuffer stringBuffer = ids.length > 2 ? AgentContext.get(ids[2]) : null;
                ProxyHandler.after(ids);
                // End time in nanoseconds; toString subtracts the inherited start time from it to
                // get the elapsed time.
                accessLogParameters.setInvokesEndTime(System.nanoTime());

                final Class[] requestParamTypes = inv.getParameterTypes();
                final Object[] args = inv.getArguments();
                // Resolves the interface Method from its name and parameter types so that
                // annotations on its parameters can feed the log fields.
                Method method = BeanUtil.getMatchingAccessibleMethod(invoker.getInterface(), methodName, requestParamTypes);

                AccessLogAnnotationUtil.extractMethodParameterAnnotations(accessLogParameters, method, args);
                AccessLogAnnotationUtil.extractRequestAnnotations(accessLogParameters, args);
                if (result != null) {
                    if (result.hasException()) {
                        hasException = true;
                        accessLogParameters.setResponseCode(result.getException().getClass().getSimpleName()); //由于即使客户端发生了异常，RPC还是正常返回了报文，记录实际抛出的异常
                        accessLogParameters.setResponseDesc(result.getException().getLocalizedMessage());
                    } else {
                        // The result value is only scanned for log annotations when the result
                        // carries no exception.
                        AccessLogAnnotationUtil.extractResultAnnotations(accessLogParameters, result.getValue());
                    }
                }
                accessLogParameters.setAppName(Config.APP_NAME);
                accessLogParameters.setServiceName(interName);
                // This parameter-aware descriptor is both the logged method name and the first key
                // used for the config lookup.
                String methodDesc = ReflectUtil.getMethodParametersDesc(methodName, requestParamTypes);
                accessLogParameters.setMethodName(methodDesc);
                accessLogParameters.setThreadName(Thread.currentThread().getName());
                accessLogParameters.setHasException(hasException);
                accessLogParameters.setIds(ids);
                accessLogParameters.setResult(result == null ? null : result.getValue());
                accessLogParameters.setArgs(args);
                accessLogParameters.setClient(isClient);
                accessLogParameters.setLocalHost(localHost);
                accessLogParameters.setLocalPort(localPort);
                accessLogParameters.setRemoteHost(remoteHost);
                accessLogParameters.setRemotePort(remotePort);
                MethodConfig methodConfig = getMethodConfig(interName, methodName, methodDesc);
                //如果能获取到配置
                if (methodConfig != null) {
                    accessLogParameters.setMethodConfig(methodConfig);
                    if (MONITOR_OFF.equals(methodConfig.getStatus())) {
                        monitorOn = false;
                    }
                }

                if (stringBuffer != null) {
                    accessLogParameters.setExData(stringBuffer.toString());
                }
                //如果消费端则不通过agent上送消息
                if (!isClient || monitorOn) {
                    //record log
                    String log = accessLogParameters.toString();
                    if (!isClient && accessLogger.isInfoEnabled()) {
                        accessLogger.info(log);
                    }
                }

            } catch (Throwable t) {
                // Any failure while building or writing the log is only warned about; it never
                // replaces the invoke's return value or rethrown exception.
                LOGGER.warn("Exception in AccessLogFilter of service(", invoker, " -> ", inv, ")", t);
            }
        }
    }

    // Returns the cause's simple class name when there is one, otherwise the name of the
    // RpcException code. For example, a timeout with no cause gives TIMEOUT_EXCEPTION, and an
    // unrecognised code gives "<null>".
    private String getExceptionResponseCode(RpcException e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            return cause.getClass().getSimpleName();
        }
        switch (e.getCode()) {
            case RpcException.TIMEOUT_EXCEPTION:
                return "TIMEOUT_EXCEPTION";
            case RpcException.NETWORK_EXCEPTION:
                return "NETWORK_EXCEPTION";
            case RpcException.SERIALIZATION_EXCEPTION:
                return "SERIALIZATION_EXCEPTION";
            case RpcException.BIZ_EXCEPTION:
                return "BIZ_EXCEPTION";
            case RpcException.FORBIDDEN_EXCEPTION:
                return "FORBIDDEN_EXCEPTION";
            case RpcException.UNKNOWN_EXCEPTION:
                return "UNKNOWN_EXCEPTION";
            default:
                return "<null>";
        }
    }

    // Uses the same preference as the code: the cause's message first, otherwise the exception's
    // own message.
    private String getExceptionResponseDesc(RpcException e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            return cause.getLocalizedMessage();
        }
        return e.getLocalizedMessage();
    }

    /**
     * 获取方法配置
     *
     * @param serviceName 服务
     * @param methodName  方法
     * @return MethodConfig
     */
    static private MethodConfig getMethodConfig(String serviceName, String methodName, String methodDesc) {
        // Returns null when there is no app or service config. Lookup tries the full descriptor
        // first, so overloads can be configured apart, then falls back to the bare method name.
        AppConfig appConfig = Config.APP_CONFIG;
        if (appConfig == null) {
            return null;
        }

        ServiceConfig serviceConfig = appConfig.getService(serviceName);
        if (serviceConfig == null) {
            return null;
        }

        MethodConfig ret = serviceConfig.getMethod(methodDesc);
        if (ret == null) {
            ret = serviceConfig.getMethod(methodName);
        }
        return ret;
    }

    private boolean isClient(URL url) {
        // Dubbo marks consumer-side invoker URLs with side=consumer.
        return "consumer".equals(url.getParameter("side"));
    }

    // Holds the extra per-call fields and renders them in toString as one line starting with
    // "#@begin==".
    private static class SgmAccessLog extends AccessLogParameters {
        private String appName;//业务线
        private String serviceName;
        private String methodName;
        private String threadName;
        private boolean hasException;
        private long[] ids;
        private String exData;
        /**
         * Wall-clock millis at construction, printed as invokeBeginTime and used as the base for
         * invokeEndTime.
         */
        private long startTimestamp = System.currentTimeMillis();
        private MethodConfig methodConfig;
        private Object[] args;
        private Object result;
        private String localHost;
        private int localPort;
        private String remoteHost;
        private int remotePort;
        private boolean isClient;

        /**
         * Fields are joined with this delimiter, so any text that may contain it, such as retMsg,
         * has it replaced first.
         */
        private static final String DELIMITER = ";";
        private static final String SPECIAL_STRING = "#@";
        /**
         * Code treated as success when no success or failure code is configured.
         */
        static final String SUCCESS_RESPONSE_CODE = "00000";

        public String getExData() {
            return exData;
        }

        public void setExData(String exData) {
            this.exData = exData;
        }

        public boolean isHasException() {
            return hasException;
        }

        public void setHasException(boolean hasException) {
            this.hasException = hasException;
        }

        public String getThreadName() {
            return threadName;
        }

        public void setThreadName(String threadName) {
            this.threadName = threadName;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public long[] getIds() {
            return ids;
        }

        public void setIds(long[] ids) {
            this.ids = ids;
        }

        public MethodConfig getMethodConfig() {
            return methodConfig;
        }

        public void setMethodConfig(MethodConfig methodConfig) {
            this.methodConfig = methodConfig;
        }

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object[] getArgs() {
            return args;
        }

        public void setArgs(Object[] args) {
            this.args = args;
        }

        public String getLocalHost() {
            return localHost;
        }

        public void setLocalHost(String localHost) {
            this.localHost = localHost;
        }

        public int getLocalPort() {
            return localPort;
        }

        public void setLocalPort(int localPort) {
            this.localPort = localPort;
        }

        public String getRemoteHost() {
            return remoteHost;
        }

        public void setRemoteHost(String remoteHost) {
            this.remoteHost = remoteHost;
        }

        public int getRemotePort() {
            return remotePort;
        }

        public void setRemotePort(int remotePort) {
            this.remotePort = remotePort;
        }

        public boolean isClient() {
            return isClient;
        }

        public void setClient(boolean isClient) {
            this.isClient = isClient;
        }

        @SuppressWarnings("StringBufferMayBeStringBuilder")
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder(256);
            String retCode = getCode();
            String retMsg = getMsg();
            // Replacing semicolons with spaces keeps the field count fixed for anything that
            // splits the line on the delimiter.
            retMsg = StringUtils.isEmpty(retMsg) ? "" : retMsg.replace(DELIMITER, " ");
            String[] exFields = getExField(args, result, methodConfig == null ? null : methodConfig.getExDataPath());
            buf.append(SPECIAL_STRING + "begin==");
            // Field order is fixed: status, app, service, method, host, thread, code, message,
            // times, cost, ids[0], side, remote address, then the optional fields and the
            // nanosecond total.
            buf.append((isSuccess(retCode) ? "SUCCESS" : "FAIL")).append(DELIMITER);
            buf.append(appName).append(DELIMITER);
            buf.append(serviceName).append(DELIMITER);
            buf.append(methodName).append(DELIMITER);
            buf.append(NetUtils.getLocalHost()).append(DELIMITER);
            buf.append(threadName).append(DELIMITER);
            buf.append("retCode:");
            buf.append(retCode).append(DELIMITER);
            buf.append("retMsg:");
            buf.append(retMsg).append(DELIMITER);
            buf.append("invokeBeginTime:");
            buf.append(startTimestamp).append(DELIMITER);
            long invokesEndTime = getInvokesEndTime();
            // -1 means no end time was recorded, so the current time is used and stored, and a
            // second toString gives the same end.
            if (invokesEndTime == -1) {
                invokesEndTime = System.nanoTime();
                setInvokesEndTime(invokesEndTime);
            }
            long elapsedNanos = invokesEndTime - getInvokesStartTime();
            buf.append("invokeEndTime:");
            // The end time is derived rather than measured. For example, startTimestamp 1000 and
            // 2,500,000 elapsed ns give a cost of 2 ms and an end of 1002, because integer
            // division truncates.
            buf.append(startTimestamp + (elapsedNanos / 1000000)).append(DELIMITER);
            buf.append("cashTime(ms):");
            buf.append(elapsedNanos / 1000000).append(DELIMITER);
            buf.append(ids[0]).append(DELIMITER);
            buf.append((isClient ? "Client" : "Server")).append(DELIMITER);
            buf.append("remoteHost:");
            buf.append(remoteHost).append(":").append(remotePort).append(DELIMITER);
            // Trace fields are left out when they equal the "<null>" text.
            if (!"<null>".equals(getRequestTrace())) {
                buf.append(getRequestTrace()).append(DELIMITER);
            }
            if (!"<null>".equals(getResponseTrace())) {
                buf.append(getResponseTrace()).append(DELIMITER);
            }
            if (getExData() != null) {
                buf.append(com.talrinor.sgm.agent.util.StringUtils.stringNull(getExData())).append(DELIMITER);
            }
            if (getBusinessElements() != null) {
                for (Object businessElement : getBusinessElements()) {
                    buf.append(businessElement).append(DELIMITER);
                }
            }

            // Each configured extra field takes one slot; a path that failed or was empty still
            // gets a delimiter, passed through stringNull.
            for (String s : exFields) {
                buf.append(com.talrinor.sgm.agent.util.StringUtils.stringNull(s)).append(DELIMITER);
            }
            buf.append(Formatter.formatNS(elapsedNanos) + "(ns)");
            return buf.toString();
        }

        private boolean isSuccess(String code) {
            // Any exception means failure, whatever the code is.
            if (hasException) {
                return false;
            }
            String success;
            String fail = null;
            // Because of short-circuiting, fail is only read when the success code is empty. So a
            // configured success code wins: with succ 0 and fail 9 set, only a match with 0 counts
            // as success. With only fail set, any code that does not match it succeeds.
            if (methodConfig == null || (StringUtils.isEmpty(success = methodConfig.getSuccCode()) && StringUtils.isEmpty(fail = methodConfig.getFailCode()))) {
                if (SUCCESS_RESPONSE_CODE.equals(code)) {
                    return true;
                }
                return false;
            }
            if (StringUtils.isEmpty(fail)) {
                return com.talrinor.sgm.agent.util.StringUtils.match(code, success);
            }
            return !com.talrinor.sgm.agent.util.StringUtils.match(code, fail);
        }

        private String getCode() {
            String code = null;
            try {
                // Reads the value at the configured code path from the result; when it is null or
                // the read throws, the response code set earlier is used.
                Object value = ReflectUtil.getValue(result, methodConfig == null ? null : methodConfig.getCodePath());
                code = value == null ? null : value.toString();
            } catch (Exception e) {
                LOGGER.warn("get return code warn :", e.getLocalizedMessage());
            }
            return code == null ? getResponseCode() : code;
        }

        private String getMsg() {
            String msg = null;
            try {
                // Same fallback as getCode, using the message path and the response description.
                Object value = ReflectUtil.getValue(result, methodConfig == null ? null : methodConfig.getMsgPath());
                msg = value == null ? null : value.toString();
            } catch (Exception e) {
                LOGGER.warn("get return desc warn :", e.getLocalizedMessage());
            }
            return msg == null ? getResponseDesc() : msg;
        }

        /**
         * exDataPath is a comma-separated list, e.g. "name,@/code,1/id". A bare path reads from
         * args[0], "@/" reads from the result, and a numeric prefix selects that argument. Any
         * other prefix applies the whole path to args[0].
         */
        private static String[] getExField(Object[] req, Object ret, String exDataPath) {
            if (StringUtils.isEmpty(exDataPath)) {
                return new String[0];
            }
            String[] paths = exDataPath.split(",");
            String[] rets = new String[paths.length];
            for (int i = 0; i < paths.length; i++) {
                Object obj = null;
                String path = paths[i];
                // Empty items and items whose read throws leave a null slot, so the array length
                // always matches the number of paths.
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                try {
                    int preIndex = path.indexOf("/");
                    String realPath = preIndex == -1 ? path : path.substring(preIndex + 1);
                    String prefix = preIndex == -1 ? path : path.substring(0, preIndex);
                    if (preIndex == -1) {
                        obj = req[0];
                    } else if ("@".equals(prefix)) {
                        obj = ret;
                    } else if (com.talrinor.sgm.agent.util.StringUtils.isNumber(prefix.charAt(0))) {
                        // Only the first character is checked for a digit, so a prefix like "1x"
                        // throws on parsing; the catch below turns that into a warning and a null
                        // slot.
                        obj = req[Integer.valueOf(prefix)];
                    } else {
                        obj = req[0];
                        realPath = path;
                    }
                    Object tmp = ReflectUtil.getValue(obj, realPath);
                    rets[i] = tmp == null ? null : tmp.toString();
                } catch (Throwable e) {
                    LOGGER.warn("get args[", obj, "] 's exData[", path, "] error:", e.getLocalizedMessage());
                }
            }
            return rets;
        }

    }


}
