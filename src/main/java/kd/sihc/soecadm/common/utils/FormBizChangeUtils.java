/*
 * Clears the business-changed flag of each named property on a data entity, so those edits do not
 * count as unsaved changes.
 */
package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 表单业务变更工具
 */
public class FormBizChangeUtils {

    private FormBizChangeUtils() {
    }

    /**
     * 把这些属性标为未变更，关闭时不提示保存
     */
    public static void setBizChanged(DynamicObject dataEntity, String... props) {
        for (String prop : props) {
            dataEntity.getDataEntityState().setBizChanged(prop, false);
        }
    }
}
