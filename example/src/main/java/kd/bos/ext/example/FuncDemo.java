/*
 * Saves a chain of cost metadata and records, from a cost setup entry down to its cost dimensions,
 * and then runs two formula functions on that entry. run calls a function once with call and once
 * with batchCall over several position arguments, then prints each result. demoData returns the
 * ids that those results can be compared with, and each job builds a fresh data set by calling it.
 */
package kd.bos.ext.example;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.hr.func.GetDimensionNumber;
import kd.bos.ext.hr.func.GetDimensionVal;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part for the formula jobs: other apps' cost data, and the formula engine's calls.
 */
public class FuncDemo {

    public static void j1() {
        long entry = demoData()[0];
        System.out.println("GetDimensionNumber, entry " + entry + ": position 1 = material M01, 2 = assistant A01");
        // A single call with position 1, then a batch over positions 1 and 2.
        run(new GetDimensionNumber(), entry, "1", "1", "2");
    }

    public static void j2() {
        long[] d = demoData();
        System.out.println("GetDimensionVal, entry " + d[0] + ": position 1 = material " + d[1]
                + ", 2 = assistant " + d[2] + ", 3 blank");
        // A single call with position 2, then a batch over positions 1 and 3; position 3 has no
        // dimension value saved.
        run(new GetDimensionVal(), d[0], "2", "1", "3");
    }

    /**
     * F must implement both the single and the batch function interfaces. rows become one
     * parameter each, all for the same entry.
     */
    private static <F extends BOSUDFunction & BOSBatchFunction> void run(F f, long entry, String one, String... rows) {
        System.out.println("  call(" + entry + ", " + one + ") -> " + f.call(entry, one));
        // A linked set keeps the batch in the order the positions were given, and that order is
        // reused when printing.
        Set<BatchFuncRunParam> batch = new LinkedHashSet<>();
        for (String position : rows) {
            batch.add(new BatchFuncRunParam(entry, position));
        }
        Map<BatchFuncRunParam, Object> r = f.batchCall(batch);
        for (BatchFuncRunParam p : batch) {
            // Each result is looked up by the same parameter object that was put in the batch.
            System.out.println("  batchCall row " + Arrays.toString(p.getFuncParamVals()) + " -> " + r.get(p));
        }
    }

    // cost setup entry -> cost element parameters -> cost structure -> dimensions; {entry, material, assistant} ids
    private static long[] demoData() {
        MainEntityType eo = type("bos_entityobject", "number"), sto = type("lcs_storageset", "number");
        MainEntityType dim = type("lcs_costdimension", "valuetype"), stru = type("lcs_coststru");
        // A dimension's valuesource references an entity object record whose number names the
        // source type, for example bd_material.
        dim.addReference("valuesource", eo);
        stru.addEntry("dimensionentry").addReference("costdimension", dim).addReference("storageset", sto);
        MainEntityType con = type("pcs_costsetupconst", "dimvalue1", "dimvalue2", "dimvalue3"), setup = type("pcs_costsetup");
        con.addReference("coststru", stru);
        setup.addEntry("entryentity").addReference("costsetupconst", con);

        long material = save(type("bd_material", "number"), "number", "M01").getLong("id");
        long assistant = save(type("bos_assistantdataentry", "number"), "number", "A01").getLong("id");
        // The first dimension has valuetype "1" and takes its values from bd_material; the second
        // has valuetype "2" and no value source.
        DynamicObject[] dims = {save(dim, "valuetype", "1", "valuesource", save(eo, "number", "bd_material")),
                save(dim, "valuetype", "2")};
        DynamicObject s = new DynamicObject(stru);
        for (int i = 0; i < dims.length; i++) {
            DynamicObject row = s.getDynamicObjectCollection("dimensionentry").addNew();
            row.set("costdimension", dims[i]);
            // Each structure row gets its own storage set, numbered "1" and "2" in row order.
            row.set("storageset", save(sto, "number", String.valueOf(i + 1)));
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        DynamicObject bill = new DynamicObject(setup);
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        // dimvalue1 and dimvalue2 hold the material and assistant ids as strings, and dimvalue3 is
        // left unset.
        entry.set("costsetupconst", save(con, "coststru", s, "dimvalue1", "" + material, "dimvalue2", "" + assistant));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The first id is the setup entry row's id, which is the entry argument the functions
        // receive, not the setup bill's id.
        return new long[]{entry.getLong("id"), material, assistant};
    }

    static MainEntityType type(String name, String... props) {
        MainEntityType t = new MainEntityType(name);
        // Registers the type after adding its plain properties; callers may add entries and
        // references to it afterwards.
        t.addProperty(props);
        EntityMetadataCache.register(t);
        return t;
    }

    /**
     * Saves a record from alternating name/value arguments, as obj does in the tmc test; an odd
     * argument count makes kv[i + 1] throw.
     */
    static DynamicObject save(MainEntityType t, Object... kv) {
        DynamicObject o = new DynamicObject(t);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
