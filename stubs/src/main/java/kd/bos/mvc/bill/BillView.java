// Stand-in for the platform's bill view.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {
    public BillView(JSONObject meta, FormShowParameter showParameter, IFormView parent) {
        super(meta, showParameter, parent);
    }
}
