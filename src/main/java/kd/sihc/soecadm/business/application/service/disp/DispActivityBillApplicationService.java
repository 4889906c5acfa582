/*
 * Appends a position title to a builder supplied by the caller. It appends the admin org name, or
 * the company when there is no admin org, then the name of the post chosen by postpattern, with no
 * separator between them.
 */
package kd.sihc.soecadm.business.application.service.disp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发文单据应用服务
 */
public class DispActivityBillApplicationService {

    /**
     * 拼接任职名称：组织（行政组织，没有时取公司）加上按任职方式取的职位、职务或标准岗位
     */
    public void generatePositionName(StringBuilder builder, DynamicObject posInfo) {
        DynamicObject org = posInfo.getDynamicObject("adminorg");
        if (org == null) {
            org = posInfo.getDynamicObject("company");
        }
        if (org != null) {
            builder.append(org.getString("name"));
        }
        String postPattern = posInfo.getString("postpattern");
        // postpattern 1 picks position, 2 picks job and 0 picks standard position; any other value
        // appends no post name, leaving only the org.
        String postField = "1".equals(postPattern) ? "position" : "2".equals(postPattern) ? "job"
                : "0".equals(postPattern) ? "stposition" : null;
        DynamicObject post = postField == null ? null : posInfo.getDynamicObject(postField);
        if (post != null) {
            builder.append(post.getString("name"));
        }
    }
}
