/*
 * Reads cost-dimension data by going from an entry of a pcs_costsetup bill to the costsetupconst
 * record linked on that entry, and from there to its positional values dimvalue1 through
 * dimvalue10. getcostSetupConstIdMap resolves a list of entry ids with one load, and
 * getcostSetupConstId wraps it for a single id. getFileds builds the field list used to query or
 * load those records, and getCostSetupVal reads one position from a loaded record. getEntityNumber
 * picks the entity in which a dimension's value is looked up.
 */
package kd.bos.ext.hr.func.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本维度取数公用方法: 成本构成分录 -> 成本要素参数 -> 成本结构的维度.
 */
public class DimensionHelper {

    // 成本要素参数中按位序存放维度值的字段: dimvalue1 ... dimvalue10
    private static final String DIM_FIELD = "dimvalue";
    /**
     * getFileds builds dimvalue1 through dimvalue10 from this count. getCostSetupVal does not use
     * it and asks the record's type whether the field exists instead.
     */
    private static final int DIM_COUNT = 10;

    // 成本维度的值类型: 1 基础资料, 2 辅助资料
    private static final String VALUETYPE_BASEDATA = "1";
    private static final String VALUETYPE_ASSISTANT = "2";
    private static final String ASSISTANT_ENTITY = "bos_assistantdataentry";

    /**
     * Returns 0 rather than null when no entry matches, so callers test for 0 to see a missing
     * link.
     */
    public static long getcostSetupConstId(long entryId) {
        Long id = getcostSetupConstIdMap(Collections.singletonList(entryId)).get(entryId);
        return id == null ? 0L : id;
    }

    /**
     * 分录ID -> 成本要素参数ID, 一次查询; 查不到的分录不在结果中.
     */
    public static Map<Long, Long> getcostSetupConstIdMap(List<Long> entryIds) {
        Map<Long, Long> map = new HashMap<>(entryIds.size());
        // A single load with an in filter serves the whole list, and an id with no matching entry
        // simply gets no key in the map.
        DynamicObject[] costSetups = BusinessDataServiceHelper.load("pcs_costsetup",
                "id,entryentity.id,entryentity.costsetupconst",
                new QFilter[]{new QFilter("entryentity.id", "in", entryIds)});
        for (DynamicObject costSetup : costSetups) {
            for (DynamicObject entry : costSetup.getDynamicObjectCollection("entryentity")) {
                long entryId = entry.getLong("id");
                // A loaded bill brings all of its entries, not only the matched ones, so entries
                // outside the requested list are skipped here.
                if (entryIds.contains(entryId)) {
                    // Reads the id of the costsetupconst reference through its dotted path.
                    map.put(entryId, entry.getLong("costsetupconst.id"));
                }
            }
        }
        return map;
    }

    /**
     * @param type "1" 平铺查询的字段, "2" 加载的字段(含成本结构)
     */
    public static String getFileds(String type) {
        // Example: type "2" gives "id,coststru,dimvalue1,...,dimvalue10". Any other type,
        // including null, gives "id,dimvalue1,...,dimvalue10".
        StringBuilder fields = new StringBuilder("id");
        if ("2".equals(type)) {
            fields.append(",coststru");
        }
        for (int i = 1; i <= DIM_COUNT; i++) {
            fields.append(',').append(DIM_FIELD).append(i);
        }
        return fields.toString();
    }

    /**
     * 按位序取成本要素参数中的值, 无此位序或无参数时为 null.
     */
    public static String getCostSetupVal(String index, DynamicObject costSetup) {
        String field = DIM_FIELD + index;
        // The index is appended as text, so "3" reads dimvalue3. An index such as "0", "11" or ""
        // names a field the type lacks, and this check returns null before anything is read.
        if (costSetup == null || costSetup.getDataEntityType().getProperty(field) == null) {
            return null;
        }
        return costSetup.getString(field);
    }

    /**
     * 成本维度取值的实体: 基础资料取来源实体, 辅助资料取辅助资料实体.
     */
    public static String getEntityNumber(DynamicObject costDimension) {
        if (costDimension == null) {
            return null;
        }
        String valueType = costDimension.getString("valuetype");
        // valuetype "1" returns the number of the valuesource reference, and "2" returns the fixed
        // assistant-data entity. Any other value, null included, falls through to null.
        if (VALUETYPE_BASEDATA.equals(valueType)) {
            return costDimension.getString("valuesource.number");
        }
        return VALUETYPE_ASSISTANT.equals(valueType) ? ASSISTANT_ENTITY : null;
    }
}
