/*
 * Dubbo cache factory hook that builds one LruExpiringCache from each URL it is given by the
 * AbstractCacheFactory base class.
 */
package com.talrinor.dubbo.cache;

import com.alibaba.dubbo.cache.Cache;
import com.alibaba.dubbo.cache.support.AbstractCacheFactory;
import com.alibaba.dubbo.common.URL;

public class LruExpiringCacheFactory extends AbstractCacheFactory {

    @Override
    protected Cache createCache(URL url) {
        return new LruExpiringCache(url);
    }

}
