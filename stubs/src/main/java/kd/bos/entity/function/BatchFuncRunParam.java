// Stand-in for the host platform: the argument values of one row of a batch formula call.
package kd.bos.entity.function;

public class BatchFuncRunParam {
    private final Object[] funcParamVals;

    public BatchFuncRunParam(Object... funcParamVals) {
        this.funcParamVals = funcParamVals;
    }

    public Object[] getFuncParamVals() {
        return funcParamVals;
    }
}
