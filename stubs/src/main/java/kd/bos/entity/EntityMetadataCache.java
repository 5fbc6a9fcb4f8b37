// Stand-in for the host platform: the registered entity types and each entity's operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("entity not registered: " + entityNumber);
        }
        return type;
    }

    /** An operation is a map with "key", "type" and the class names under "opclass", "service", "bizrules", "validators". */
    public static void registerOperation(String entityNumber, Map<String, Object> operation) {
        OPERATIONS.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(operation);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return OPERATIONS.get(entityNumber);
    }

    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        for (Map<String, Object> op : OPERATIONS.getOrDefault(entityNumber, new ArrayList<>())) {
            if (operationKey.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    public static void clear() {
        TYPES.clear();
        OPERATIONS.clear();
    }
}
