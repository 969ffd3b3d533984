/*
 * Hands out one key-value store per system name. The store is created empty on the first request,
 * and the same instance is returned on every later request, so values set through it are visible
 * to later callers for that system.
 */
package com.tibco.pvm.infra.util;

import com.tibco.pvm.util.env.PmEnvData;

import java.util.HashMap;
import java.util.Map;

public class IpmEnvDataManager {

    final Map<String,PmEnvData> envDataBySystem = new HashMap<String,PmEnvData>();

    public PmEnvData getEnvData(String systemName) {
        PmEnvData envData = envDataBySystem.get(systemName);
        if(envData==null) {
            envData = new IpmEnvData();
            envDataBySystem.put(systemName,envData);
        }
        return envData;
    }

    private static class IpmEnvData implements PmEnvData {
        final Map<String,Object> data = new HashMap<String,Object>();
        IpmEnvData() {
        }
        @Override
        public Object getData(String key) {
            // A missing key and a key stored with a null value both return null.
            return data.get(key);
        }

        @Override
        public void setData(String key, Object data) {
            this.data.put(key,data);
        }
    }
}
