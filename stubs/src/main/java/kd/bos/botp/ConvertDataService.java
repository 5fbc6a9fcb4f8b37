// Stand-in for the host platform: reads table definitions (botp_tabledefine: id, entitynumber) from the store.
package kd.bos.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.DataStore;

public class ConvertDataService {

    public TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = DataStore.get("botp_tabledefine", tableId);
        return row == null ? null : new TableDefine(row.getString("entitynumber"));
    }
}
