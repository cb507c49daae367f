/*
 * Dubbo consumer filter that copies the two long values bound to the calling thread in
 * ProxyHandler.CONTEXT into the outgoing call's attachments under SGM_CONTEXT, then continues the
 * call. Any failure while attaching is only logged, so the remote call always proceeds.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.talrinor.commons.util.Logger;
import com.talrinor.commons.util.LoggerFactory;
import com.talrinor.sgm.agent.ProxyHandler;

@Activate(group = { "consumer"}, order = 25)
public class SgmPatchClientFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(SgmPatchClientFilter.class);
    public static final String SGM_CONTEXT_KEY = "SGM_CONTEXT";
    private static final String SEPARATOR = ";";
    @SuppressWarnings("rawtypes")
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        try {
            long[] sgmContexts = ProxyHandler.CONTEXT.get();
            // A null array means no context on this thread, so no attachment is sent.
            if(sgmContexts != null){
                // Passes both context values to the provider as "first;second"
                RpcContext.getContext().setAttachment(SGM_CONTEXT_KEY,sgmContexts[0]+SEPARATOR+sgmContexts[1]);
            }
        } catch (Throwable e) {
            // Errors such as an array shorter than two elements end up here and do not block the
            // invocation.
            LOGGER.warn("Transfer SGM Context ERROR:",e);
        }
        return invoker.invoke(invocation);
    }

}
