// Stand-in for the host platform: the in-memory database, one table of objects per entity; reads and writes copy.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class DataStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    public static void save(DynamicObject obj) {
        assignIds(obj);
        TABLES.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(obj.getPkValue()), obj.copy());
    }

    public static List<DynamicObject> query(String entityNumber, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : TABLES.getOrDefault(entityNumber, new HashMap<>()).values()) {
            if (QFilter.testAll(filters, obj)) {
                result.add(obj.copy());
            }
        }
        return result;
    }

    public static DynamicObject get(String entityNumber, Object pk) {
        DynamicObject obj = TABLES.getOrDefault(entityNumber, new HashMap<>()).get(key(pk));
        return obj == null ? null : obj.copy();
    }

    public static void delete(String entityNumber, Object pk) {
        TABLES.getOrDefault(entityNumber, new HashMap<>()).remove(key(pk));
    }

    public static void clear() {
        TABLES.clear();
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p.isEntry()) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }
}
