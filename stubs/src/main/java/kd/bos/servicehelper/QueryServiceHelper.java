// Stand-in for the host platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = DataStore.query(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(DataStore.query(entityName, filters));
        return rows;
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.query(entityName, filters).isEmpty();
    }

    /**
     * orderBys and top are ignored here, so every matching key comes back in the order
     * DataStore.query gives. The platform sorts the keys and caps how many it returns.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.query(entityName, filters)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }
}
