// Stand-in for the host platform: a declared property; a reference or an entry holds the type it leads to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.validate.IValidatorHanlder;

public class DynamicProperty implements IValidatorHanlder {
    private final String name;
    private final DynamicObjectType parent;
    private final DynamicObjectType complexType;
    private final boolean entry;

    public DynamicProperty(String name, DynamicObjectType parent, DynamicObjectType complexType, boolean entry) {
        this.name = name;
        this.parent = parent;
        this.complexType = complexType;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public boolean isEntry() {
        return entry;
    }

    @Override
    public ValueComparator getValueComparator() {
        // true when the value is empty: null, 0 or a blank text
        return v -> v == null || (v instanceof Number && ((Number) v).longValue() == 0) || v.toString().trim().isEmpty();
    }
}
