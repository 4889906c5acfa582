/*
 * Drives a list of people awaiting evaluation. Custom params from the opener (appremregid, org)
 * narrow the query in setFilter, and filterContainerInit sets matching filter defaults. A click on
 * the demevalno link opens either the linked evaluation bill or its task tracking list. The
 * tbl_inpdemeval operation is checked in beforeDoOperation (row count, one org, consistent
 * isacrpersonnel). On success, afterDoOperation opens a new soecadm_demeval bill seeded with the
 * successful ids. The two query services are static, so every instance of this list shares them.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

/**
 * @Description 待评测人员单据表单
 */
public class DemEvalPerBillList extends HRCoreBaseBillList {

    /**
     * Upper bound checked in initDemEvalHandle: 200 selected rows pass, 201 cancel the operation.
     */
    private static final Integer MAX_SELECTED_LIST = 200;
    /**
     * demEvalPerQueryService is used only to load the selected rows in initDemEvalHandle, and
     * demEvalQueryService only to find the evaluation behind a clicked row.
     */
    private static final IDemEvalPerQueryService demEvalPerQueryService = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // When appremregid is passed, rows are limited to it and to activitystatus 0 to 3, the
        // same four values filterContainerInit sets as defaults, so the query and the filter panel
        // agree.
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            QFilter qFilter = new QFilter("appremregid", "=", appRemRegId).and("activitystatus",
                    "in", Lists.newArrayList("0", "1", "2", "3"));
            event.getQFilters().add(qFilter);
        }
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        // The org filter applies only when the param is a Long or Integer; any other type, such as
        // a String, adds no org condition here.
        if (Objects.nonNull(org) && (org instanceof Long || org instanceof Integer)) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        if (Objects.nonNull(org)) {
            // The default is set as text, so an org param of 123L shows as "123"; this runs for
            // any non-null org, whatever its type.
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            filterColumn.setDefaultValue(String.valueOf(org));
        }
        Object appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        if (Objects.nonNull(appRemRegId)) {
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0","1","2","3"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("close".equals(evt.getOperationKey())) {
            // The parent reference is taken before closing because it is still needed afterwards
            // to send the pending actions that refresh it.
            IFormView parentView = this.getView().getParentView();
            parentView.close();
            //关闭后刷新上级页面数据
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 评测单据自定义跳转
     * @param args HyperLinkClickArgs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the demevalno link is taken over; cancelling stops the default opening of the row's
        // bill. The focused row id is this list's own key, used to look up the linked evaluation,
        // and if none is found nothing opens.
        if ("demevalno".equals(args.getFieldName())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            Long demEvalPerId = (Long) listView.getFocusRowPkId();
            DynamicObject demEval = demEvalQueryService.getDemEvalByPerId(demEvalPerId);
            if (Objects.isNull(demEval)) {
                return;
            }
            // 评测状态（1.暂存）
            String status = demEval.getString("evaltaskstatus");
            long billId = (Long) listView.getFocusRowPkId();
            // Only status "1" opens the bill; any other value, including a null status, opens the
            // tracking list.
            if ("1".equals(status)) {
                showDemEvalHandle(demEval, billId);
            } else {
                showEvalTaskHandle(demEval, billId);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // initDemEvalHandle may cancel the operation, and then afterDoOperation gets no success
        // ids for it.
        if ("tbl_inpdemeval".equals(operate.getOperateKey())) {
            initDemEvalHandle(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("tbl_inpdemeval".equals(args.getOperateKey())) {
            // 成功
            if (0 != args.getOperationResult().getSuccessPkIds().size()) {
                args.getOperationResult().setShowMessage(false);
                showDemEvalFormHandle(args);
            } else {
                // 失败
                OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_demevalper");
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only the fullnumber column is marked fixed; every other column keeps its settings.
        args.getListColumns().stream().filter(column -> HRStringUtils.equals(column.getListFieldKey(), "fullnumber")).forEach(column -> column.setFixed(true));
    }

    /**
     * 弹出列表
     * @param demEval 民主测评
     * @param billId 当前行主键
     */
    private void showEvalTaskHandle(DynamicObject demEval, long billId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_evaltracklist");
        // The page id joins this list's page id with the row id, so each row gets its own tracking
        // tab, and clicking the same row again gives the same page id.
        formShowParameter.setPageId(this.getView().getPageId() + "soecadm_evaltracklist" + billId);
        // The tracking list is keyed by the id of the evaluation's evaltask reference, not by the
        // evaluation itself.
        formShowParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin", demEval.getString("billno"));
        formShowParameter.setCaption(caption);
        Boolean isFromFlow = (Boolean) this.getView().getFormShowParameter().getCustomParam("isFromFlow");
        // A missing isFromFlow counts as false. When the grandparent view is soecadm_flowconfirm,
        // the form is shown from the view above it before the grandparent is closed, so the new
        // tab's owner stays open.
        if (Objects.nonNull(isFromFlow) && isFromFlow) {
            // 判断流程层数
            String flowPageEntityId = this.getView().getParentView().getParentView().getEntityId();
            if ("soecadm_flowconfirm".equals(flowPageEntityId)) {
                this.getView().getParentView().getParentView().getParentView().showForm(formShowParameter);
                // 关闭两层
                this.getView().getParentView().getParentView().close();
                // 关闭后刷新上级页面数据
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            } else {
                this.getView().showForm(formShowParameter);
            }
        } else {
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 弹出单据
     * @param demEval 民主测评
     * @param billId 当前行主键
     */
    private void showDemEvalHandle(DynamicObject demEval, long billId) {
        // 　评测单据暂存状态且修改人是当前用户
        if (demEval.getDynamicObject("modifier").getLong("id") != UserServiceHelper.getCurrentUserId()) {
            // Reached when the draft's modifier is not the current user: a tip is shown and
            // nothing opens.
            this.getView().showTipNotification(ResManager.loadKDString("测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。",
                    "DemEvalPerList_2", "sihc-soecadm-formplugin"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("soecadm_demeval");
        showParameter.setPkId(demEval.getLong("id"));
        // Same page id scheme as the tracking list, so each row maps to one bill tab.
        showParameter.setPageId(this.getView().getPageId() + "soecadm_demeval" + billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin", demEval.getString("billno"));
        // 判断权限
        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("soecadm").getId(),
                "soecadm_demeval", "4715a0df000000ac");
        // The bill starts in EDIT and drops to VIEW when the permission check above fails; the
        // permission item id is passed through unchanged.
        showParameter.setStatus(OperationStatus.EDIT);
        if (!modifyPerm) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    /**
     * 开启民主测评单据
     * @param args 操作后事件参数
     */
    private void showDemEvalFormHandle(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        List<Object> successPkIdList = operationResult.getSuccessPkIds();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setFormId("soecadm_demeval");
        // Every successful row id goes to the new ADDNEW bill as one list under demevalperid, so
        // one bill covers all rows that passed.
        showParameter.setCustomParam("demevalperid", successPkIdList);
        OpenStyle openStyle = showParameter.getOpenStyle();
        // The open style is only set when getOpenStyle returns a value; with null the form opens
        // with its default style.
        Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.MainNewTabPage));
        this.getView().showForm(showParameter);
    }

    /**
     * 初始化测评任务验证: 选择数量上限、人事管理组织须相同、不能跨干部管理权
     */
    private void initDemEvalHandle(BeforeDoOperationEventArgs args) {
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowList = listView.getSelectedRows();
        // The size check runs before any query, so an oversized selection never loads rows.
        if (MAX_SELECTED_LIST < selectedRowList.size()) {
            listView.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。",
                    "OperateExecutionApplicationService_0", "sihc-soecadm-business", MAX_SELECTED_LIST));
            args.setCancel(true);
            return;
        }
        // 待评测人关联民主测评(开启时)
        List<Long> selectedIdList = selectedRowList.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        List<DynamicObject> demEvalPerList = demEvalPerQueryService.getDemEvalPerByIdList(selectedIdList);
        // "人事管理组织"须相同
        long orgCount = demEvalPerList.stream().map(demEvalPer -> demEvalPer.get("org.id")).distinct().count();
        if (orgCount > 1) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            this.getView().showTipNotification(ResManager.loadKDString("仅相同“人事管理组织”的待测评人员允许“%s”。",
                    "DemEvalPerList_0", "sihc-soecadm-formplugin", operate.getOperateName()));
            args.setCancel(true);
            return;
        }
        // 干部管理权(isacrpersonnel)为空时按"3"处理
        List<String> crossPersonnelList = demEvalPerList.stream().map(demEvalPer -> {
            String evalPerString = demEvalPer.getString("isacrpersonnel");
            return HRStringUtils.isEmpty(evalPerString) ? "3" : evalPerString;
        }).distinct().collect(Collectors.toList());
        // 干部管理权数量 > 1 && 包含“是”
        if (crossPersonnelList.size() > 1 && crossPersonnelList.contains("1")) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            this.getView().showTipNotification(ResManager.loadKDString("仅相同“干部管理权”的待测评人员允许“%s”。",
                    "DemEvalPerList_1", "sihc-soecadm-formplugin", operate.getOperateName()));
            args.setCancel(true);
        }
    }
}
