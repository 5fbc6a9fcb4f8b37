// Stand-in for the host platform: an open bill form with its model and one grid per entry.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter parameter, IFormView parentView) {
        super(parameter, parentView, new BillModel(EntityMetadataCache.getDataEntityType(parameter.getFormId())));
        if (parameter.getPkId() != null) {
            ((BillModel) getModel()).load(parameter.getPkId());
        }
        for (DynamicProperty p : getModel().getDataEntityType().getProperties()) {
            if (p.isEntry()) {
                addControl(new EntryGrid(p.getName()));
            }
        }
    }
}
