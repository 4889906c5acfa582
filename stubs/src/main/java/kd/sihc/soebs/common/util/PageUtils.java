// Stand-in for the other module's page ids: one page per record, app and form under a root page.
package kd.sihc.soebs.common.util;

public class PageUtils {
    public static String getPageId(String pk, String appId, String formId, String rootPageId) {
        return rootPageId + "_" + appId + "_" + formId + "_" + pk;
    }
}
