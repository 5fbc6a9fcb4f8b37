/*
 * Formula function "GetBillIsChanging" that asks the remote BillChangeService of the mpscmm/msbd
 * app, through isBillChanging, whether a bill is being changed, passing the bill's primary key and
 * form id and returning the service's answer.
 */
package kd.bos.ext.scmc.changemodel.func;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @Description 判断单据是否在变更中
 *
 */
public class GetBillIsChanging implements BOSUDFunction {

    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        // Each expression context gets a new instance; the function keeps no state.
        return new GetBillIsChanging();
    }

    @Override
    public String getName() {
        return "GetBillIsChanging";
    }

    @Override
    public Boolean call(Object... objects) {

        // The error text names the function and echoes the arguments, e.g. a single argument 1001
        // gives "GetBillIsChanging[1001]" followed by the localized config-error text.
        StringBuilder errorText = new StringBuilder();
        errorText.append(getName());
        errorText.append(Arrays.toString(objects));
        // 函数参数配置异常
        errorText.append(ResManager.loadKDString("函数参数配置异常","FunctionConfigErro", "bos-ext-scmc"));
        // Exactly two arguments are required, primary key first and form id second; null or any
        // other count throws.
        if (objects == null || objects.length != 2) {
            throw new KDBizException(errorText.toString());
        }
        Object pkId = objects[0];
        Object formId = objects[1];
        // The service reply is cast to Boolean and returned as is.
        return (Boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "BillChangeService","isBillChanging",
            new Object[] {pkId, formId});
    }

}
