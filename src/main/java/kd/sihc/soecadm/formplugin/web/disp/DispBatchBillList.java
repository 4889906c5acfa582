/*
 * Drives the list of dispatch batch bills: it narrows the rows shown, widens data-permission rules
 * so that bills in status A or G stay visible to the people allowed to see them, opens single
 * bills with a status and caption chosen from their flags, and routes the discard and complete
 * operations to their dialogs. The approval flag is read once per instance and decides which
 * buttons are shown, and whether the billstatus column and its filter appear. beforePackageData
 * fills the reason map that packageData reads for each row. beforeDoOperation stores the focus row
 * id in the page cache, and afterDoOperation later passes that id to the completion dialog.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.PageUtils;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;

/**
 * @Description 发文单据列表插件
 */
public class DispBatchBillList extends HRCoreBaseBillList implements ListSelectCountCheck {
    private static final Log LOG = LogFactory.getLog(DispBatchBillList.class);
    /**
     * The page-cache key that selectCurOpRow writes and afterDoOperation reads.
     */
    public static final String FOCUS_ID                           = "focusId";
    /**
     * Error code that still opens the completion dialog when it is the only error of a
     * completedisp run.
     */
    public static final String DATAMUTEX = "datamutex";
    private final DispBatchQueryService dispBatchQueryService     = ServiceFactory.getService(DispBatchQueryService.class);
    private final OutParamConfigService outParamConfigService     = ServiceFactory.getService(
        OutParamConfigService.class);
    /**
     * Read from the out-param config once, when the plugin is built. afterCreateNewData,
     * beforeBindData and filterContainerInit all unbox it, while beforeShowBill uses each bill's
     * own outmsgexam field instead.
     */
    private final Boolean approvalFlag =(Boolean) outParamConfigService.getConfigParamVal("outmsgexam");
    /**
     * Reason text per bill id, filled in beforePackageData and read in packageData; a later page
     * overwrites entries that have the same id.
     */
    Map<Long, String> reasonMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Builds up to three filters: an id/status filter when the list is opened with an appremper id
     * list, an org filter, and a custom status filter. It then widens any data-permission rule on
     * dispbatchapprem.adminorg so that bills in status A or G can pass it.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // statusFilter keeps every bill that is not in A or G; saveStatus matches A or G and gets
        // the person rule added below.
        QFilter statusFilter = new QFilter("billstatus", "!=", "A").and("billstatus", "!=", "G");
        QFilter saveStatus = new QFilter("billstatus", "=", "A").or("billstatus", "=", "G");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("appremper");
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // Only a List custom param is used; a param of any other type leaves the rows unrestricted
        // by id.
        if (customParam instanceof List) {
            // 只显示已提交的单据或本人“暂存”的单据
            QFilter qFilter = new QFilter("id", "in", customParam).and("dispbillstatus", "in",
                Lists.newArrayList("B", "C", "D", "E", "F"));
            QFilter orQfilter = new QFilter("id", "in", customParam).and("creator", "=",
                RequestContext.get().getCurrUserId());
            // Example: a listed id in dispbillstatus C passes by the first branch, while a listed
            // id in dispbillstatus A passes only if the current user created it and its billstatus
            // is A or G.
            QFilter filter = qFilter.or(orQfilter.and(saveStatus));
            event.getQFilters().add(filter);
        }
        // An org of any other type, including null, adds no org filter.
        if (org instanceof Long || org instanceof Integer) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }
        // An A or G bill is shown only when its modifier is 0, its creator is the current user, or
        // its modifier is AppRemRegConstants.CREATOR_ADMIN. Example: a G bill that another user
        // created and modified is hidden, while a B bill passes statusFilter whoever made it.
        QFilter noPersonFilter = new QFilter("modifier", "=", 0L);
        noPersonFilter.or("creator", "=", RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier", "=", AppRemRegConstants.CREATOR_ADMIN);
        // The results of and and or are discarded here, so this step counts on those calls
        // extending saveStatus and statusFilter themselves.
        saveStatus.and(noPersonFilter);
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);
        //控制暂存状态的数据展示的人员范围
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        // A data rule keyed directly on dispbatchapprem.adminorg, or holding a nested filter on
        // it, is OR-ed with saveStatus so that permitted A or G bills are not cut off by the org
        // rule; null rules are skipped.
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter qFilter : dataPermQFilters) {
                if (qFilter == null) {
                    continue;
                }
                String property = qFilter.getProperty();
                if (HRStringUtils.equals("dispbatchapprem.adminorg",property)){
                    qFilter.or(saveStatus);
                    continue;
                }
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(), "dispbatchapprem.adminorg")) {
                            // In the nested case the outer rule is widened, once for each matching
                            // nest.
                            qFilter.or(saveStatus);
                        }
                    }
                }
            }
        }
    }


    /**
     * Replaces the default open with a permission-checked one. If the focus bill cannot be loaded
     * or carries a cannothyperlink property, it returns without cancelling, so default handling
     * goes on. Otherwise it cancels the default, checks org and data rules through isHasRight,
     * then the query permission item, and only then opens the bill in a new main tab.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        IListView listview = (IListView) this.getView();
        // Precondition: the list has a focus row whose key is a Long.
        long billId = (Long) listview.getFocusRowPkId();
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject activityDyn = serviceHelper.loadDynamicObject(new QFilter("id", "=", billId));
        if (HRObjectUtils.isEmpty(activityDyn)) {
            return;
        }
        if (activityDyn.containsProperty("cannothyperlink")) {
            return;
        }
        args.setCancel(true);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        String displayName = entityType.getDisplayName().getLocaleValue();
        boolean hasRight = isHasRight(activityDyn, billId, billFormId);
        if (hasRight) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The page id joins this list's page id, the form id and the bill id, so each bill
            // gets its own page id.
            showParameter.setPageId(this.getView().getPageId() + billFormId + billId);
            showParameter.setPkId(billId);
            showParameter.setFormId(billFormId);
            boolean queryPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),PageUtils.getCheckRightAppId(this.getView().getFormShowParameter(),"soecadm"),billFormId, "47150e89000000ac");
            if (!queryPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无%s的“查询”权限，请联系管理员。","ActivityBillCommonList_0","sihc-soecadm-formplugin",displayName));
                return;
            }
            // The bill opens read-only unless its dispbillstatus is A, in which case it opens for
            // editing.
            showParameter.setStatus(OperationStatus.VIEW);
            String dispBillStatus = activityDyn.getString("dispbillstatus");
            if ("A".equals(dispBillStatus)){
                showParameter.setStatus(OperationStatus.EDIT);
            }
            String billNo = activityDyn.getString("billno");
            boolean isOutMsgTmpl = activityDyn.getBoolean("isoutmsgtmpl");
            String isoutmsgtmplLoadKDString = ResManager.loadKDString("拟稿发文申请单-%s", "DispBatchBillList_0", "sihc-soecadm-formplugin",
                new Object[]{billNo});
            String noIsoutmsgtmplLoadKDString = ResManager.loadKDString("正式发文-%s", "DispBatchBillList_01", "sihc-soecadm-formplugin",
                new Object[]{billNo});
            // The caption depends on isoutmsgtmpl: the draft-application text when true, the
            // formal-dispatch text otherwise, each with the bill number filled in.
            showParameter.setCaption(isOutMsgTmpl ? isoutmsgtmplLoadKDString : noIsoutmsgtmplLoadKDString);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("不能查看。您没有【%s】【查询】的数据规则权限，请联系管理员。", "MotionPreListPlugin_2", "sihc-soecadm-formplugin", new Object[]{displayName}));
        }
    }

    /**
     * 单据是否有权限查询：校验组织权限，再按数据规则（暂存单据按人员范围放开）查询单据
     */
    private boolean isHasRight(DynamicObject bill, long billId, String billFormId) {
        // Org permission is checked first; a denial returns false without any query.
        boolean hasBURight = AuthorityExternalService.checkOrgPermission(new DynamicObject[]{bill});
        LOG.info("MotionPreService isHasRight hasBURight:{}",hasBURight);
        if (!hasBURight) {
            return false;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        // The data rule is widened here only when one exists for this permission item.
        QFilter dataRule = AuthorityExternalService.getDataRule(billFormId, "47150e89000000ac", null, null, null);
        if (dataRule != null) {
            // The A or G rule is built the same way as in setFilter, including the creator and
            // modifier conditions.
            QFilter saveStatus = new QFilter("billstatus", "=", "A").or("billstatus", "=", "G");
            QFilter noPersonFilter = new QFilter("modifier", "=", 0L);
            noPersonFilter.or("creator", "=", RequestContext.get().getCurrUserId());
            noPersonFilter.or("modifier", "=", AppRemRegConstants.CREATOR_ADMIN);
            saveStatus.and(noPersonFilter);
            String property = dataRule.getProperty();
            if (HRStringUtils.equals("dispbatchapprem.adminorg",property)) {
                dataRule.or(saveStatus);
            }else {
                List<QFilter.QFilterNest> nests = dataRule.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(), "dispbatchapprem.adminorg")) {
                            nestFilter.or(saveStatus);
                        }
                    }
                }
            }
        }
        QFilter idFilter = new QFilter("id", "=", billId);
        // Returns true when the bill with this id passes the data rule. Example: when the rule is
        // keyed on dispbatchapprem.adminorg, bill 42 in status A created by the current user
        // passes even if its adminorg lies outside the rule.
        DynamicObject[] loadDatas = serviceHelper.query("id", new QFilter[]{dataRule, idFilter});
        return HRArrayUtils.isNotEmpty(loadDatas);
    }
    /**
     * 列表数据打包前事件。缓存废弃、终止状态单据的原因
     *
     * @param event 事件参数
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);

        // Loads the full bills for the page's ids through the query service, so the reason fields
        // are read from the bill records.
        DynamicObjectCollection pageDataList = event.getPageData();
        List<Long> idList = pageDataList.stream().map(pageData -> pageData.getLong("id")).collect(Collectors.toList());
        DynamicObject[] queryDispBatchByIds = dispBatchQueryService.queryDispBatchByIds(idList);
        for (DynamicObject batch : queryDispBatchByIds) {
            String reason = "";
            String dispBillStatus = batch.getString("dispbillstatus");
            // Status E takes disablereason, status F takes stopreason, and any other status stores
            // an empty string. For example, bill 7 in status F with stopreason "late" maps to
            // "late".
            if ("E".equals(dispBillStatus)) {
                reason = batch.getString("disablereason");
            }else if ("F".equals(dispBillStatus)) {
                reason = batch.getString("stopreason");
            }
            reasonMap.put(batch.getLong("id"), reason);
        }

    }



    /**
     * 列表数据列打包事件：列初始化时候，打包前对列做设置：格式化等等。
     *
     * @param event 事件参数
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        DynamicObject rowData = event.getRowData();
        // The source is cast before its type is checked, so every column description that passes
        // through here must be an AbstractColumnDesc.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        String fieldKey = columnDesc.getFieldKey();
        long id = event.getRowData().getLong("id");
        String dispBillStatus = rowData.getString("dispbillstatus");
        // On the operation column, completedisp is visible only for rows whose dispbillstatus is
        // C; other operation items keep their visibility.
        if(event.getSource() instanceof ListOperationColumnDesc){
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // 操作列根据发文状态控制完结操作的可见性
            operationColItems.stream().filter(operationColItem -> "completedisp".equals(operationColItem.getOperationKey())).forEach(operationColItem -> operationColItem.setVisible("C".equals(dispBillStatus)));

        }
        // The disablereason column shows the cached reason, which for status F rows is the stop
        // reason; rows missing from the map keep their packaged value.
        if ("disablereason".equals(fieldKey) && reasonMap.containsKey(id)) {
            event.setFormatValue(reasonMap.get(id));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Refresh and new work without a selection, so only other operations go through the
        // selection count check.
        if (!"refresh".equals(operateKey) && !"new".equals(operateKey)){
            listSelectCountCheck(this.getView(), args, getSelectedRows());
        }
        // 操作前设置选中行为当前操作行
        selectCurOpRow(operateKey);
        // 业务操作在账户和所选数据都有权限的情况下需要跳过默认校验，使用自资源权限控制批量操作
        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        List<Long> idList = listSelectedData.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        String permissionItemId =operate.getPermissionItemId();
        // The data rule comes from the fixed soecadm_dispbatch entity and the operation's
        // permission item, while the query below runs on the list's own bill form.
        QFilter qFilter = AuthorityExternalService.getDataRule("soecadm_dispbatch", permissionItemId, null, null, null);
        // Unlike in setFilter and isHasRight, this saveStatus carries no creator or modifier
        // condition, so every A or G bill passes the widened rule.
        QFilter saveStatus = new QFilter("billstatus", "=", "A").or("billstatus", "=", "G");
        if (qFilter != null) {
            String property = qFilter.getProperty();
            if (HRStringUtils.equals("dispbatchapprem.adminorg",property)) {
                qFilter.or(saveStatus);
            }else {
                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (nestFilter != null && HRStringUtils.equals(nestFilter.getProperty(), "dispbatchapprem.adminorg")) {
                            nestFilter.or(saveStatus);
                        }
                    }
                }
            }
        }
        DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{qFilter});
        List<Long> permittedIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
        boolean hasRight = true;
        // The default data-permission check is skipped only when every selected id is among the
        // ids the rule returns. Example: with 1 and 2 selected and 1 and 3 returned, id 2 fails,
        // so the default check stays.
        for (Long selectedId : idList) {
            if (!permittedIds.contains(selectedId)) {
                hasRight = false;
                break;
            }
        }
        if (hasRight) {
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
    }

    /**
     * 从跟踪页面打开时屏蔽关闭按钮，并按审批参数控制按钮可见性
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        Boolean isFromTrackPage = this.getView().getFormShowParameter().getCustomParam("isTrackDetails");
        // isTrackDetails must be a Boolean when it is set; null leaves the close buttons visible.
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage) {
            this.getView().setVisible(Boolean.FALSE, "tblclose", "tbl_close", "close");
        }
        // The approval flag switches between the OA sync button and the submit and discard
        // buttons, so exactly one of these groups is visible.
        this.getView().setVisible(!approvalFlag,"syncoa");
        this.getView().setVisible(approvalFlag,"tblsubmit","tblcustomdiscard");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        AbstractOperate operate = (AbstractOperate) args.getSource();

        String operateKey = args.getOperateKey();
        // The attachment form opens only after a successful viewattachment, and receives the focus
        // row id.
        if (operationResult != null && operationResult.isSuccess() && "viewattachment".equals(operateKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("soecadm_dispattachment");
            // 发文申请单id
            formShowParameter.setCustomParam("paramDispBatchId", this.getFocusRowPkId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
        // 自定义废弃操作成功处理: 弹出废弃原因填写弹窗
        if ("customdiscard".equals(operateKey) && !operate.getOption().containsVariable("op_is_pop") && operationResult != null) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                operationResult.setShowMessage(false);
                this.showDiscardRsnForm();
                // 清除失败行
                clearFailRow(this.getView(), this.getSelectedRows(), operationResult);
            }
        }
        // 自定义完结操作处理: 弹出完结操作弹窗
        AbstractOperate absOperate = (AbstractOperate) args.getSource();
        OperateOption option = absOperate.getOption();
        if (operationResult != null && "completedisp".equals(operateKey)&& !option.containsVariable("op_is_pop")) {
            // 有些情况，即使操作不成功，也需要通过弹窗的方式给用户提示，比如数据互斥。
            boolean success = operationResult.isSuccess();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            boolean errEmpty = operationResult.getAllErrorOrValidateInfo().isEmpty();
            boolean existMutexError = allErrorOrValidateInfo.size()==1 && DATAMUTEX.equals(((OperateErrorInfo)allErrorOrValidateInfo.get(0)).getErrorCode());
            boolean showDialog = (!success && errEmpty) || existMutexError;
            if (showDialog){
                operationResult.setShowMessage(false);
                // 弹出完结操作弹窗
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("soecadm_completedisp");
                // Reads the id that selectCurOpRow stored before the operation, so the dialog gets
                // the row the operation ran on rather than the current focus.
                String focusId = this.getView().getPageCache().get(FOCUS_ID);
                formShowParameter.setCustomParam("paramDispBatchId", focusId);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // This callback id matches closedCallBack, which refreshes the list when this
                // dialog closes.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "soecadm_completedisp"));
                this.getView().showForm(formShowParameter);
            }
        }
        // 无动作废弃后刷新列表
        if ("donothing_discard".equals(operateKey)) {
            // The list is refreshed after donothing_discard whatever its result.
            this.getView().invokeOperation("refresh");
        }
    }

    // 窗口关闭回调
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the completion dialog triggers a refresh; other closed forms are ignored.
        if ("soecadm_completedisp".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        if ("close".equals(key)) {
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            //关闭父页面
            if (parentView != null && "soecadm_displist".equals(((FormView) parentView).getFormId())) {
                parentView.close();
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        IListView iListView = (IListView)this.getView();
        ListSelectedRow currentSelectedRowInfo = iListView.getCurrentSelectedRowInfo();
        // billStatus comes from the selected list row, while isoutmsgtmpl, outmsgexam, outmsgoa
        // and dispbillstatus come from the reloaded bill.
        String billStatus = currentSelectedRowInfo.getBillStatus();
        Long primaryKey = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject[] batchs = dispBatchQueryService.queryDispBatchByIds(Collections.singletonList(primaryKey));
        // Assumes the query returns the bill for the selected key as its first element.
        DynamicObject batch = batchs[0];
        BillShowParameter parameter = event.getParameter();
        String isoutmsgtmplLoadKDString = ResManager.loadKDString("拟稿发文申请单-%s", "DispBatchBillList_0", "sihc-soecadm-formplugin",
            new Object[]{currentSelectedRowInfo.getBillNo()});
        String noIsoutmsgtmplLoadKDString = ResManager.loadKDString("正式发文-%s", "DispBatchBillList_01", "sihc-soecadm-formplugin",
            new Object[]{currentSelectedRowInfo.getBillNo()});
        boolean isOutMsgTmpl = batch.getBoolean("isoutmsgtmpl");
        parameter.setCaption(isOutMsgTmpl ? isoutmsgtmplLoadKDString : noIsoutmsgtmplLoadKDString);
        boolean outMsgExam = batch.getBoolean("outmsgexam");
        boolean oa = batch.getBoolean("outmsgoa");
        String dispBillStatus = batch.getString("dispbillstatus");
        // When isoutmsgtmpl is false, the status already on the parameter is kept. When outmsgexam
        // is true, both branches allow editing only at billStatus A or G, so for example
        // billStatus B opens read-only.
        if (isOutMsgTmpl && ! oa ) {
            if (outMsgExam){
                if (!"A".equals(billStatus) && !"G".equals(billStatus)){
                    parameter.setStatus(OperationStatus.VIEW);
                }else {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }else {
                // Without outmsgoa and without outmsgexam, only dispbillstatus A is editable.
                if ("A".equals(dispBillStatus)) {
                    parameter.setStatus(OperationStatus.EDIT);
                }else {
                    parameter.setStatus(OperationStatus.VIEW);
                }
            }
        } else if (isOutMsgTmpl) {
            if (outMsgExam){
                if (!"A".equals(billStatus) && !"G".equals(billStatus)){
                    parameter.setStatus(OperationStatus.VIEW);
                }else {
                    parameter.setStatus(OperationStatus.EDIT);
                }
            }else {
                // With outmsgoa set and no outmsgexam, every bill is editable except those in
                // dispbillstatus F or D; for example, status C opens for editing.
                parameter.setStatus("F".equals(dispBillStatus) || "D".equals(dispBillStatus) ? OperationStatus.VIEW : OperationStatus.EDIT);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The billstatus column is shown only when the approval flag is on.
        this.getView().setVisible(approvalFlag, "billstatus");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Without approval, the billstatus filter is removed from both the common and the scheme
        // filter lists, matching the hidden column.
        if (!approvalFlag) {
            commonFilterColumns.remove(new FilterColumn("billstatus"));
            schemeFilterColumns.remove(new FilterColumn("billstatus"));
        }
        Object customParam = this.getView().getFormShowParameter().getCustomParam("appremper");
        if (customParam instanceof List) {
            // With an appremper id list, dispbillstatus defaults to A through F, so G is not in
            // the default.
            FilterColumn filterColumn = args.getFilterColumn("dispbillstatus");
            if (filterColumn != null) {
                filterColumn.setDefaultValues(new Object[]{"A","B", "C", "D", "E", "F"});
            }
        }
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if (org instanceof Long|| org instanceof Integer) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            if (filterColumn != null) {
                // The org default is written as text, whether the param was a Long or an Integer.
                filterColumn.setDefaultValue(String.valueOf(org));
            }
        }
    }

    /**
     * 弹出废弃原因填写弹窗
     */
    private void showDiscardRsnForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_disablereason");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 操作前设置选中行为当前操作行
     * @param operateKey 操作标识
     */
    private void selectCurOpRow(String operateKey) {
        // Only completedisp narrows the selection. The focus id is cached as text, so a null focus
        // is stored as "null".
        if ("completedisp".equals(operateKey)){
            Object focusRowPkId = getFocusRowPkId();
            this.getView().getPageCache().put(FOCUS_ID, String.valueOf(focusRowPkId));
            BillList billList = this.getView().getControl("billlistap");
            // Keeps only the selected rows whose key equals the focus key, so the operation runs
            // on the focus row.
            int[] sucRowKey = this.getSelectedRows().stream().filter(row -> Objects.equals(focusRowPkId, row.getPrimaryKeyValue())).map(ListSelectedRow::getRowKey).mapToInt(o -> o).toArray();
            billList.selectRows(sucRowKey);
        }
    }
}
