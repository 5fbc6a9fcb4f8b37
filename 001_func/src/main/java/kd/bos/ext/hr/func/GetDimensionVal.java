/*
 * Formula function that takes a cost-entry id and a dimension position and returns, as a Long, the
 * id the entry's cost setup parameter (pcs_costsetupconst) stores for that dimension. A single
 * call resolves one entry's parameter id through DimensionHelper. batchCall first gathers the
 * distinct entry ids, resolves their parameter ids in one helper call, then maps each parameter to
 * its result. Both paths end in getId, which reads the parameter with the helper's field list for
 * mode "1" and parses the field chosen by the position.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSBatchFunction;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.hr.func.helper.DimensionHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * @describe 根据维度位序获取成本要素参数中的值
 *
 */
public class GetDimensionVal implements BOSUDFunction, BOSBatchFunction {


    private static final Log LOGGER = LogFactory.getLog(GetDimensionVal.class);

    /**
     * Set only by the one-argument constructor and passed on by getInstance.
     */
    private  ExpressionContext expContext;

    public GetDimensionVal(){}

    public GetDimensionVal(ExpressionContext expContext){
        this.expContext = expContext;
    }
    /**
     * Returns a new instance that carries this object's stored context.
     */
    @Override
    public BOSUDFunction getInstance(ExpressionContext context) {
        return new GetDimensionVal(this.expContext);
    }

    @Override
    public String getName() {
        return "GetDimensionVal";
    }

    /**
     * A null or empty-string entry id gives null rather than 0, unlike a blank parameter field,
     * which gives 0 in getId.
     */
    @Override
    public Object call(Object... args) {
        if (args[0] == null || args[0].equals("")){
            return null;
        }
        long currentEntryId = Long.parseLong(args[0].toString());//分录Id
        String index = args[1].toString(); //维度的位序
        LOGGER.info("GetDimensionVal #########call() ### currentEntryId : {} and  index : {}",currentEntryId,index);

        return queryDimensionVal(currentEntryId,index);
    }

    /**
     * The first pass collects distinct entry ids for one helper call; the second computes each
     * result, leaving out parameters whose entry id is null or empty or that have fewer than two
     * values.
     */
    @Override
    public Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> param) {
        Map<BatchFuncRunParam,Object> resultMap = new HashMap<>(param.size());
        Set<Long> entryIds = new HashSet<>(param.size());

        Iterator<BatchFuncRunParam> paramIterator = param.iterator();
        while (paramIterator.hasNext()){
            BatchFuncRunParam runParam = paramIterator.next();
            Object[] paramsVal = runParam.getFuncParamVals();
            // Duplicate entry ids collapse, e.g. parameters for entries 7, 7 and 9 yield the list
            // [7, 9] in set order.
            if(paramsVal != null && paramsVal[0] != null && !paramsVal[0].equals("")){
                entryIds.add( Long.parseLong(paramsVal[0].toString()));
            }
        }
        if(! entryIds.isEmpty()) {
            List<Long> entryIdList= new ArrayList<>(entryIds);
            //获取成本构成要素
            Map<Long,Long> costSetupConstIdMap = DimensionHelper.getcostSetupConstIdMap(entryIdList);

            // 批量计算  使用迭代器
            Iterator<BatchFuncRunParam> iterator = param.iterator();
            while (iterator.hasNext()) {
                BatchFuncRunParam next = iterator.next();
                Object[] paramsVal = next.getFuncParamVals();
                if (paramsVal != null && paramsVal.length > 1) {
                    Object currentEntryIdObj = paramsVal[0];
                    if (currentEntryIdObj != null && !(currentEntryIdObj.equals(""))) {

                        long currentEntryId = Long.parseLong(currentEntryIdObj.toString());//分录Id
                        String index = paramsVal[1].toString(); //维度的位序
                        LOGGER.info("GetDimensionVal queryDimensionValBatch #########call() ### currentEntryId : {} and  index : {}",
                                   currentEntryId, index);
                        // The result may be 0L when the dimension's field is blank, so a key with
                        // value 0 means that no value is set.
                        Long id = queryDimensionValBatch(currentEntryId, index,costSetupConstIdMap);
                        resultMap.put(next, id);

                    }
                }
            }
        }
        return resultMap;
    }

    /***
     *
     * @describe 根据维度位序获取值
     * @param currentEntryId 分录主键
     * @param index pcs_costsetup 位序
     */

    private Long queryDimensionVal( long currentEntryId, String index){

        //根据分录查询成本构成要素获取成本要素

        long costSetupConstId = DimensionHelper.getcostSetupConstId(currentEntryId);
        LOGGER.info("GetDimensionVal #########currentEntryId : {} and  index : {} and costSetupConstId : {}",
                 currentEntryId, index, costSetupConstId);
        return getId(currentEntryId, index,costSetupConstId);
    }
    /**
     * Reads the parameter id prefetched by batchCall instead of querying per entry.
     */
    private Long queryDimensionValBatch( long currentEntryId, String index,Map<Long,Long> costSetupConstIdMap){

        //根据分录查询成本构成要素获取成本要素
        Long costSetupConstId = costSetupConstIdMap.get(currentEntryId);

        LOGGER.info("GetDimensionVal queryDimensionValBatch #########currentEntryId : {} and  index : {} and costSetupConstId : {}",
                currentEntryId, index, costSetupConstId);
        return getId(currentEntryId, index,costSetupConstId);
    }

    /**
     * The position picks which field of the loaded parameter holds the id, so the field list for
     * mode "1" must include every field the helper may select.
     */
    private Long getId( long currentEntryId, String index,long costSetupConstId){

        //查询成本要素参数
        DynamicObject costSetup = QueryServiceHelper.queryOne("pcs_costsetupconst",
                DimensionHelper.getFileds("1"),
                new QFilter[]{new QFilter("id","=",costSetupConstId)});

        //根据index获取pcs_costsetup字段

        String costSetupVal = DimensionHelper.getCostSetupVal(index,costSetup);

        // A null, empty or single-space field gives 0L; otherwise the text is parsed, e.g. "12345"
        // becomes 12345L.
        if (StringUtils.isNotEmpty(costSetupVal) && ! StringUtils.equals(costSetupVal, " ")){
            return Long.valueOf(costSetupVal);
        }
        else {
            LOGGER.info("GetDimensionVal getId #########currentEntryId : {} and  index : {} and costSetupValid : {}",
                    currentEntryId,index,costSetupVal);
            return 0L;
        }
    }

}
