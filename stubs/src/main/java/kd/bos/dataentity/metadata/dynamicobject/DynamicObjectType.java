// Stand-in for the host platform: a type that declares its properties, references and entries.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        addProperty("id");
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType addProperty(String... names) {
        for (String n : names) {
            properties.put(n, new DynamicProperty(n, this, null, false));
        }
        return this;
    }

    public DynamicObjectType addReference(String name, DynamicObjectType refType) {
        properties.put(name, new DynamicProperty(name, this, refType, false));
        return this;
    }

    public EntryType addEntry(String name) {
        EntryType entryType = new EntryType(name);
        properties.put(name, new DynamicProperty(name, this, entryType, true));
        return entryType;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty findProperty(String name) {
        DynamicProperty prop = getProperty(name);
        for (DynamicProperty p : properties.values()) {
            if (prop == null && p.isEntry()) {
                prop = p.getComplexType().findProperty(name);
            }
        }
        return prop;
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }
}
