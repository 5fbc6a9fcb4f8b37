// Stand-in for the host platform: loads whole objects from the in-memory store (the field list is not narrowed).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = DataStore.query(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    /**
     * This stub reads the store directly, unlike the platform, which answers this call from its
     * cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.get(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
