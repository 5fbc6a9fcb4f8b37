/*
 * Collects results returned by remote write-off services, grouped by log field. Each add appends
 * to that field's list, which keeps the call order and accepts null results.
 */
package kd.bos.ext.scmc.chargeagainst.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 冲销日志
 *
 */
public class CaLogVo {

    /**
     * 远程冲销服务的返回结果, key为日志字段
     */
    private final Map<String, List<Map<String, Object>>> wfBackParams = new HashMap<>(8);

    public void addWfBackParams(String field, Map<String, Object> wfResult) {
        wfBackParams.computeIfAbsent(field, k -> new ArrayList<>(16)).add(wfResult);
    }
}
