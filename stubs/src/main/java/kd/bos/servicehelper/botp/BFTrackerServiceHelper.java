// Stand-in for the host platform: finds the direct target bills from the link records (botp_billtracker) in the store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        QFilter filter = new QFilter("sourceentity", "=", entityNumber).and("sourcebillid", "in", billIds);
        Map<Long, List<BFRow>> targets = new HashMap<>();
        for (DynamicObject link : DataStore.query("botp_billtracker", filter.toArray())) {
            targets.computeIfAbsent(link.getLong("sourcebillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(link.getLong("targettableid"))));
        }
        return targets;
    }
}
