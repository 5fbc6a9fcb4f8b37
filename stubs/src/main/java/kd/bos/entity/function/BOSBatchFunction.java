// Stand-in for the host platform: a formula function evaluated for many rows at once.
package kd.bos.entity.function;

import java.util.Map;
import java.util.Set;

public interface BOSBatchFunction {
    Map<BatchFuncRunParam, Object> batchCall(Set<BatchFuncRunParam> params);
}
