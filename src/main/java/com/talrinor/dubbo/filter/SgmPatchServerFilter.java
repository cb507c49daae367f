/*
 * Dubbo provider filter that reads the SGM_CONTEXT attachment, parses it into two longs and binds
 * them to ProxyHandler.CONTEXT for the serving thread. It then runs the invocation and removes the
 * binding afterwards.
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
import com.talrinor.commons.util.StringUtil;
import com.talrinor.sgm.agent.ProxyHandler;

@Activate(group = {"provider"})
public class SgmPatchServerFilter implements Filter {
	private static final Logger LOGGER = LoggerFactory.getLogger(SgmPatchServerFilter.class);
	public static final String SGM_CONTEXT_KEY = "SGM_CONTEXT";
	private static final String SEPARATOR = ";";

	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		try {
			String sgmContext = RpcContext.getContext().getAttachment(SGM_CONTEXT_KEY);
			// A null or empty attachment leaves the thread context unset.
			if (!StringUtil.isEmpty(sgmContext)) {
				// "12;34" becomes {12, 34}, and extra segments are ignored. A missing second part
				// or non-numeric text throws, and the catch below logs it.
				String[] contexts = sgmContext.split(SEPARATOR);
				ProxyHandler.CONTEXT.set(new long[]{Long.valueOf(contexts[0]),Long.valueOf(contexts[1])});
			}
		} catch (Throwable e) {
			LOGGER.warn("Transfer SGM Context ERROR:",e);
		}
		// The finally block runs even when parsing failed or the invocation throws.
		try {
		return invoker.invoke(invocation);
		}finally{
			// Clear the thread-bound context so pooled threads do not carry it over
			ProxyHandler.CONTEXT.remove();
		}
	}

}
