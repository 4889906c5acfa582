/*
 * Restricts the motion list and pre-checks list operations against data rules. The list filter
 * hides status-A motions unless their modifier is empty, the current user or the admin. It also
 * widens any authorityentry.authorg data-permission filter to accept bills with no authority
 * entry, or bills that meet that status-A condition. Before an operation, the selected ids are
 * compared with a query run under the widened rule. Only when every selected id is found does the
 * operation skip the platform's data-permission check.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * 动议信息管理
 */
public class MotionPrePermListPlugin extends HRCoreBaseBillList implements MotionPreConstants {

    /**
     * 设置数据规则
     */
    @Override
    @ExcludeGeneratedReport
    public void setFilter(SetFilterEvent event) {
        // 状态为A的动议仅对修改人为空、当前用户或管理员可见
        QFilter filter = new QFilter("motionstatus", "!=", "A");
        // saveStatus is built once and reused, both in the custom filter and as an extra
        // alternative on matching data-permission filters.
        QFilter saveStatus = new QFilter("motionstatus", "=", "A");
        QFilter noPersonFilter = new QFilter("modifier.id", "=", 0L);
        noPersonFilter.or("modifier.id", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier.id", "=", AppRemRegConstants.CREATOR_ADMIN);
        saveStatus.and(noPersonFilter);
        filter.or(saveStatus);
        // Custom filter: status not A, or status A with a permitted modifier. For example, a
        // status-A motion last modified by another user stays hidden from everyone else.
        event.getCustomQFilters().add(filter);
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter dataPermQFilter : dataPermQFilters) {
                // Null entries in the data-permission list are skipped rather than widened.
                if (dataPermQFilter == null) {
                    continue;
                }
                String property = dataPermQFilter.getProperty();
                // A top-level match gets the empty-entry and status-A alternatives ORed on
                // directly.
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    dataPermQFilter.or(new QFilter("authorityentry", "=", null));
                    dataPermQFilter.or(saveStatus);
                } else {
                    List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter nestFilter = nest.getFilter();
                            if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(),
                                    "authorityentry.authorg")) {
                                // For a nested match the alternatives are ORed onto the outer
                                // data-permission filter, once for each matching nest.
                                dataPermQFilter.or(new QFilter("authorityentry", "=", null));
                                dataPermQFilter.or(saveStatus);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 数据规则校验
     */
    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Ids of the rows selected for this operation, taken from their primary key values.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        // The query runs on the list's bill form, while the data rule is always that of
        // soecadm_motionpre.
        String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        // 获取权限项
        String permissionItemId = formOperate.getPermissionItemId();
        // 获取数据规则
        QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null, null,
                null);
        // Same authorityentry.authorg widening as on the list filter, but without the status-A
        // alternative.
        if (motionFilter != null) {
            String property = motionFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                motionFilter.or(new QFilter("authorityentry", "=", null));
            } else {
                List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(),
                                "authorityentry.authorg")) {
                            nestFilter.or(new QFilter("authorityentry", "=", null));
                        }
                    }
                }
            }
        }
        // Loads only the ids of bills that pass the rule, for the membership test below.
        DynamicObject[] objects = serviceHelper.query("id", new QFilter[] {motionFilter});
        List<Long> motionPreIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
        // 选中的动议均满足数据规则时跳过数据权限校验
        boolean hasRight = true;
        for (Long selectedId : idList) {
            if (!motionPreIds.contains(selectedId)) {
                hasRight = false;
                break;
            }
        }
        if (hasRight) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }
}
