/*
 * Picks the app id used for permission checks on a page and falls back to the given default when
 * the page's own value is empty.
 */
package kd.sihc.soecadm.common.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.util.StringUtils;

/**
 * 页面工具
 */
public class PageUtils {

    private PageUtils() {
    }

    /**
     * 校验权限的应用：页面指定的，没有时取默认应用
     */
    public static String getCheckRightAppId(FormShowParameter showParameter, String defaultAppId) {
        String appId = showParameter.getCheckRightAppId();
        return StringUtils.isEmpty(appId) ? defaultAppId : appId;
    }
}
