/*
 * Provider-side filter that removes the "async" attachment from the current RpcContext before
 * handing the invocation on, so the rest of the chain runs without it.
 */
package com.talrinor.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

/**
 * 打补丁，在provider端删除async附加参数
 */
@Activate(group = "provider")
public class PatchFilter implements Filter {

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        RpcContext.getContext().removeAttachment("async");
        return invoker.invoke(invocation);
    }
}
