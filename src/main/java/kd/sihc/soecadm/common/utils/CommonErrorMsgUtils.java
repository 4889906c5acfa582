/*
 * Builds a localized "<operation> failed" title by inserting the operation name into a resource
 * string.
 */
package kd.sihc.soecadm.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 通用错误提示
 */
public class CommonErrorMsgUtils {

    private CommonErrorMsgUtils() {
    }

    /**
     * “操作名失败”标题
     */
    public static String getFailMsg(String opName) {
        return ResManager.loadKDString("%s失败", "CommonErrorMsgUtils_0", "sihc-soecadm-common", opName);
    }
}
