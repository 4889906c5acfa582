// Stand-in for the platform's bill data model.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
