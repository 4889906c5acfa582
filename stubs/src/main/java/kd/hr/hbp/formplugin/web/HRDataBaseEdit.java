// Stand-in for the HR platform's data edit plug-in base: model value helpers.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRCoreBaseBillEdit {
    public Object getModelVal(String name) {
        return getModel().getValue(name);
    }

    public void setModelVal(String name, Object value) {
        getModel().setValue(name, value);
    }

    public String getModelValStr(String name) {
        Object value = getModelVal(name);
        return value == null ? "" : value.toString();
    }
}
