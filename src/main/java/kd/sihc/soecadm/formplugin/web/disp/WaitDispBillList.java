/*
 * Backs the list of people waiting for a dispatch document: it narrows rows by custom parameters
 * from the opening page, pins the person name and number columns, and guards the apply and
 * record-result operations. Before those operations run, three chained predicates check the
 * selection count, a single HR management organisation and a consistent cadre-management flag, and
 * the first failure cancels the operation. After success, the succeeded ids go to a new dispatch
 * batch form whose form id depends on the isoutmsgtmpl parameter and the outmsgoa config value.
 * Clicking a batch number link loads that batch and opens it in edit or view status, depending on
 * its statuses, the current user and operate permission.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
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
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.domain.repository.permission.PermissionRepository;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.formplugin.web.common.ListSelectCountCheck;
import kd.sihc.soecadm.formplugin.web.common.OperateResultNumberConvertName;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 待发文人员列表
 */
public class WaitDispBillList extends HRCoreBaseBillList implements ListSelectCountCheck {
    //对外参数
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    //待发文人员查询服务
    private final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);
    //拟制发文查询服务
    private final DispBatchQueryService dispBatchQueryService = ServiceFactory.getService(DispBatchQueryService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        Object customParam = getView().getFormShowParameter().getCustomParam("appremper");
        Object org = getView().getFormShowParameter().getCustomParam("org");
        // When appremper is a List, rows are limited to those ids and to activity status 0, 1, 2
        // or 9; any other type, including null, adds no filter.
        if (customParam instanceof List) {
            QFilter qFilter = new QFilter("appremregid", "in", customParam)
                    .and("activitystatus", "in", Lists.newArrayList("0", "1", "2", "9"));
            event.getQFilters().add(qFilter);
        }
        // Only a Long or Integer org narrows the list by organisation; a String or null value is
        // ignored.
        if (org instanceof Long || org instanceof Integer) {
            QFilter qFilter = new QFilter("org", "=", org);
            event.getQFilters().add(qFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object customParam = getView().getFormShowParameter().getCustomParam("appremper");
        // Mirrors setFilter, so the filter panel shows by default the same activity status values
        // that the QFilter enforces.
        if (customParam instanceof List) {
            FilterColumn filterColumn = args.getFilterColumn("activitystatus");
            filterColumn.setDefaultValues(new Object[]{"0", "9", "1", "2"});
        }
        Object org = getView().getFormShowParameter().getCustomParam("org");
        if (org instanceof Long || org instanceof Integer) {
            FilterColumn filterColumn = args.getFilterColumn("org.id");
            // The filter column takes its default as a string, so an org of 100L becomes "100".
            filterColumn.setDefaultValue(String.valueOf(org));
        }
    }

    /**
     * 为人员姓名及编号列设置固定列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only the two person columns are marked fixed; every other column is left as it comes.
        args.getListColumns().stream().filter(
                        v -> HRStringUtils.equals(v.getListFieldKey(), "appremper.person.name") || HRStringUtils.equals(v.getListFieldKey(), "appremper.person.number"))
                .forEach(v -> v.setFixed(true));
    }

    /**
     * 按钮校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both operations work on several rows at once, so they share the same checks, and other
        // keys pass through. The predicates are joined with and, which stops at the first false,
        // so a failed count check shows only its own message and skips the query run by
        // crossPersonnel.
        if ("applydispbatch".equals(operateKey) || "inputdispresult".equals(operateKey)) {
            /*选中行数校验*/
            selectDataCountCheck
                    /*必须是同一人事管理组织*/
                    .and(orgValidate)
                    /*必须是同一干部管理权*/
                    .and(crossPersonnel)
                    .test(args);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opener may pass isoutmsgtmpl; when it is absent, the value comes from the
        // isoutmsgtmpl config parameter.
        Boolean param = getView().getFormShowParameter().getCustomParam("isoutmsgtmpl");
        if (param == null){
           param=(Boolean) new OutParamConfigService().getConfigParamVal("isoutmsgtmpl");
        }
        // Exactly one of the two buttons is visible: tblapply when the value is true,
        // inputdispresult when it is false.
        getView().setVisible(param,"tblapply");
        getView().setVisible(!param,"inputdispresult");
    }

    /**
     * Passes only when listSelectCountCheck returns false; the negation fits the and-chain, where
     * true means go on to the next check.
     */
    private final Predicate<BeforeDoOperationEventArgs> selectDataCountCheck = args -> !listSelectCountCheck(getView(), args, getSelectedRows());

    /**
     * 所选数据的人事管理组织必须一致
     */
    Predicate<BeforeDoOperationEventArgs> orgValidate = args -> {
        LocaleString operateName = getOperateName(args);
        // Collects the distinct main org ids of the selection; for example, rows from orgs 10, 10
        // and 20 give {10, 20}, size 2, so the operation is cancelled with a tip naming it.
        Set<Long> orgIds = getSelectedRows().stream().map(ListSelectedRow::getMainOrgId).collect(Collectors.toSet());
        if (orgIds.size() > 1) {
            getView().showTipNotification(String.format(ResManager.loadKDString("仅相同“人事管理组织”的待发文人员允许%s。", "WaitDispBillList_2", "sihc-soecadm-opplugin", new Object[0]), operateName));
            // Cancelling the args stops the operation itself, and returning false stops the rest
            // of the chain.
            args.setCancel(true);
            return false;
        }
        return true;
    };

    /**
     * 所选数据中同时存在跨干部管理权和非跨干部管理权的人员时不允许操作
     */
    Predicate<BeforeDoOperationEventArgs> crossPersonnel = args -> {
        LocaleString operateName = getOperateName(args);
        // Primary keys of the selected rows are cast to Long and reloaded, so that the
        // isacrpersonnel flag is read from the loaded records.
        List<Long> waitDispatchIds = getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());

        DynamicObject[] waitDispatchObjs = waitDispQueryService.queryByIds(waitDispatchIds);
        Set<String> crossPersonnel = Arrays.stream(waitDispatchObjs).map(obj -> obj.getString("isacrpersonnel")).collect(Collectors.toSet());
        // Rejects only a mix that includes "1": {"1","0"} is cancelled, while {"1"} alone or {"0"}
        // alone passes.
        if (crossPersonnel.size() > 1 && crossPersonnel.contains("1")) {
            getView().showTipNotification(String.format(ResManager.loadKDString("仅相同“干部管理权”的待发文人员允许“%s”。", "WaitDispBillList_3", "sihc-soecadm-formplugin", new Object[0]), operateName));
            args.setCancel(true);
            return false;
        }
        return true;
    };

    /**
     * 申请或录入成功后打开新增发文申请单
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Result messages are converted for every operation, before the key is checked.
        OperateResultNumberConvertName.processOperateInfoMessage(args, "soecadm_waitdisp");
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("applydispbatch".equals(operateKey) || "inputdispresult".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            //判断执行成功统计信息
            if (!operationResult.getSuccessPkIds().isEmpty()) {
                operationResult.setShowMessage(false);
                showDispBatchForm(successPkIds);
            }
        }

    }


    @Override
    @ExcludeGeneratedReport
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getOperationKey();
        // On close, the parent page is closed too, but only when it is a soecadm_displist form;
        // sendFormAction sends the parent's queued actions, including the close, through this
        // view.
        if ("close".equals(key)) {
            IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (parentView != null && "soecadm_displist".equals(((FormView) parentView).getFormId())) {
                parentView.close();
                getView().sendFormAction(parentView);
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 字段名称
        String fieldName = args.getFieldName();
        IListView iListView = (IListView) getView();
        // The focused row's primary key identifies the wait-dispatch record to load.
        Long id = (Long) iListView.getFocusRowPkId();
        if ("dispbatchnumber".equals(fieldName)) {
            // The default link handling is cancelled so only the batch form opened below appears;
            // if the record or its batch cannot be loaded, nothing opens.
            args.setCancel(true);
            DynamicObject[] waitDisps = waitDispQueryService.queryByIds(Collections.singletonList(id));
            if (!ArrayUtils.isEmpty(waitDisps)) {
                long dispBatchId = waitDisps[0].getLong("dispbatchid");
                //根据拟制发文批次id获取批次详细信息
                DynamicObject[] batchByIds = dispBatchQueryService.queryDispBatchByIds(Collections.singletonList(dispBatchId));
                if (!ArrayUtils.isEmpty(batchByIds)) {
                    //拟制发文批次
                    DynamicObject batchObj = batchByIds[0];
                    //单据状态：暂存或待重新提交时仅修改人可查看
                    String billStatus = batchObj.getString("billstatus");
                    // ownStatus is true for bill status A or G. In those statuses, a user who is
                    // not the batch's modifier gets a tip and no form.
                    boolean ownStatus = "A".equals(billStatus) || "G".equals(billStatus);
                    if (ownStatus && (UserServiceHelper.getCurrentUserId() != batchObj.getDynamicObject("modifier").getLong("id"))) {
                        getView().showTipNotification(ResManager.loadKDString("拟制发文状态为暂存/待重新提交时，仅修改人是自己的单据允许查看、修改。", "WaitDispBillList_5", "sihc-soecadm-formplugin", new Object[0]));
                        return;
                    }

                    //公文平台发文状态
                    String dispBillStatus = batchObj.getString("dispbillstatus");
                    boolean outMsgExam = batchObj.getBoolean("outmsgexam");
                    //是否OA办文
                    boolean oa = batchObj.getBoolean("outmsgoa");

                    //是否拟制发文
                    Boolean isOutMsgTmpl = batchObj.getBoolean("isoutmsgtmpl");
                    OperationStatus status;

                    // For a template batch without OA, EDIT needs outmsgexam with ownStatus, or,
                    // without outmsgexam, dispatch status A. For a template batch with OA, EDIT
                    // needs either no outmsgexam and a dispatch status other than F or D, or
                    // outmsgexam with ownStatus. A direct dispatch is EDIT only under ownStatus.
                    // Every other case is VIEW.
                    if (isOutMsgTmpl && !oa) {//拟制发文  非oa 办文
                        if (outMsgExam) {
                            if (ownStatus) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        } else {
                            if ("A".equals(dispBillStatus)) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        }
                    } else if (isOutMsgTmpl) {//拟制发文 oa 办文
                        // For example, outmsgexam false with dispatch status C gives EDIT here,
                        // while status F or D gives VIEW.
                        if (!outMsgExam) {
                            if (!("F".equals(dispBillStatus)) && !("D".equals(dispBillStatus))) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        } else {
                            if (ownStatus) {
                                status = OperationStatus.EDIT;
                            } else {
                                status = OperationStatus.VIEW;
                            }
                        }
                    } else {//非拟制发文 正式发文
                        if (ownStatus) {
                            status = OperationStatus.EDIT;
                        } else {
                            status = OperationStatus.VIEW;
                        }
                    }


                    //表单id
                    String formId = !(isOutMsgTmpl) ? "soecadm_dispbatchdirect"
                            : (oa ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa");
                    // 构造表单参数
                    BillShowParameter showParameter = getBillShowParameter(status);
                    showParameter.setFormId(formId);

                    // 判断是否存在编辑权限
                    boolean isPermExists = PermissionRepository.getInstance().checkOperatePermission(formId, "QXX0003");
                    // EDIT remains only when the computed status is EDIT and the user holds
                    // permission item QXX0003 on that form; for example, EDIT without that
                    // permission opens in VIEW.
                    showParameter.setStatus((isPermExists && status == OperationStatus.EDIT) ? OperationStatus.EDIT : OperationStatus.VIEW);

                    showParameter.setPkId(dispBatchId);
                    // The page id joins the batch id and the current user id as text; for example,
                    // batch 123 and user 45 give "12345", so the same batch gets a different page
                    // id for a different user.
                    showParameter.setPageId(String.valueOf(dispBatchId) + RequestContext.get().getCurrUserId());
                    String dispBatchNumber = waitDisps[0].getString("dispbatchnumber");
                    String isoutmsgtmplLoadKDString = ResManager.loadKDString("拟制发文申请单-%s", "DispBatchBillList_0", "sihc-soecadm-formplugin", new Object[]{dispBatchNumber});
                    String noIsoutmsgtmplLoadKDString = ResManager.loadKDString("正式发文-%s", "DispBatchBillList_01", "sihc-soecadm-formplugin", new Object[]{dispBatchNumber});
                    // The caption follows the batch's isoutmsgtmpl flag: true gives the
                    // drafting-application title and false the formal-dispatch title, each with
                    // the batch number.
                    showParameter.setCaption(isOutMsgTmpl ? isoutmsgtmplLoadKDString : noIsoutmsgtmplLoadKDString);
                    //修改人本人打开时授予权限
                    if ("A".equals(dispBillStatus) || "G".equals(billStatus)) {
                        if (UserServiceHelper.getCurrentUserId() == batchObj.getDynamicObject("modifier").getLong("id")) {
                            showParameter.setHasRight(Boolean.TRUE);
                        }
                    }
                    getView().showForm(showParameter);
                }

            }
        }
    }


    /**
     * 初始化showParameter
     */
    private BillShowParameter getBillShowParameter(OperationStatus operationStatus) {
        // 构造表单参数
        BillShowParameter showParameter = new BillShowParameter();
        // 拟制发文是否使用办文配置开启
        Boolean outMsgOa = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
        //是否拟制发文
        Boolean isOutMsgtmpl = getView().getFormShowParameter().getCustomParam("isoutmsgtmpl");
        if (isOutMsgtmpl == null) {
            isOutMsgtmpl = (Boolean) outParamConfigService.getConfigParamVal("isoutmsgtmpl");
        }

        // The form id follows the list's own isoutmsgtmpl parameter (else the config): false gives
        // the direct form, and true gives the OA or non-OA form depending on the outmsgoa config.
        if (!isOutMsgtmpl) {
            //正式  直接发文
            showParameter.setFormId("soecadm_dispbatchdirect");
        } else {
            //拟制  办文
            showParameter.setFormId(outMsgOa ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa");
        }
        // The form opens in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null status leaves the parameter's default status unchanged.
        if (operationStatus != null) {
            showParameter.setStatus(operationStatus);
        }
        return showParameter;
    }


    /**
     * 获取操作名称
     */
    private static LocaleString getOperateName(BeforeDoOperationEventArgs args) {
        // The operation name shown in the tip texts is taken from the operation that raised the
        // event.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        return operate.getOperateName();
    }


    /**
     * 待发文去发文申请
     *
     * @param listSelectedData 待发文数据ids
     */
    private void showDispBatchForm(List<Object> listSelectedData) {
        BillShowParameter showParameter = new BillShowParameter();
        // 待发文数据ids
        showParameter.setCustomParam("waitdisp", listSelectedData);
        //是否拟制发文
        showParameter.setCustomParam("isoutmsgtmpl", getView().getFormShowParameter().getCustomParam("isoutmsgtmpl"));

        // The org is read from the first selected row; orgValidate ran before the operation and
        // required all selected rows to share one org.
        Long orgId = getSelectedRows().get(0).getMainOrgId();
        showParameter.setCustomParam("org", orgId);
        showParameter.setCaption(ResManager.loadKDString("新增拟制发文申请单", "WaitDispBillList_0", "sihc-soecadm-formplugin", new Object[0]));
        // 修改参数
        showParameter.setStatus(OperationStatus.ADDNEW);

        // 拟制发文是否使用办文配置开启
        Boolean outMsgOa = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
        //是否拟制发文
        Boolean isOutMsgtmpl = getView().getFormShowParameter().getCustomParam("isoutmsgtmpl");
        if (isOutMsgtmpl == null) {
            isOutMsgtmpl = (Boolean) outParamConfigService.getConfigParamVal("isoutmsgtmpl");
        }

        // No batch exists yet, so the form id is chosen as in getBillShowParameter, from the
        // list's parameter and the outmsgoa config.
        if (!isOutMsgtmpl) {//正式  直接发文
            showParameter.setFormId("soecadm_dispbatchdirect");
        } else { //拟制  办文
            showParameter.setFormId(outMsgOa ? "soecadm_dispbatchoa" : "soecadm_dispbatchnooa");

        }
        // ADDNEW status with the waitdisp ids lets the opened form start a new batch for exactly
        // the rows that succeeded.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }


}
