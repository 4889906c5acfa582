// Stand-in for the platform's list view: its bill form comes from the list's metadata.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(JSONObject meta, FormShowParameter showParameter, IFormView parent) {
        super(meta, showParameter, parent);
    }

    @Override
    public String getBillFormId() {
        return meta.getString("billFormId");
    }
}
