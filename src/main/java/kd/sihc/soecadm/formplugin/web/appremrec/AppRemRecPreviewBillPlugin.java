/*
 * Shows a preview page for one soecadm_appremrec record, identified by the "id" custom parameter.
 * The record is rendered through a print template in an iframe, its workflow approval history is
 * listed, and toolbar items let the user edit it, submit it for approval, view the flow chart or
 * export a Word file. The selected template's id string is kept in the page cache under
 * "printtplid": afterCreateNewData and propertyChanged write it, the preview reads it, and
 * executeSubmitOperate saves it onto the record after a successful submit. afterBindData decides
 * button visibility, in order, from the bill status, the parameter config, the user's permissions
 * and the entry source. An export is checked first in beforeDoOperation, then built and downloaded
 * in afterDoOperation.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.domain.config.ParamConfigService;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.DownLoadWordDomainService;
import kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.business.domain.word.impl.DownLoadWordDomainServiceImpl;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soecadm.business.application.external.PrintTemplateExternalService;
import kd.sihc.soecadm.business.application.service.appremrec.impl.AppRemRecApplicationService;
import kd.sihc.soecadm.business.domain.standardformtpl.StandardFormTplService;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 任职记录预览单据
 */
public class AppRemRecPreviewBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Permission item ids passed to PermissionServiceHelper.checkPermission for the submit button
     * and the export button. The export value is also written as a literal when the download URL
     * is built.
     */
    private static final String ITEM_SUBMIT_FOR_APPROVAL = "3MU2K63F5P5Q";
    private static final String ITEM_EXPORT_DOCX_FOR_APPROVAL = "4O+KLU90K5IE";
    /**
     * These services are static, so every open instance of this form shares them and they must not
     * hold per-form state.
     */
    private static final AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory.getService(AppRemRegFormService.class);
    private static final AppRemRecApplicationService appRemRecService = ServiceFactory.getService(AppRemRecApplicationService.class);
    /**
     * Word文档下载领域层服务
     */
    private static final DownLoadWordDomainService DOWNLOAD_WORD_DOMAINSERVICE = new DownLoadWordDomainServiceImpl();

    /**
     * 标准范本模板领域层服务
     */
    private static final StandardFormTplService STANDARDFORM_TPL_SERVICE = new StandardFormTplService();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit printTemplate = this.getView().getControl("printtemplate");
        printTemplate.addBeforeF7SelectListener(this);
    }

    /**
     * 1.设置打印模板并预览
     * 2.填充审批记录组件
     *
     * @param e {@link EventObject}
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Precondition: the caller passes "id" as a Long. Every method here reads it back with the
        // same cast.
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        String printTemplateId = "";
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=", appRemRecId));
        String billStatus = appRemRecDy.getString("billstatus");
        // In status A or G the template comes from the caller's "printtplid" parameter. In any
        // other status it comes from the id saved on the record by executeSubmitOperate, so a
        // submitted record previews with the template it was submitted under.
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            printTemplateId = (String) this.getView().getFormShowParameter().getCustomParam("printtplid");
        } else {
            printTemplateId = appRemRecDy.getString("printtemplateid");
        }

        // If neither source gives a template id, the F7 stays empty and the iframe is given no
        // source.
        if (ObjectUtils.isNotEmpty(printTemplateId)) {
            // 设置基础资料默认值
            this.getModel().setValue("printtemplate", PrintTemplateExternalService.getIdByTemplateId("soecadm_appremrec", printTemplateId));
            // Caching here means a later submit saves this template even if the user never touches
            // the F7.
            this.getPageCache().put("printtplid", printTemplateId);
            this.setAppRemRecPriViewUrl(printTemplateId);
        }

        // Approval history is loaded by the record id as a string, whatever the bill status.
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(appRemRecId.toString());
        ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
        approvalRecord.setArData(allApprovalRecord);
    }

    /**
     * 设置是否可见
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        // Order matters: only setVisibleByBillStatus can show bar_edit and bar_submit, and the
        // later steps can only hide them. If it ran last, its showing would undo their hiding.
        this.setVisibleByBillStatus();
        this.setVisibleByConfig();
        this.setVisibleByPerm();
        this.setVisibleByMsgCenter();
    }

    /**
     * 判断是否为待处理页签/已处理页签进入
     */
    private void setVisibleByMsgCenter() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        // With no "type" parameter, the visibility set by the earlier steps is left as it is.
        if (ObjectUtils.isEmpty(type)) {
            return;
        }
        // For "toHandle", the two panels are hidden only while the record is in status B.
        // "handled" hides them always, and "applyed" also hides the template F7, the edit and
        // submit items and refresh.
        if ("toHandle".equals(type)) {
            Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=", appRemRecId));
            String billStatus = appRemRecDy.getString("billstatus");
            if ("B".equals(billStatus)) {
                getView().setVisible(false, "flexpanelap", "flexpanelap3");
            }
        }

        if ("handled".equals(type)) {
            getView().setVisible(false, "flexpanelap", "flexpanelap3");
        }
        if ("applyed".equals(type)) {
            getView().setVisible(false, "printtemplate", "flexpanelap3", "bar_edit", "bar_submit", "refresh");
        }
    }

    /**
     * 按照操作权限显示操作
     */
    private void setVisibleByPerm() {
        // 修改
        boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");
        // itemClick repeats this same modify check before it opens the edit view.
        if (!modifyPerm) {
            this.getView().setVisible(false, "bar_edit");
        }

        // 提交审批
        boolean submitForApprovalPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", ITEM_SUBMIT_FOR_APPROVAL);
        if (!submitForApprovalPerm) {
            this.getView().setVisible(false, "bar_submit");
        }

        // 导出Word
        boolean exportPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", ITEM_EXPORT_DOCX_FOR_APPROVAL);
        // Unlike the two checks above, this call can also show the export item, so its visibility
        // follows the permission both ways.
        this.getView().setVisible(exportPerm, "bar_exportdocx");
    }

    /**
     * 根据单据状态设置按钮是否可见
     * 1.单据状态是暂存/打回时
     * 查看流程图按钮不可见，修改、提交按钮可见
     * 打回时电子签批面板可见
     * 基建打印模板可编辑
     * 2.单据状态非暂存/打回时
     * 查看流程图按钮、电子签批面板可见，修改、提交按钮不可见
     * 基建打印模板不可编辑
     */
    private void setVisibleByBillStatus() {
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid", new QFilter("id", "=", appRemRecId));
        String billStatus = appRemRecDy.getString("billstatus");
        // Status A or G is the editable path. flexpanelap3 is shown only in G.
        if ("A".equals(billStatus) || "G".equals(billStatus)) {
            this.getView().setVisible(false, "bar_viewflowchart");
            this.getView().setVisible("G".equals(billStatus), "flexpanelap3");
            this.getView().setVisible(true, "bar_edit", "bar_submit");
            this.getView().setEnable(true, "printtemplate");
        } else {
            // In every other status the template is locked, and the retractview and spreadview
            // items are toggled to show only spreadview.
            this.getView().setVisible(true, "bar_viewflowchart", "flexpanelap3");
            this.getView().setVisible(false, "bar_edit", "bar_submit");
            this.getView().setEnable(false, "printtemplate");
            this.getView().setVisible(false, "retractview");
            this.getView().setVisible(true, "spreadview");
        }
    }

    /**
     * 根据任免录参数配置设置按钮是否可见
     * 未启用审批时，提交审批按钮不可见
     */
    private void setVisibleByConfig() {
        DynamicObject configDyn = ParamConfigService.getInstance().getConfigDyn();
        boolean recexam = configDyn.getBoolean("recexam");
        // When the recexam flag is off, the submit item is hidden whatever the status.
        if (!recexam) {
            //如果不启动审批流则关闭提交审批
            this.getView().setVisible(false, "bar_submit");
        }
    }

    /**
     * 前置校验
     * 修改、提交操作校验单据状态
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // The record is re-queried on each click, so a status or termination that changed after
        // the page opened is still caught.
        DynamicObject appRemRecDy = appRemRecService.queryOne("billstatus, printtemplateid, appremregid", new QFilter("id", "=", appRemRecId));
        // A terminated registration is checked before the bill status. Item keys other than
        // bar_edit and bar_submit pass through both branches untouched.
        if (appRemRegQueryService.isAppRemRegTerminate(appRemRecDy.getLong("appremregid"))) {
            if ("bar_edit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("任免登记已终止，无法修改。", "AppRemRecPreviewBillPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if ("bar_submit".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("任免登记已终止，无法提交审批。", "AppRemRecPreviewBillPlugin_1", "sihc-soecadm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else {
            String billStatus = appRemRecDy.getString("billstatus");
            // Example: status B and bar_edit gives a tip, the click is cancelled, and itemClick
            // never runs.
            if (!("A".equals(billStatus) || "G".equals(billStatus))) {
                if ("bar_edit".equals(itemKey)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许修改。", "AppRemRecPreviewBillPlugin_2", "sihc-soecadm-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else if ("bar_submit".equals(itemKey)) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅单据状态为暂存/待重新提交的单据允许提交。", "AppRemRecPreviewBillPlugin_3", "sihc-soecadm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_edit".equals(itemKey)) {
            // 修改
            boolean modifyPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", "4715a0df000000ac");
            // Without the permission the click silently does nothing.
            if (!modifyPerm) {
                return;
            }
            APP_REM_REG_FORM_SERVICE.showAppRemRecEditView(this.getView());
        } else if ("refresh".equals(itemKey)) {
            this.getView().invokeOperation("refresh");
        } else if ("bar_submit".equals(itemKey)) {
            // 提交
            this.submit();
        } else if ("bar_viewflowchart".equals(itemKey)) {
            // 查看流程图
            Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
            // Opens the flow chart for this record against the current page.
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), appRemRecId);
        }
    }

    /**
     * 1.按钮操作时，校验是否有按钮权限
     * 2.校验基建打印模板是否有效
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate op = (FormOperate) args.getSource();
        // Only the exportdocx operation is guarded here; every other operation passes through
        // unchanged.
        if (HRStringUtils.equals(op.getOperateKey(), "exportdocx")) {
            boolean exportPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    AppMetadataCache.getAppInfo("soecadm").getId(), "soecadm_appremrec", ITEM_EXPORT_DOCX_FOR_APPROVAL);
            // The permission check and the template check run independently, so both notifications
            // can appear, and either one cancels the operation.
            if (!exportPerm) {
                getView().showErrorNotification(ResManager.loadKDString("无“干部选拔任用工作纪实表”的“%s”的权限，请联系管理员。", "AppRemRecPreviewBillPlugin_7", "sihc-soecadm-formplugin", new Object[]{op.getOperateName()}));
                args.setCancel(true);
            }
            // queryTpl gives null when the F7 is empty or the domain service finds no template for
            // it.
            if (null == queryTpl(this.getModel().getValue("printtemplate"))) {
                getView().showErrorNotification(
                        ResManager.loadKDString("未找到符合条件的“文件模板”，无法“%s”。", "AppRemRecPreviewBillPlugin_8", "sihc-soecadm-formplugin", new Object[]{op.getOperateName()}));
                args.setCancel(true);
            }
        }
    }

    /**
     * 生成Word逻辑
     * 前置：
     * 1.关联基建打印模板为空时
     * 异常提示信息：未找到符合条件的“文件模板”，无法“导出Word”。
     * 查询基建打印模板没有值，则不做业务处理
     * 后置：
     * 1.查询关联的基建打印模板的id、附件id
     * 2.通过文件模板id，查询关联的文件模板
     * 3.组装Word文档及其相关信息
     * 4.下载文件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Runs only after a successful exportdocx. The template is looked up again here because
        // nothing is carried over from beforeDoOperation.
        if (HRStringUtils.equals(key, "exportdocx") && result.isSuccess()) {
            Pair<Long, List<String>> attachIdMapFields = queryTpl(this.getModel().getValue("printtemplate"));
            // Guards against the template being cleared between the check and the completion, so
            // no download is attempted.
            if (Objects.isNull(attachIdMapFields)) {
                return;
            }
            // The left value is the Word template id, used to load the template. The whole pair is
            // then passed on to build the download request.
            Long wordTplId = attachIdMapFields.getLeft();
            DynamicObject wordTpl = WordFileTmpRepository.getInstance().loadSingle(wordTplId);
            DownLoadWordBO downLoadWordBO = STANDARDFORM_TPL_SERVICE.getDownLoadWordBoListForAppRemRec((Long) this.getView().getFormShowParameter().getCustomParam("id"), attachIdMapFields, wordTpl);
            // The service takes a list, so the single request is wrapped, and the "data" entry of
            // the first result is read back.
            List<Map<String, Object>> loadFileList = DOWNLOAD_WORD_DOMAINSERVICE.downLoadFile(Collections.singletonList(downLoadWordBO));
            DownLoadResultBO data = (DownLoadResultBO) loadFileList.get(0).get("data");
            // If there is no result data or no file path, no download happens and no message is
            // shown.
            if (Objects.nonNull(data) && HRStringUtils.isNotEmpty(data.getFilePath())) {
                String filePath = data.getFilePath();
                DisposableUrlParam param = new DisposableUrlParam();
                param.setEntityNum("soecadm_appremrec");
                param.setPath(filePath);
                param.setPermItem("4O+KLU90K5IE");//权限项id
                param.setPkId(0L);
                // Builds an attachment URL for the generated file path, scoped to the entity and
                // the export permission item, and hands it to the client for download.
                String cacheUrlNew = AttachmentServiceHelper.genCustomAttachUrl(param);
                this.getView().download(cacheUrlNew);
            }
        }
    }

    private void submit() {
        // Unlike beforeItemClick, the registration id here comes from the "appremregid" custom
        // parameter, not from the record, and must be a Long.
        Long appRemRegId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");
        DynamicObject appRemReg = appRemRegQueryService.getAppRemRegInfo(appRemRegId);
        String appRemStatus = appRemReg.getString("appremstatus");
        // In status B the user must confirm first. Callback id "submit" routes the answer to
        // confirmCallBack; any other status submits at once.
        if ("B".equals(appRemStatus)) {
            this.getView().showConfirm(ResManager.loadKDString("任免登记还未完成，确定要提交审批吗？",
                    "AppRemRecPreviewBillPlugin_4", "sihc-soecadm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("submit", this));
        } else {
            this.executeSubmitOperate();
        }
    }

    /**
     * 执行提交
     * 同时提交流程，保存打印模板
     */
    private void executeSubmitOperate() {
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("soecadm_appremrec");
        // The full entity is loaded, not the narrow queryOne projection, so the same object can be
        // submitted and then written back with the template id.
        DynamicObject appRemRecDy = helper.loadSingle(appRemRecId);
        // Submits through the platform operation, so validation failures come back in the result
        // instead of as exceptions.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "soecadm_appremrec", new DynamicObject[]{appRemRecDy}, OperateOption.create());
        // 执行提交操作
        if (submitResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交审批成功。",
                    "AppRemRecPreviewBillPlugin_5", "sihc-soecadm-formplugin", new Object[0]));
            // 保存打印模板
            String printTemplateId = this.getPageCache().get("printtplid");
            // The template id is written only after a successful submit. It comes from the page
            // cache filled by afterCreateNewData or propertyChanged.
            appRemRecDy.set("printtemplateid", printTemplateId);
            helper.updateOne(appRemRecDy);

            // Refreshing reloads the record, so the status-driven visibility in afterBindData runs
            // again.
            this.getView().invokeOperation("refresh");

            // 判断是不是从消息中心进入预览
            Object type = this.getView().getFormShowParameter().getCustomParam("type");
            // When "type" is present, the parent page is closed after submitting.
            if (ObjectUtils.isNotEmpty(type)) {
                this.getView().getParentView().close();
                // The close targets the parent view, so that view's pending actions are sent along
                // with this response.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            // 显示校验错误信息
            this.getView().showOperationResult(submitResult);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the "submit" callback submits; any other answer leaves the record as it
        // was.
        if ("submit".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.executeSubmitOperate();
        }
    }

    /**
     * 基建打印模板F7选择前事件
     * 设置标题，仅可选任免录实体的打印模板
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();
        // Only the printtemplate F7 is customised here.
        if ("printtemplate".equals(name)) {
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("纪实表模板",
                    "AppRemRecPreviewBillPlugin_6", "sihc-soecadm-formplugin", new Object[0]));
            List<Map<String, Object>> entityPrintTemplate = PrintTemplateExternalService.getEntityPrintTemplate("soecadm_appremrec");
            if (ObjectUtils.isNotEmpty(entityPrintTemplate)) {
                // Limits the F7 choices to the ids of the print templates returned for
                // soecadm_appremrec.
                List<Long> printTemplateIds = entityPrintTemplate.stream().map(stringObjectMap -> {
                    return (Long) stringObjectMap.get("id");
                }).collect(Collectors.toList());
                evt.getCustomQFilters().add(new QFilter("id", "in", printTemplateIds));
            } else {
                // 没有可用的基建打印模板，设置过滤条件为false
                evt.getCustomQFilters().add(new QFilter("id", "=", 0L));
            }
        }
    }

    /**
     * 基建打印模板变更事件
     * 1.选中时，查询出基建打印模板id并缓存，预览任免录的打印信息
     * 2.未选中时，预览清空
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("printtemplate".equals(name)) {
            String printTemplateId = "";
            // Only the first change is read. Its new value is empty when the F7 is cleared.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isNotEmpty(newValue)) {
                Long id = newValue.getLong("id");
                List<Map<String, Object>> entityPrintTemplate = PrintTemplateExternalService.getEntityPrintTemplate("soecadm_appremrec");
                if (ObjectUtils.isNotEmpty(entityPrintTemplate)) {
                    // Maps the base-data id to the entry whose "id" matches, and takes its
                    // "metaId" as the template id. Example: choosing 100 with an entry {id:100,
                    // metaId:"X"} caches and previews "X".
                    Optional<Map<String, Object>> temIdOp = entityPrintTemplate.stream().filter(stringObjectMap ->
                            id.equals(stringObjectMap.get("id"))).findFirst();
                    if (temIdOp.isPresent()) {
                        printTemplateId = (String) temIdOp.get().get("metaId");
                        this.getPageCache().put("printtplid", printTemplateId);
                    }
                }
                // The preview is rebuilt even when no entry matched, with an empty id in that
                // case, and the cache then keeps its earlier value.
                this.setAppRemRecPriViewUrl(printTemplateId);
            } else {
                // Clearing the F7 blanks the preview but leaves the cached template id unchanged.
                IFrame iFrame = this.getControl("iframeap");
                iFrame.setSrc(null);
            }
        }
    }

    /**
     * 设置任免录预览view
     */
    private void setAppRemRecPriViewUrl(String printTemplateId) {
        Long appRemRecId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        // The iframe shows the URL produced for this single record rendered with the given
        // template.
        String downloadUrl = PrintTemplateExternalService.getDownloadUrl(printTemplateId, ImmutableList.of(appRemRecId));
        IFrame iFrame = this.getControl("iframeap");
        iFrame.setSrc(downloadUrl);
    }

    /**
     * 查询文件模板和字段集合
     *
     * @param printTemplate F7选中的打印模板
     * @return 文件模板和字段集合
     */
    private Pair<Long, List<String>> queryTpl(final Object printTemplate){
        // An empty selection gives null, which both export handlers treat as having no template.
        if(HRObjectUtils.isEmpty(printTemplate)){
            return null;
        }
        // Looks up the Word template for the appointment-record scenario by the base-data id of
        // the selected print template.
        return DOWNLOAD_WORD_DOMAINSERVICE.queryTpl(BizScenarioEnum.APPOINTMENT_RECORD, ((DynamicObject)printTemplate).getLong("id"));
    }
}
