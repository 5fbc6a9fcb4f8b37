// Stand-in for the host platform: saves objects into the in-memory store, giving ids to new ones.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DataStore.save(dataEntities[i]);
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
