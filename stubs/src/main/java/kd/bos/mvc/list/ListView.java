// Stand-in for the host platform: an open list of one entity's bills, with its bill list control.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public ListView(String billFormId) {
        super(parameter(billFormId), null, null);
        addControl(new BillList("billlistap"));
    }

    private static FormShowParameter parameter(String billFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(billFormId);
        return parameter;
    }

    @Override
    public String getBillFormId() {
        return getFormShowParameter().getFormId();
    }
}
