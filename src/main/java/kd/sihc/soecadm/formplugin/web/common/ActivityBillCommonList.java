/*
 * Customizes the activity bill list. It hands column packaging and column creation to
 * calcSlaColumn and fixColumn, shows only records whose operatestatus is 1, and widens the
 * admin-org data permission so that records whose perpositionentity.adminorg is 0 also pass.
 * Before an operation it reloads the selected bills and sets the operation to skip the
 * data-permission check when no selected bill has an authorg in its first authentry row. On a plain
 * bos_list, a hyperlink click reloads the bill, runs isHasRight and then a functional permission
 * check, and opens the bill in a new main tab, read-only when activitystatus is 1.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.utils.PageUtils;

/**
 * @description: 活动单据列表，用于活动管理的单据
 */
public class ActivityBillCommonList extends HRCoreBaseBillList implements DynamicCalcColumn, ActivityBillCommConstants {

    /**
     * Logger that isHasRight uses to record the org-permission result and the data rule it
     * applies.
     */
    private static final Log LOG = LogFactory.getLog(ActivityBillCommonList.class);

    @Override
    public void packageData(PackageDataEvent e) {
        // Hands every packaged row to calcSlaColumn from DynamicCalcColumn; this class adds no
        // other packaging.
        calcSlaColumn(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is left entirely to fixColumn from DynamicCalcColumn.
        fixColumn(args);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The custom param is absent unless the caller set isTrackDetails, so the null check comes
        // before the Boolean is unboxed.
        Boolean isFromTrackPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            // A list opened with isTrackDetails set hides every toolbar item keyed tblclose,
            // tbl_close or close.
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblclose", "tbl_close", "close"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        //      单据列表只展示操作类型是新增的记录
        event.getQFilters().add(new QFilter("operatestatus", "=", "1"));

        // 单据列表的数据权限过滤状态为 有行政组织时才需过滤行政组织
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        // Only filters whose property is exactly authentry.authorg are widened in place with an OR
        // on perpositionentity.adminorg = 0, so bills whose person has no primary admin org still
        // show; null entries and other permission filters are left as they are.
        if (dataPermQFilters.size() > 0) {
            dataPermQFilters.stream()
                    .filter(filter -> filter != null && filter.getProperty().equals("authentry.authorg"))
                    .forEach(qFilter -> qFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // The adjustreturndata operation keeps the normal data-permission check; every other
        // operation reloads the selected bills below.
        if ("adjustreturndata".equals(formOperate.getOperateKey())) {
            return;
        }
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Primary keys are cast to Long, so the selected rows must carry Long ids.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        QFilter idFilter = new QFilter("id", "in", idList);
        // Loads full objects of the list's bill form, not the list form, so that each bill's
        // authentry entry can be read.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        boolean noAuthOrg = dynamicObjects.length > 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection authEntry = dynamicObject.getDynamicObjectCollection("authentry");
            // The check is skipped only when every selected bill has no authentry rows, or an
            // empty authorg in its first row; for example, selecting three bills where only one
            // lacks authorg keeps the check for all three.
            noAuthOrg &= null == authEntry || authEntry.size() == 0 || HRObjectUtils.isEmpty(authEntry.get(0).get("authorg"));
        }
        if (noAuthOrg) {
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IListView listview = (IListView) getView();
        // 打开主数据界面进行"查看"
        long billId = (Long) listview.getFocusRowPkId();
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        String formId = getView().getFormShowParameter().getFormId();
        // Only the standard bos_list form opens the bill here; other list forms and the
        // soecadm_demevalper bill keep the default link behaviour from super.
        if (!"bos_list".equals(formId)) {
            return;
        }
        if ("soecadm_demevalper".equals(billFormId)) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject activityDyn = serviceHelper.loadDynamicObject(new QFilter("id", "=", billId));
        if (HRObjectUtils.isEmpty(activityDyn)) {
            return;
        }
        // Bills whose entity defines a cannothyperlink property also keep the default behaviour;
        // only the property's presence is tested, not its value.
        if (activityDyn.containsProperty("cannothyperlink")) {
            return;
        }
        // From this point the default link action is cancelled, so only this method decides what
        // opens or which error is shown.
        args.setCancel(true);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // The localized display name of the bill entity fills the %s in both error messages.
        String displayName = entityType.getDisplayName().getLocaleValue();

        // 数据规则过滤
        boolean hasRight = isHasRight(activityDyn, billId, billFormId);

        // The data rule has to pass first; after that, the user still needs functional permission
        // on the bill form in the app id that PageUtils.getCheckRightAppId returns when given
        // soecadm.
        if (hasRight) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id joins the list's page id, the bill form id and the bill id, so each bill
            // gets a distinct page id.
            showParameter.setPageId(getView().getPageId() + billFormId + billId);
            showParameter.setPkId(billId);
            showParameter.setFormId(billFormId);
            boolean queryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), PageUtils.getCheckRightAppId(getView().getFormShowParameter(), "soecadm"), billFormId, "47150e89000000ac");
            if (!queryPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无%s的“查询”权限，请联系管理员。", "ActivityBillCommonList_0", "sihc-soecadm-formplugin",
                        new Object[]{displayName}));
                return;
            }
            if (HRObjectUtils.isEmpty(activityDyn)) {
                return;
            }

            // 编辑单据
            showParameter.setStatus(OperationStatus.EDIT);

            // 活动状态为“1”时
            if (HRStringUtils.equals("1", activityDyn.getString("activitystatus"))) {
                // 修改为查看状态单据
                showParameter.setStatus(OperationStatus.VIEW);
            }

            // 已通过权限校验，按有权限打开单据
            showParameter.setHasRight(true);
            getView().showForm(showParameter);

        } else {
            getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。",
                    "MotionPreListPlugin_2", "sihc-soecadm-formplugin", new Object[]{displayName}));
        }
    }

    /**
     * Returns true only when the bill passes the business-unit org check and can still be found by
     * its id under the bill form's data rule for the same permission item, after the rule's
     * authentry.authorg conditions have been widened with perpositionentity.adminorg = 0.
     */
    private boolean isHasRight(DynamicObject activityDyn, long billId, String billFormId) {
        // 校验业务单元组织权限
        boolean hasBURight = AuthorityExternalService.checkOrgPermission(new DynamicObject[]{activityDyn});
        LOG.info("MotionPreService isHasRight hasBURight:{}", hasBURight);
        if (!hasBURight) {
            return false;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);

        // 单据查询权限对应的数据规则
        QFilter dataRule = AuthorityExternalService.getDataRule(billFormId,
                "47150e89000000ac", null, null, null);
        LOG.info("ActivityBillCommonList  getDataRule filter:{}", LoggerStrUtil.qFilterToString(dataRule));
        // 当期列表数据权限的过滤状态为 “有行政组织范围时才过滤行政组织” 时，需要上查单据一层，如果主职行政组织为0的人员也能看到此单据
        if (dataRule != null) {
            String property = dataRule.getProperty();
            // A rule that is a single condition is widened directly; otherwise each nested
            // condition on authentry.authorg is widened in place, matching setFilter so that the
            // link check agrees with what the list shows.
            if (HRStringUtils.equals("authentry.authorg", property)) {
                dataRule.or(new QFilter("perpositionentity.adminorg", "=", 0L));
            }
            // 规则为组合条件时，处理其中的行政组织条件
            else {
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authentry.authorg")) {
                            filter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
                        }
                    }
                }
            }
        }
        QFilter idFilter = new QFilter("id", "=", billId);
        // Only the id is queried, with both filters applied; one hit means the rule admits this
        // bill. For example, a rule limited to org A returns nothing for a bill whose authorg is
        // B, unless its perpositionentity.adminorg is 0.
        DynamicObject[] loadDatas = serviceHelper.query("id", new QFilter[]{dataRule, idFilter});
        return HRArrayUtils.isNotEmpty(loadDatas);
    }
}
