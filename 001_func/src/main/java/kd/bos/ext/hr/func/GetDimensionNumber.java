/*
 * Formula function that takes a cost-entry id and a dimension position and returns the number of
 * the record that the entry's cost setup parameter (pcs_costsetupconst) holds for that dimension.
 * A single call goes through call and queryDimensionNumber, which asks DimensionHelper for one
 * entry's parameter id. A batch goes through batchCall, which gathers the distinct entry ids and
 * resolves all their parameter ids with one helper call, then reads each id from the resulting
 * map. Both paths end in getNumber, which follows the parameter to its cost structure, picks the
 * dimension for the position, finds that dimension's entity and reads the referenced record's
 * number.
 */
package kd.bos.ext.hr.func;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.hr.func.helper.DimensionHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetDimensionNumber implements BOSUDFunction, BOSBatchFunction {

    private static final Log LOGGER = LogFactory.getLog(GetDimensionNumber.class);

    private  ExpressionContext expContext;

    public GetDimensionNumber(){}
    public GetDimensionNumber(ExpressionContext expContext){
        this.expContext = expContext;
    }
    /**
     * Returns a new instance that carries this object's stored expression context.
     */
    public BOSUDFunction getInstance(ExpressionContext context)
    { return new GetDimensionNumber(this.expContext);}

    public String getName() {
        return "GetDimensionNumber";
    }
    /**
     * args[0] is the entry id, as anything whose toString parses as a long, and args[1] is the
     * dimension position; a null or empty-string first argument gives null without any query.
     */
    public Object call(Object...args) {
        if (args[0] == null || args[0].equals("")){
            return null;
        }
        long currentEntryId = Long.parseLong(args[0].toString());//分录Id
        String index = args[1].toString(); //维度的位序
        LOGGER.info("GetDimensionNumber queryDimensionNumber #########call() ### currentEntryId : {} and  index : {}",
                currentEntryId,index);
        return queryDimensionNumber(currentEntryId,index);
    }

    /**
     * Two passes: the first collects entry ids so that parameter ids come from one helper call
     * instead of one per parameter, and the second computes each result. A parameter with a null
     * or empty entry id, or with fewer than two values, gets no key in the returned map, and if no
     * parameter has an id the map is empty.
     */
    @Override
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> param) {
        Map<BatchFuncRunParam,Object> resultMap = new HashMap<>(param.size());
        Set<Long> entryIds = new HashSet<>(param.size());

        // 批量取入参
        Iterator<BatchFuncRunParam> paramIterator = param.iterator();
        while (paramIterator.hasNext()){
            BatchFuncRunParam runParam = paramIterator.next();
            Object[] paramsVal = runParam.getFuncParamVals();
            // The set removes duplicates, e.g. three parameters for entry 100 add the single id
            // 100 to the list.
            if(paramsVal != null && paramsVal[0] != null && !paramsVal[0].equals("")){
                entryIds.add( Long.parseLong(paramsVal[0].toString()));
            }
        }

        if(! entryIds.isEmpty()) {
            List<Long> entryIdList= new ArrayList<>(entryIds);

                // costSetupConstIdMap 存的是每条分录ID（entryId）对应的成本要素参数表（pcs_costsetupconst）的ID
                Map<Long, Long> costSetupConstIdMap = DimensionHelper.getcostSetupConstIdMap(entryIdList);

                // 批量计算  使用迭代器
                Iterator<BatchFuncRunParam> iterator = param.iterator();
                while (iterator.hasNext()) {
                    BatchFuncRunParam next = iterator.next();
                    Object[] paramVal = next.getFuncParamVals();
                    // Both the entry id and the position are needed, so a parameter with only one
                    // value is skipped here.
                    if (paramVal != null && paramVal.length > 1) {
                        Object currentEntryIdObj = paramVal[0];
                        if (currentEntryIdObj != null && !(currentEntryIdObj.equals(""))) {
                            long currentEntryId = Long.parseLong(currentEntryIdObj.toString());//分录Id
                            String index = paramVal[1].toString(); //维度的位序
                            LOGGER.info("GetDimensionNumber queryDimensionNumberBatch #########call() ### currentEntryId : {} and  index : {}",
                                    currentEntryId, index);

                            String number = queryDimensionNumberBatch(currentEntryId, index, costSetupConstIdMap);
                            resultMap.put(next, number);
                        }
                    }
                }

        }
        return resultMap;
    }

    /**
     * Fetches the parameter id for this one entry through the helper, then defers to getNumber.
     */
    private String queryDimensionNumber(long currentEntryId, String index){
        long costSetupConstId = DimensionHelper.getcostSetupConstId(currentEntryId);
        LOGGER.info("GetDimensionNumber #########currentEntryId : {} and  index : {} and costSetupConstId : {}",
                currentEntryId,index,costSetupConstId);
        return getNumber(currentEntryId, index, costSetupConstId);
    }
    /**
     * Uses the parameter id that batchCall prefetched instead of querying for each entry.
     */
    private String queryDimensionNumberBatch(long currentEntryId, String index,Map<Long, Long> costSetupConstIdMap){
        Long costSetupConstId = costSetupConstIdMap.get(currentEntryId);
        LOGGER.info("GetDimensionNumber queryDimensionNumberBatch #########currentEntryId : {} and  index : {} and costSetupConstId : {}",
                currentEntryId,index,costSetupConstId);
        return getNumber(currentEntryId,index, costSetupConstId);
    }

    private  String getNumber(long currentEntryId, String index,long costSetupConstId){
        // Loads the parameter with the helper's field list for mode "2"; its coststru.id leads to
        // the cost structure, whose dimension entries are read next.
        DynamicObject costSetup = BusinessDataServiceHelper.loadSingle("pcs_costsetupconst",
                DimensionHelper.getFileds("2"),
                new QFilter[]{new QFilter("id","=",costSetupConstId)});
        long costStruId = costSetup.getLong("coststru.id");
        LOGGER.info("GetDimensionNumber #########currentEntryId : {} and  index : {} and costStruId : {}",
                currentEntryId,index,costStruId);
        //成本维度管理单
        DynamicObject costStruObj = BusinessDataServiceHelper.loadSingle("lcs_coststru",
                "costdimension,storageset",
                new QFilter[]{new QFilter("id","=",costStruId)});


        //根据位序查找成本维度ID
        DynamicObjectCollection costDimensionColl = costStruObj.getDynamicObjectCollection("dimensionentry");//成本维度
        // Stays 0 when no dimension row matches index, and the dimension load below then filters
        // on id 0.
        long costDimensionId =0;
        // Takes the first row whose storageset.number equals index as an exact string, e.g. index
        // "3" matches a row numbered "3" but not "03".
        for (DynamicObject costDimension:costDimensionColl) {
            String stoNumber = costDimension.getString("storageset.number");
            if (stoNumber.equals(index)){
                costDimensionId = costDimension.getLong("costdimension.id");
                break;
            }

        }
        LOGGER.info("GetDimensionNumber #########currentEntryId : {} and  index : {} and costDimensionId : {}",
                currentEntryId,index,costDimensionId);
        DynamicObject costDimensionObj =  BusinessDataServiceHelper.loadSingle("lcs_costdimension","id,valuesource,assistant,valuetype",
                new QFilter[]{new QFilter("id","=",costDimensionId)});

        // The helper derives the entity name from the loaded dimension, and the record holding the
        // number is queried in that entity below.
        String  entityName = DimensionHelper.getEntityNumber(costDimensionObj);
        LOGGER.info("GetDimensionNumber #########currentEntryId : {} and  index : {} and entityName : {}",
                currentEntryId,index,entityName);

        //根据index获取pcs_costsetup字段
        String costSetupVal = DimensionHelper.getCostSetupVal(index,costSetup);
        LOGGER.info("GetDimensionNumber #########currentEntryId : {} and  index : {} and costSetupVal : {}",
                currentEntryId,index,costSetupVal);

        //根据实体获取值
        String number = "";
        // A null, empty or single-space value means no id is set, so the empty string is returned;
        // a value is parsed as a long id, and a record that is not found also leaves the empty
        // string.
        if (StringUtils.isNotEmpty(costSetupVal) && ! StringUtils.equals(costSetupVal," ")){
            DynamicObject valuesourceObj = QueryServiceHelper.queryOne(entityName,"number",
                    new QFilter[]{new QFilter("id","=",Long.valueOf(costSetupVal))});
            if( valuesourceObj != null){
                number =  valuesourceObj.getString("number");
            }

        }
        LOGGER.info("GetDimensionNumber getNumber #########currentEntryId : {} and  index : {} and number : {}",
                currentEntryId,index,number);
        return number;
    }

}
