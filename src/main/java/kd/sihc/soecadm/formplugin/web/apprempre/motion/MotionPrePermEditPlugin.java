/*
 * Grants access to a single motion bill when it satisfies the data rule for the current permission
 * item, both when the form opens and before each operation runs. The rule is widened so that an
 * organisation condition on authorityentry.authorg also accepts bills whose authorityentry
 * collection is empty. When the widened rule matches, opening marks the form as having right. An
 * operation instead gets the skipCheckDataPermission option, so the platform's own data-permission
 * check is bypassed. Before an operation, the authorising organisation info is also set on the
 * current data.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;

/**
 * <p>
 * soecadm_motionpre 动议信息 权限插件
 */
public class MotionPrePermEditPlugin extends HRCoreBaseBillEdit implements MotionPreConstants {

    /**
     * Service that writes authorising organisation info onto the view's data before an operation.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    /**
     * Query service used to reload the opened bill by pk for the in-memory rule test.
     */
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // 获取编辑页面参数
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        // A new bill has no pk, so there is nothing to test and the default permission handling
        // stays.
        if (pkId == null) {
            return;
        }
        String permissionItemId = formShowParameter.getPermissionItemId();
        // 获取数据规则
        QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre",
                permissionItemId, null, null, null);
        // If the rule itself is on authorityentry.authorg, the empty-entry alternative is ORed
        // onto it directly. Otherwise each nested filter on that property is widened in place, and
        // other nests stay as they are.
        if (motionFilter != null) {
            String property = motionFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                motionFilter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
            } else {
                List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                        }
                    }
                }
            }
        }
        // The stored bill is tested in memory against the widened rule; a null rule never grants
        // right.
        DynamicObject dynamicObject = MOTIONPRE_QUERY_SERVICE
                .queryDynamicObjectByFilter(new QFilter("id", "=", pkId));
        if (motionFilter != null && JudgeFilterServiceHelper.judgeFilter(dynamicObject, motionFilter)) {
            formShowParameter.setHasRight(true);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String permissionItemId = formOperate.getPermissionItemId();
        // The current data and the operate key are passed to the rule lookup, so the rule can
        // depend on both.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 获取数据规则
        QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null,
                dataEntity, formOperate.getOperateKey());
        // 设置授权组织信息
        MOTIONPRE_SERVICE.setAuthOrgInfo(this.getView(),dataEntity);
        // The authorityentry.authorg condition is widened the same way as on form open.
        if (motionFilter != null) {
            String property = motionFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                motionFilter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
            } else {
                List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                        }
                    }
                }
            }
            // 状态为A且修改人为空、当前用户或管理员的动议不受数据规则限制
            QFilter saveStatus = new QFilter("motionstatus", "=", "A");
            QFilter noPersonFilter = new QFilter("modifier.id", "=", 0L);
            noPersonFilter.or("modifier.id", "=", RequestContext.get().getCurrUserId());
            noPersonFilter.or("modifier.id", "=", AppRemRegConstants.CREATOR_ADMIN);
            saveStatus.and(noPersonFilter);
            // The status-A clause is ORed at the outermost level. A status-A bill last modified by
            // nobody, the current user or the admin therefore passes even when the organisation
            // rule fails, while one modified by another ordinary user must still meet the rule.
            motionFilter.or(saveStatus);
        }
        // The test uses the model's current entity; a match only sets an option and never cancels
        // the operation.
        if (motionFilter != null
                && JudgeFilterServiceHelper.judgeFilter(getModel().getDataEntity(), motionFilter)) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }
}
