// Stand-in for the platform's helper that builds the show parameter of a selection (F7) list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean showTree) {
        return createShowListForm(billFormId, isMultiSelect, f7Style);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
