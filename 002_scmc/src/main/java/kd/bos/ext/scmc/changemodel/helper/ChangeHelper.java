/*
 * Reads the change model configured for a bill entity and the change logs kept for a bill. It also
 * writes a new log when a bill is revised, and switches a form's fields between revise and normal
 * display. The methods that take an entity id load the model anew through getChangeModel on each
 * call instead of caching it. invokeReviseLogServise compares the old and new bill over the fields
 * from getCanReviseFields and saves one log row per changed value. getLastestLogFields reads those
 * rows back from the newest log that has any. setReviseDisplay and reNewBillDisplay act on the
 * same field set, the first opening it and the second locking it.
 */
package kd.bos.ext.scmc.changemodel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 变更方案（msbd_changemodel）与变更日志（msbd_changelog）的读写，以及更正时字段的显示设置
 */
public class ChangeHelper {

    private static final String CHANGE_MODEL = "msbd_changemodel";

    private static final String CHANGE_LOG = "msbd_changelog";

    /** 变更方案中映射到单据字段的参数 */
    private static final String[] MAPPING_KEYS = {"changestatus", "version", "changer", "changedate"};

    /**
     * Returns null when the entity has no model. Every caller in this class then answers false, an
     * empty map or an empty collection.
     */
    private static DynamicObject getChangeModel(String entityId) {
        return BusinessDataServiceHelper.loadSingle(CHANGE_MODEL, "*", new QFilter[]{new QFilter("billentity", "=", entityId)});
    }

    /**
     * Same lookup, but keyed by the change-bill entity (xbillentity) instead of the source bill
     * entity.
     */
    public static DynamicObject getChangeModel4XBill(String xBillEntityId) {
        return BusinessDataServiceHelper.loadSingle(CHANGE_MODEL, "*", new QFilter[]{new QFilter("xbillentity", "=", xBillEntityId)});
    }

    /**
     * The boxed result is never null, since a missing model gives false.
     */
    public static Boolean isBillCanRevise(String entityId, Long pkId) {
        DynamicObject changeModel = getChangeModel(entityId);
        return changeModel != null && changeModel.getBoolean("isrevise");
    }

    public static Boolean isNeedSaveValid(String entityId) {
        DynamicObject changeModel = getChangeModel(entityId);
        return changeModel != null && changeModel.getBoolean("needsavevalid");
    }

    /** 变更字段映射：变更状态、版本号、变更人、变更日期对应的单据字段，未映射为空串 */
    public static Map<String, String> getCusParaMapping(String entityId) {
        Map<String, String> mapping = new HashMap<>(4);
        DynamicObject changeModel = getChangeModel(entityId);
        if (changeModel != null) {
            for (String key : MAPPING_KEYS) {
                String field = changeModel.getString(key);
                // When a model exists, a key mapped to no field is stored as "". Without a model
                // the map stays empty, so callers then see a missing key rather than "".
                mapping.put(key, field == null ? "" : field);
            }
        }
        return mapping;
    }

    public static Set<String> getCanReviseFields(String entityId) {
        // Insertion order follows the row order of fieldentry. Only rows flagged canrevise count,
        // and a repeated fieldkey is kept once.
        Set<String> fields = new LinkedHashSet<>();
        DynamicObject changeModel = getChangeModel(entityId);
        if (changeModel != null) {
            for (DynamicObject row : changeModel.getDynamicObjectCollection("fieldentry")) {
                if (row.getBoolean("canrevise")) {
                    fields.add(row.getString("fieldkey"));
                }
            }
        }
        return fields;
    }

    /** 需加载的字段：映射字段与可更正字段中单据上存在的 */
    public static List<String> getPreparePropertys(Map<String, String> fieldMapping, MainEntityType entityType) {
        // Mapping values come first and revisable fields are added after them, with duplicates
        // dropped. Names the entity type cannot find, nulls included, are then left out.
        Set<String> fields = new LinkedHashSet<>(fieldMapping.values());
        fields.addAll(getCanReviseFields(entityType.getName()));
        List<String> keys = new ArrayList<>(fields.size());
        for (String field : fields) {
            if (field != null && entityType.findProperty(field) != null) {
                keys.add(field);
            }
        }
        return keys;
    }

    /** 变更方案中为该操作配置的校验器 */
    public static List<AbstractValidator> getReviseValidations(String entityId, String opKey) {
        List<AbstractValidator> validators = new ArrayList<>();
        DynamicObject changeModel = getChangeModel(entityId);
        if (changeModel != null) {
            for (DynamicObject row : changeModel.getDynamicObjectCollection("validatorentry")) {
                if (Objects.equals(opKey, row.getString("opkey"))) {
                    try {
                        // Each matching row's class is created through its no-argument
                        // constructor. A missing class or constructor becomes a KDBizException
                        // with the reflective message, and a class that is not an
                        // AbstractValidator fails the cast. An opKey of null matches rows whose
                        // opkey is also null.
                        validators.add((AbstractValidator) Class.forName(row.getString("validator")).newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        return validators;
    }

    /** 需反写的单据：变更方案开启反写时为全部单据 */
    public static Set getNeedWBBills(String entityId, Set ids) {
        DynamicObject changeModel = getChangeModel(entityId);
        // The answer is all or nothing: with writeback on, the same set object that was passed in
        // is returned, and otherwise a new empty set.
        return changeModel != null && changeModel.getBoolean("iswriteback") ? ids : new HashSet();
    }

    /** 变更单的分录与源单行id、操作字段 */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> entryAndOp = new HashMap<>();
        if (changeModel != null) {
            for (DynamicObject row : changeModel.getDynamicObjectCollection("xbillentry")) {
                Map<String, String> fields = new HashMap<>(2);
                fields.put("srcid", row.getString("srcid"));
                fields.put("op", row.getString("op"));
                // Rows are keyed by entrykey, so when two rows share a key the later one replaces
                // the earlier.
                entryAndOp.put(row.getString("entrykey"), fields);
            }
        }
        return entryAndOp;
    }

    /** 按id从新到旧的变更日志 */
    private static List<DynamicObject> getLogs(String entityId, Object pkId) {
        QFilter filter = new QFilter("billentity", "=", entityId).and("billid", "=", pkId);
        List<DynamicObject> logs = new ArrayList<>();
        Collections.addAll(logs, BusinessDataServiceHelper.load(CHANGE_LOG, "*", filter.toArray()));
        // Sorts by id in descending order, so index 0 holds the highest id.
        logs.sort((a, b) -> Long.compare(b.getLong("id"), a.getLong("id")));
        return logs;
    }

    public static String getChangeStatusByLog(String entityId, Object pkId) {
        List<DynamicObject> logs = getLogs(entityId, pkId);
        // Returns null when the bill has no log at all.
        return logs.isEmpty() ? null : logs.get(0).getString("changestatus");
    }

    /** 最后一次记录了字段的变更日志：分录标识（表头为单据标识） -> 行id -> 字段 */
    public static Map<String, Map<String, List<String>>> getLastestLogFields(Object pkId, String entityId) {
        Map<String, Map<String, List<String>>> logFields = new LinkedHashMap<>();
        for (DynamicObject log : getLogs(entityId, pkId)) {
            DynamicObjectCollection rows = log.getDynamicObjectCollection("fieldentry");
            // Logs without field rows, such as a save where nothing differed, are skipped. The
            // first log with rows is read in full, and then the loop stops. Example: rows
            // (billentry,101,qty) and (billentry,101,price) give {billentry={101=[qty,price]}}.
            if (!rows.isEmpty()) {
                for (DynamicObject row : rows) {
                    logFields.computeIfAbsent(row.getString("entrykey"), k -> new LinkedHashMap<>())
                            .computeIfAbsent(row.getString("rowid"), k -> new ArrayList<>()).add(row.getString("fieldkey"));
                }
                break;
            }
        }
        return logFields;
    }

    public static Set<String> getEntryKeyByLog(String entityId, Object pkId) {
        // Header fields appear under the bill's own entity id, because invokeReviseLogServise logs
        // them with that key.
        return getLastestLogFields(pkId, entityId).keySet();
    }

    /**
     * 记录更正日志：save、unsubmit 为更正中（B1），submit 为更正提交（B2），valid 为已生效（C），
     * 记下可更正字段中新旧值不同的字段
     */
    public static DynamicObject invokeReviseLogServise(DynamicObject oldBill, DynamicObject bill, String op) {
        String entityId = bill.getDataEntityType().getName();
        // Example: "submit" gives B2 and "valid" gives C. Any other op, including "save",
        // "unsubmit" or null, gives B1.
        String status = "submit".equals(op) ? "B2" : "valid".equals(op) ? "C" : "B1";
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(CHANGE_LOG));
        log.set("billentity", entityId);
        log.set("billid", bill.getPkValue());
        log.set("changestatus", status);
        log.set("optype", op);
        DynamicObjectCollection logRows = log.getDynamicObjectCollection("fieldentry");
        // Revisable fields that the bill's type cannot find are skipped. Entry fields are compared
        // row by row, and header fields once.
        for (String field : getCanReviseFields(entityId)) {
            DynamicProperty prop = bill.getDynamicObjectType().findProperty(field);
            if (prop == null) {
                continue;
            }
            if (prop.getParent() instanceof EntryType) {
                String entryKey = prop.getParent().getName();
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    // New rows are matched to old rows by primary key. A row added in this
                    // revision is logged against a null old value, while a row removed from the
                    // new bill yields nothing, since only new rows are walked.
                    DynamicObject oldRow = findRow(oldBill.getDynamicObjectCollection(entryKey), row.getPkValue());
                    addLogRow(logRows, entryKey, row.getPkValue(), field, oldRow == null ? null : oldRow.get(field), row.get(field));
                }
            } else {
                // Header changes use the entity id as their entry key.
                addLogRow(logRows, entityId, bill.getPkValue(), field, oldBill.get(field), bill.get(field));
            }
        }
        // The log is saved even when it has no field rows, and the given bill is returned as it
        // was.
        SaveServiceHelper.save(new DynamicObject[]{log});
        return bill;
    }

    /**
     * Linear search by primary key; returns null when no row matches.
     */
    private static DynamicObject findRow(DynamicObjectCollection rows, Object rowId) {
        for (DynamicObject row : rows) {
            if (Objects.equals(row.getPkValue(), rowId)) {
                return row;
            }
        }
        return null;
    }

    private static void addLogRow(DynamicObjectCollection logRows, String entryKey, Object rowId, String field, Object oldValue, Object newValue) {
        // Values are compared as text, so a reference compares by its primary key, while 1 and 1L
        // count as equal and BigDecimal 1.0 and 1.00 count as different. Example: old null and new
        // 5 give null and "5", so a row is added with oldvalue null and newvalue "5".
        String oldText = toText(oldValue);
        String newText = toText(newValue);
        if (!Objects.equals(oldText, newText)) {
            DynamicObject logRow = logRows.addNew();
            logRow.set("entrykey", entryKey);
            // String.valueOf turns a null row id into the text "null".
            logRow.set("rowid", String.valueOf(rowId));
            logRow.set("fieldkey", field);
            logRow.set("oldvalue", oldText);
            logRow.set("newvalue", newText);
        }
    }

    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    /** 更正显示：只有可更正字段可编辑并打标 */
    public static void setReviseDisplay(IFormView view, Set<String> canReviseFields) {
        // Each header field and each entry column is enabled exactly when its name is in the set,
        // and disabled otherwise. Entry columns are addressed with row index -1, as in
        // reNewBillDisplay.
        for (DynamicProperty prop : view.getModel().getDataEntityType().getProperties()) {
            if (prop.isEntry()) {
                for (DynamicProperty entryProp : prop.getComplexType().getProperties()) {
                    view.setEnable(canReviseFields.contains(entryProp.getName()), -1, entryProp.getName());
                }
            } else {
                view.setEnable(canReviseFields.contains(prop.getName()), prop.getName());
            }
        }
        // Marks are applied only after enabling, and only to names in the set.
        for (String field : canReviseFields) {
            view.setFieldMark(field, true);
        }
    }

    public static void clearChangeFieldMark(IFormView view, Set<String> fields) {
        for (String field : fields) {
            view.setFieldMark(field, false);
        }
    }

    /** 恢复单据显示：锁定可更正字段并清除打标 */
    public static void reNewBillDisplay(IFormView view) {
        MainEntityType entityType = view.getModel().getDataEntityType();
        Set<String> canReviseFields = getCanReviseFields(entityType.getName());
        for (String field : canReviseFields) {
            DynamicProperty prop = entityType.findProperty(field);
            // Entry fields need the row-index form of setEnable. A name the type cannot find falls
            // through to the header form.
            if (prop != null && prop.getParent() instanceof EntryType) {
                view.setEnable(false, -1, field);
            } else {
                view.setEnable(false, field);
            }
        }
        clearChangeFieldMark(view, canReviseFields);
    }

    /** 深度优先查找树节点 */
    public static TreeNode findNodeById(TreeNode root, String id) {
        // A null root gives null. Ids are compared with Objects.equals, so a null id matches a
        // node whose id is null. The root is checked before its children, and the first match
        // found in child order wins.
        if (root == null || Objects.equals(root.getId(), id)) {
            return root;
        }
        for (TreeNode child : root.getChildren()) {
            TreeNode node = findNodeById(child, id);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
