/*
 * Checks that GetBillIsChanging asks BillChangeService.isBillChanging with the bill id and the
 * entity and returns its boolean. It also checks that a call with only one argument throws, with a
 * message that starts with the function name and the arguments.
 */
package kd.bos.ext.scmc.changemodel.func;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

class GetBillIsChangingTest {

    @Test
    void asksTheChangeService() {
        DispatchServiceHelper.register("mpscmm", "msbd", "BillChangeService",
                (m, a) -> "isBillChanging".equals(m) && a[0].equals(1L) && "sm_salorder".equals(a[1]));
        GetBillIsChanging f = new GetBillIsChanging();
        assertTrue(f.call(1L, "sm_salorder"));
        assertFalse(f.call(2L, "sm_salorder"));
        KDBizException e = assertThrows(KDBizException.class, () -> f.call(1L));
        assertTrue(e.getMessage().startsWith("GetBillIsChanging[1]"), e.getMessage());
    }
}
