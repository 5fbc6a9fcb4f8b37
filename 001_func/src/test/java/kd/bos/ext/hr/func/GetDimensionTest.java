/*
 * Tests GetDimensionNumber and GetDimensionVal, both single and batch calls, against an in-memory
 * store that is built once for the class. demo registers the types it needs and saves a cost
 * structure with two dimension rows. It also saves a costsetupconst whose positions 1 to 4 hold a
 * material id, an assistant id, a single space, and the material id again. Finally it records the
 * id of the bill entry linked to that costsetupconst, which every test passes as its entry id.
 */
package kd.bos.ext.hr.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GetDimensionTest {
    /**
     * Set by demo: the entry that links to the costsetupconst, plus the ids that positions 1 and 2
     * should resolve to.
     */
    static long entryId, materialId, assistantId;

    /**
     * Creates a main entity type with plain properties and registers it, so that lookups of
     * metadata by name find it.
     */
    static MainEntityType type(String name, String... props) {
        MainEntityType t = new MainEntityType(name);
        t.addProperty(props);
        EntityMetadataCache.register(t);
        return t;
    }

    /**
     * Builds an object from alternating key and value arguments and saves it, which gives it an
     * id. An odd count of arguments throws on the missing value.
     */
    static DynamicObject save(MainEntityType t, Object... kv) {
        DynamicObject o = new DynamicObject(t);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @BeforeAll
    static void demo() {
        // Empties the store so that lookups see only the records saved below.
        DataStore.clear();
        MainEntityType mat = type("bd_material", "number"), eo = type("bos_entityobject", "number");
        MainEntityType sto = type("lcs_storageset", "number"), dim = type("lcs_costdimension", "valuetype", "assistant");
        // The dimension's valuesource points to an entity-object record whose number names the
        // entity the value belongs to.
        dim.addReference("valuesource", eo);
        MainEntityType stru = type("lcs_coststru");
        stru.addEntry("dimensionentry").addReference("costdimension", dim).addReference("storageset", sto);
        MainEntityType con = type("pcs_costsetupconst");
        for (int i = 1; i <= 10; i++) {
            con.addProperty("dimvalue" + i);
        }
        con.addReference("coststru", stru);
        MainEntityType setup = type("pcs_costsetup");
        setup.addEntry("entryentity").addReference("costsetupconst", con);

        materialId = save(mat, "number", "M01").getLong("id");
        assistantId = save(type("bos_assistantdataentry", "number"), "number", "A01").getLong("id");
        DynamicObject s = new DynamicObject(stru);
        // The first dimension is base data sourced from bd_material, and the second is assistant
        // data. Their rows get storage-set numbers "1" and "2", which the tests pair with
        // positions "1" and "2".
        Object[] dims = {save(dim, "valuetype", "1", "valuesource", save(eo, "number", "bd_material")),
                save(dim, "valuetype", "2")};
        for (int i = 0; i < 2; i++) {
            DynamicObject row = s.getDynamicObjectCollection("dimensionentry").addNew();
            row.set("costdimension", dims[i]);
            row.set("storageset", save(sto, "number", String.valueOf(i + 1)));
        }
        SaveServiceHelper.save(new DynamicObject[]{s});
        // Position 3 is a single space, and position 4 repeats the material id but has no
        // dimension row. These cover the blank and unmatched cases in rules.
        DynamicObject c = save(con, "coststru", s, "dimvalue1", "" + materialId, "dimvalue2", "" + assistantId,
                "dimvalue3", " ", "dimvalue4", "" + materialId);
        DynamicObject bill = new DynamicObject(setup);
        // The first entry has no costsetupconst, so the entry under test is the second one. Its id
        // is read back after the save has assigned it.
        bill.getDynamicObjectCollection("entryentity").addNew();
        bill.getDynamicObjectCollection("entryentity").addNew().set("costsetupconst", c);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        entryId = bill.getDynamicObjectCollection("entryentity").get(1).getLong("id");
    }

    /**
     * Runs one batchCall over a set of parameters: true picks GetDimensionNumber and false picks
     * GetDimensionVal.
     */
    static Map<BatchFuncRunParam, Object> batch(boolean number, BatchFuncRunParam... ps) {
        HashSet<BatchFuncRunParam> set = new HashSet<>(Arrays.asList(ps));
        return number ? new GetDimensionNumber().batchCall(set) : new GetDimensionVal().batchCall(set);
    }

    @Test
    void j1Number() {
        assertEquals("M01", new GetDimensionNumber().call(entryId, "1"));
        // p2 passes the entry id as text, so the batch must accept both a number and its string
        // form.
        BatchFuncRunParam p1 = new BatchFuncRunParam(entryId, "1"), p2 = new BatchFuncRunParam("" + entryId, "2");
        Map<BatchFuncRunParam, Object> r = batch(true, p1, p2);
        assertEquals("M01", r.get(p1));
        assertEquals("A01", r.get(p2));
    }

    @Test
    void j2Val() {
        // The value function returns the stored id itself, here the id of the assistant record.
        assertEquals(assistantId, new GetDimensionVal().call(entryId, "2"));
        BatchFuncRunParam p1 = new BatchFuncRunParam(entryId, "1");
        assertEquals(materialId, batch(false, p1).get(p1));
    }

    @Test
    void rules() {
        // no entry id (or too few args): null, no key in a batch
        assertNull(new GetDimensionVal().call("", "1"));
        // blank, none and one each lack either a usable entry id or a position. So of these four
        // only ok yields a key, and the number batch over blank and none yields none.
        BatchFuncRunParam blank = new BatchFuncRunParam("", "1"), none = new BatchFuncRunParam(null, "1"),
                one = new BatchFuncRunParam(entryId), ok = new BatchFuncRunParam(entryId, "3");
        assertEquals(1, batch(false, blank, none, one, ok).size());
        assertEquals(0, batch(true, blank, none).size());
        // blank value or position: 0 / ""
        assertEquals(0L, batch(false, ok).get(ok));
        assertEquals("", new GetDimensionNumber().call(entryId, "3"));
        assertEquals(0L, new GetDimensionVal().call(entryId, ""));
        assertEquals("", new GetDimensionNumber().call(entryId, ""));
        // a position that no dimension entry has: the id, no number
        assertEquals(materialId, new GetDimensionVal().call(entryId, "4"));
        assertEquals("", new GetDimensionNumber().call(entryId, "4"));
    }
}
