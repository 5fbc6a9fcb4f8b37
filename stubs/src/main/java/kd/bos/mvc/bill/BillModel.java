// Stand-in for the host platform: a bill form's data, a copy of the stored bill until it is saved.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel implements IBillModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public BillModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        dataChanged = false;
    }

    @Override
    public Object getPKValue() {
        return dataEntity.getPkValue();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here and the same object comes back, while in the platform the flag
     * decides whether entry rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /**
     * Sets the value and marks the data changed but fires no property-change event, unlike the
     * platform model, which notifies the form's plug-ins.
     */
    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged = true;
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entryKey = type.findProperty(key).getParent().getName();
        getEntryEntity(entryKey).get(rowIndex).set(key, value);
        dataChanged = true;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
