/*
 * Drives the motion (proposed appointment/removal) form: it builds the view when the form opens,
 * checks and chains the save and submit operations, opens the selection lists for positions,
 * standard positions, jobs, cadre categories and people, and applies what those lists return
 * through MotionPreService. Almost all business work is delegated to MotionPreService, which is
 * handed the current view on every call. Two parallel data sets are kept, the motion entry
 * (motionrentry, soecadm_motionpjcard) and the meeting entry (mmotionrentry,
 * soecadm_motmeetpjcard, fields prefixed with m), and several handlers copy values from the first
 * to the second. State shared between events lives in the page cache (child view keys and the
 * cache_meet_cancel flag) and in OperateOption variables that mark operations started by this
 * plugin rather than by a button.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.impl.cert.SIHCCertApplicationServiceImpl;
import kd.sihc.soebs.business.util.CertPromptUtil;
import kd.sihc.soebs.common.constants.dto.response.cert.CertResDTO;
import kd.sihc.soebs.common.enums.cert.HRCertPromptInfoTypeEnum;
import kd.sihc.soebs.common.enums.maprel.MapNumEnum;
import kd.sihc.soecadm.business.application.external.AppRemHRPIService;
import kd.sihc.soecadm.business.domain.appremreg.service.AuthorityDomainService;
import kd.sihc.soecadm.business.domain.appremreg.service.PersonDomainService;
import kd.sihc.soecadm.business.domain.pre.PreDomainService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.AppointTypeQueryService;
import kd.sihc.soecadm.business.queryservice.ApptReasonGroupQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.task.motion.MotionPushDownTask;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.enums.appremreg.MotionTypeEnum;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * 拟任免动议-表单界面
 *
 */
public class MotionPreFormPlugin extends AbstractFormPlugin implements MotionPreConstants, BeforeF7SelectListener {
    /**
     * Used to trace the position list opening and the push-down dispatch after a direct submit.
     */
    private static final Log LOG = LogFactory.getLog(MotionPreFormPlugin.class);

    /**
     * Container keys where the child cards for motion objects and meeting objects are drawn;
     * closedCallBack passes the same two values as literal strings, so a change here must be made
     * there too.
     */
    private static final String DYN_PJ_FLEX_PANELAP = "dynpjflexpanelap";
    private static final String DYN_MEET_FLEX_PANELAP = "mdynpjflexpanelap";
    /**
     * Put on the OperateOption when presubmit chains a save or a submit; afterDoOperation only
     * checks that the variable is present, not its value, to tell chained operations from ones
     * started by a button.
     */
    private static final String FLAG_SAVE_VARIABLE_KEY = "saveVariableKey";
    private static final String FLAG_SUBMIT_VARIABLE_KEY = "submitVariableKey";
    /**
     * Fetched once when the class loads and shared by every form instance; state is passed in
     * through the view on each call.
     */
    private static final MotionPushDownTask MOTION_PUSH_DOWN_TASK = ServiceFactory.getService(MotionPushDownTask.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    /**
     * Button clicks go to click(), and the four type and reason fields of both entries go to
     * beforeF7Select, which filters their choices.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnadd", "addposition", "addstposition", "addjob");
        BasedataEdit appointType = this.getView().getControl("rappointtype");
        appointType.addBeforeF7SelectListener(this);
        BasedataEdit mAppointType = this.getView().getControl("mrappointtype");
        mAppointType.addBeforeF7SelectListener(this);
        BasedataEdit reasonGroup = this.getView().getControl("rapptreasongroup");
        reasonGroup.addBeforeF7SelectListener(this);
        BasedataEdit mReasonGroup = this.getView().getControl("mrapptreasongroup");
        mReasonGroup.addBeforeF7SelectListener(this);
    }

    /**
     * 新增拟任免界面打开前设置动议标题
     *
     * @param args preOpenFormEventArgs
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // Only a new bill gets the "new motion" caption; edit and view keep the caption the form
        // was opened with.
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        if (formShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            formShowParameter.setCaption(ResManager.loadKDString("新增动议", "MotionPreFormPlugin_0",
                    "sihc-soecadm-formplugin", new Object[]{}));
        }
    }

    /** 修改申请管理范围
     *
     * @param eventObject
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // Runs when new data is created; the context variable is compared with the string "true",
        // so only that exact string removes the existing child cards and their cache entries,
        // letting beforeBindData rebuild them for the new managing organisation.
        super.afterCreateNewData(eventObject);
        Object source = eventObject.getSource();
        Object isChangingMainOrg = ((BillModel) source).getContextVariable("isChangingMainOrg");
        if ("true".equals(isChangingMainOrg)) {
            MOTIONPRE_SERVICE.deleteAllChildCard(this.getView());
            this.getPageCache().remove("cache_child_view");
            this.getPageCache().remove("cache_meet_child_view");
        }
    }

    /**
     * Order matters: the certificate prompt and view mode come first, then the meeting panel
     * visibility and labels, and the child cards are removed before being rebuilt from the two
     * card entries so that binding again never shows duplicate cards.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // 人数以及证书复审剩余天数
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            // Asks the certificate service whether this app and form are within their certificate
            // limits; a prompt form opens only when the call succeeded and the result is something
            // other than NORMAL, and a failed call shows nothing.
            CertResDTO<String> certResDTO = ((SIHCCertApplicationServiceImpl) kd.sihc.soebs.business.servicehelper.ServiceFactory
                    .getService(SIHCCertApplicationServiceImpl.class)).verifyCertCount(appId, this.getView().getEntityId());
            if (certResDTO.getSuccess() && !HRCertPromptInfoTypeEnum.NORMAL.getName().equals(certResDTO.getResult())) {
                FormShowParameter showParameter = CertPromptUtil.getCertCountFormShowParameter(certResDTO.getResult());
                this.getView().showForm(showParameter);
            }
        }
        // 查看态
        Object customParam = this.getView().getFormShowParameter().getCustomParam("openSource");
        // Callers that open the form with openSource set to openSourceView get the view-only
        // setup.
        if ("openSourceView".equals(customParam)) {
            MOTIONPRE_SERVICE.initViewModeForm(this.getView());
        }
        // The meeting section is shown only while the ismotionmeet box is ticked; propertyChanged
        // and confirmCallBack keep it in step afterwards.
        boolean isMotionMeet = (boolean) this.getModel().getValue("ismotionmeet");
        this.getView().setVisible(isMotionMeet, "flexmotionmeet");
        //动议提交日期 动议主题提示
        MOTIONPRE_SERVICE.setTimeLable(this.getView());
        // 加载动议对象信息
        MOTIONPRE_SERVICE.deleteAllChildCard(this.getView());
        // 动议对象信息
        DynamicObjectCollection entryMotionPJCard = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("soecadm_motionpjcard");
        // Each call receives its entry rows, target container, card entity and the page cache key
        // under which the created child views are recorded, keeping motion and meeting cards
        // apart.
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMotionPJCard, DYN_PJ_FLEX_PANELAP,
                "soecadm_motionpjcard", "cache_child_view");
        // 动议会议对象信息
        DynamicObjectCollection entryMMotionPJCard = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("soecadm_motmeetpjcard");
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), entryMMotionPJCard, DYN_MEET_FLEX_PANELAP,
                "soecadm_motmeetpjcard", "cache_meet_child_view");
        // 根据拟任免人员分录动态显示对应的拟任免页签
        MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(this.getView());
        MOTIONPRE_SERVICE.setRemAppRemRel(this.getModel().getDataEntity(true));
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), "appremrel", "mappremrel", "empposrel",
                "mempposrel");
    }

    /**
     * 设置F7过滤条件
     *
     * @param beforeF7SelectEvent 点击F7前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Motion and meeting versions of a field get the same filter; the argument "2" is passed
        // through to the query service unchanged.
        final String name = beforeF7SelectEvent.getProperty().getName();
        if ("rappointtype".equals(name) || "mrappointtype".equals(name)) {
            QFilter appremTypeFilter = ServiceFactory.getService(AppointTypeQueryService.class).getAppointTypeFilter("2");
            beforeF7SelectEvent.addCustomQFilter(appremTypeFilter);
        } else if ("rapptreasongroup".equals(name) || "mrapptreasongroup".equals(name)) {
            QFilter reasonGroupFilter = ServiceFactory.getService(ApptReasonGroupQueryService.class).getApptReasonGroupFilter("2");
            beforeF7SelectEvent.addCustomQFilter(reasonGroupFilter);
        }
    }

    /**
     * 根据操作设置卡片
     *
     * @param args the event that will be fired before each operation is performed on a business object
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // save and presubmit share the change check; any non-empty message cancels the operation
        // and the return stops every later step.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "save") || HRStringUtils.equals(key, "presubmit")) {
            //1.保存/提交前 检查数据是否已变化
            String checkResult = MOTIONPRE_SERVICE.checkModifierAndStatusWhenSaveOrSubmit(this.getView(), formOperate);
            if (!HRStringUtils.isEmpty(checkResult)) {
                this.getView().showTipNotification(checkResult);
                args.setCancel(true);
                return;
            } else {
                //保存预处理子表
                MOTIONPRE_SERVICE.initEntryDataBeforeSave(this.getView());
                if (HRStringUtils.equals(key, "presubmit")) {
                    //2.提交前 校验必录项
                    String mustInputCheck = MOTIONPRE_SERVICE.mustInputCheck(this.getView());
                    if (!HRStringUtils.isEmpty(mustInputCheck)) {
                        this.getView().showTipNotification(mustInputCheck);
                        args.setCancel(true);
                        return;
                    }
                    //3.人员状态校验
                    String submitCheck = MOTIONPRE_SERVICE.motionSubmitCheck(this.getView());
                    if (!HRStringUtils.isEmpty(submitCheck)) {
                        this.getView().showTipNotification(submitCheck);
                        args.setCancel(true);
                        return;
                    }
                }
                // Sets the process status on the bill for both save and presubmit once the checks
                // above are done.
                MOTIONPRE_SERVICE.setProcessStatusBeforeSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_motionpre");
            }
        } else if (HRStringUtils.equals(key, "addrperson")) {
            //点击添加任命对象按钮 动议方案为考察考核/组织评议时动议对象信息取干部档案否则取人员档案
            if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                openHrpiCadreF7("addrperson");
            } else {
                openHrpiEmployeeF7("addrperson");
            }
        } else if (HRStringUtils.equals(key, "meetaddrperson")) {
            //点击添加参会人员按钮 动议方案为考察考核/组织评议时动议对象信息取干部档案否则取人员档案
            if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                openHrpiCadreF7("meetaddrperson");
            } else {
                openHrpiEmployeeF7("meetaddrperson");
            }
        } else if (HRStringUtils.equals(key, "batchfill") || HRStringUtils.equals(key, "mbatchfill")) {
            // Both batch fill keys go to the same service call, which gets the event args and the
            // key to tell the two entries apart.
            MOTIONPRE_SERVICE.openBatchFillPage(this.getView(), args, key);
        } else if ("save_rec".equals(key)) {
            //保存预处理子表
            MOTIONPRE_SERVICE.initEntryDataBeforeSave(this.getView());
            PreDomainService.attachHandle(this.getModel().getDataEntity(true));
        }
    }

    /**
     * 点击保存、提交
     *
     * @param afterDoOperationEventArgs the event that will be fired after the business object operation has been performed,
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every branch except the entry delete and save_rec acts only on success; a null operation
        // result counts as failure.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        final OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        final boolean resultTrue = operationResult != null && operationResult.isSuccess();
        if (HRStringUtils.equals(operateKey, "presubmit") && resultTrue) {
            // A successful presubmit runs save with the save flag set; the save branch below sees
            // the flag and hides its "saved" message, so the user sees one outcome, and a failed
            // save stops here before anything is submitted.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(FLAG_SAVE_VARIABLE_KEY, "1");
            // 调用保存操作
            OperationResult saveResult = this.getView().invokeOperation("save", operateOption);
            if (saveResult != null && !saveResult.isSuccess()) {
                return;
            }
            // For motion type "1" the bill is not submitted here: a sub-committee page opens whose
            // closing is handled as closecallback_motsubcom, and the process state is stored. Any
            // other type submits straight away with the submit flag and, once submitted, dispatches the
            // push-down rule task for the removal-to-appointment mapping with the current bill.
            if ("1".equals(this.getModel().getValue("motiontype"))) {
                boolean showAppRemRegOption = MOTIONPRE_SERVICE.isNeedShowAppRemRegOption(this.getView());
                MOTIONPRE_SERVICE.openMotSubcomPage(this.getView(), new CloseCallBack(this, "closecallback_motsubcom"), showAppRemRegOption);
                //发起流程
                MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_motionpre");
            } else {
                OperateOption operateSubmitOption = OperateOption.create();
                operateSubmitOption.setVariableValue(FLAG_SUBMIT_VARIABLE_KEY, "1");
                OperationResult submitResult = this.getView().invokeOperation("submit", operateSubmitOption);
                if (submitResult != null && !submitResult.isSuccess()) {
                    return;
                }
                LOG.info("afterDoOperation presubmit pushDownWhenRemSubmit");
                MOTION_PUSH_DOWN_TASK.dispatchRuleTask(MapNumEnum.REM_MOT_APPREM_MAP.getCode(), null, this.getView().getModel().getDataEntity(true));
            }
        } else if (HRStringUtils.equals(operateKey, "save") && resultTrue) {
            //识别是否是按钮保存操作还是提交操作触发的保存
            if (((Save) afterDoOperationEventArgs.getSource()).getOption().containsVariable(FLAG_SAVE_VARIABLE_KEY)) {
                // 设置结果对象为不显示信息，false：不提示“保存成功”
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            }
            // 附件插件整理附件
            PreDomainService.attachHandle(this.getModel().getDataEntity(true));
            //更新流程审批状态
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_motionpre");
            //刷新页面
            this.getView().invokeOperation("refresh");
        } else if (HRStringUtils.equals(operateKey, "submit") && resultTrue) {
            //识别是否是按钮保存操作还是提交操作触发的提交
            if (((Submit) afterDoOperationEventArgs.getSource()).getOption().containsVariable(FLAG_SUBMIT_VARIABLE_KEY)) {
                this.getView().getMainView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2", "sihc-soecadm-formplugin", new Object[]{}));
                // 回调到动议数据至列表界面
                this.getView().sendFormAction(this.getView().getMainView());
                // 关闭动议数据.动议界面
                this.getView().close();
            }
            MOTIONPRE_SERVICE.queryAndSaveProcessAfterSaveOrSubmit(this.getModel().getDataEntity(true),"soecadm_motionpre");
        } else if ("deleteentry".equals(operateKey) || "meetdeleteentry".equals(operateKey)) {
            //根据拟任免人员分录动态显示对应的拟任免页签
            MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(this.getView());
        } else if ("save_rec".equals(operateKey)) {
            //刷新界面以获取附件信息
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Each button opens its own selection list; the close callback id set there decides which
        // branch of closedCallBack applies the choice.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnadd".equals(key)) {
            //动议对象列表F7选择页面
            openCadrecategoryF7();
        } else if ("addposition".equals(key)) {
            //岗位
            openPositionF7();
        } else if ("addstposition".equals(key)) {
            //标准岗位
            openStPositionF7();
        } else if ("addjob".equals(key)) {
            //职务
            openJobF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        final String name = args.getProperty().getName();
        // Both entries are read up front because the type and reason cases copy from the motion
        // entry into the meeting entry.
        DynamicObjectCollection rEntryEntity = this.getModel().getEntryEntity("motionrentry");
        DynamicObjectCollection mREntryEntity = this.getModel().getEntryEntity("mmotionrentry");
        switch (name) {
            case "rappointtype": {
                // 拟任免类型变化时 动议信息-动议会议同步
                int currentRowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObject currentObject = rEntryEntity.size() > 0 ? rEntryEntity.get(currentRowIndex) : null;
                long empPosRelId = currentObject != null ? currentObject.getLong("empposrel.id") : 0;
                mREntryEntity.stream().filter(entry -> entry.getLong("mempposrel.id") == empPosRelId).filter(entry -> entry.get("mrappointtype") == null && !"0".equals(entry.getString("misremjob"))).
                        forEach(chooseEmp -> chooseEmp.set("mrappointtype", args.getChangeSet()[0].getNewValue()));
                // The meeting grid is redrawn because the values were set straight on the rows,
                // and the tab visibility is worked out again from the motion entry.
                this.getView().updateView("mmotionrentry");
                //重新渲染页签是否可见
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPersonEntry(this.getView(), "motionrentry", "arposition", "arstposition", "arjob",
                        "appremrel");
                break;
            }
            case "rapptreasongroup": {
                // 拟任免理由变化时 动议信息-动议会议同步
                int currentRowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObject currentObject = rEntryEntity.size() > 0 ? rEntryEntity.get(currentRowIndex) : null;
                long empPosRelId = currentObject != null ? currentObject.getLong("empposrel.id") : 0;
                mREntryEntity.stream().filter(entry -> entry.getLong("mempposrel.id") == empPosRelId).filter(entry -> entry.get("mrapptreasongroup") == null && !"0".equals(entry.getString("misremjob"))).
                        forEach(chooseEmp -> chooseEmp.set("mrapptreasongroup", args.getChangeSet()[0].getNewValue()));
                this.getView().updateView("mmotionrentry");
                //重新渲染页签是否可见
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPersonEntry(this.getView(), "motionrentry", "arposition", "arstposition", "arjob",
                        "appremrel");
                break;
            }
            case "motiontype":
            case "motionmethod":
                //原值不为空时清空关联字段
                if(!HRStringUtils.isEmpty((String) args.getChangeSet()[0].getOldValue())){
                    MOTIONPRE_SERVICE.dataChangedClearFields(this.getView(), name);
                }
                break;
            case "participant":
                // At most 100 participants; a larger choice shows a message and puts back the old
                // value. Example: choosing 120 people restores the previous list, and that restore
                // fires this case again with at most 100 entries, so it does not repeat.
                boolean isMore = args.getChangeSet()[0].getNewValue() != null && ((DynamicObjectCollection) args.getChangeSet()[0].getNewValue()).size() > 100;
                if (isMore) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多可选择%s位参会人。", "MotionPreFormPlugin_1", "sihc-soecadm-formplugin", new Object[]{100}));
                    this.getModel().setValue("participant", args.getChangeSet()[0].getOldValue());
                }
                break;
            case "isremjob":
                //非拟任职时清空拟任免类型及理由（动议）
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {
                    this.getModel().setValue("rappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("rapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "misremjob":
                //非拟任职时清空拟任免类型及理由（动议会议）
                if (args.getChangeSet()[0].getNewValue() != null && !HRStringUtils.equals("1", args.getChangeSet()[0].getNewValue().toString())) {
                    // Meeting entry version of the rule above, clearing the meeting type and
                    // reason on the changed row.
                    this.getModel().setValue("mrappointtype", null, args.getChangeSet()[0].getRowIndex());
                    this.getModel().setValue("mrapptreasongroup", null, args.getChangeSet()[0].getRowIndex());
                }
                break;
            case "ismotionmeet":
                // 动议及动议会议信息显示标识
                String meetCancelStr = this.getPageCache().get("cache_meet_cancel");
                //通过cache_meet_cancel存储的标记改变，直接退出即可
                if (!HRStringUtils.isEmpty(meetCancelStr)) {
                    this.getPageCache().remove("cache_meet_cancel");
                    return;
                }
                boolean isMotionMeet = (boolean) this.getModel().getValue("ismotionmeet");
                // Unticking only asks for confirmation; the clearing happens in confirmCallBack.
                // Ticking shows the meeting section and copies the people already in the motion
                // entry into the meeting entry.
                if (!isMotionMeet) {
                    this.getView().showConfirm(ResManager.loadKDString("取消勾选后，将同步清空动议会议信息，确定要继续吗？", "MotionPreFormPlugin_3", "sihc-soecadm-formplugin", new Object[]{}),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closecallback_cancel_motionmeet"));
                } else {
                    this.getView().setVisible(true, "flexmotionmeet");
                    //将动议信息分录中的人员信息加到动议会议人员分录中
                    MOTIONPRE_SERVICE.addMeetEntryPersonsFromMotionAddedPersons(this.getView());
                }
                break;
            default:
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Empty return data, for example a list closed with nothing chosen, ends the callback
        // before any branch runs.
        super.closedCallBack(closedCallBackEvent);
        final Object returnData = closedCallBackEvent.getReturnData();
        if (HRObjectUtils.isEmpty(returnData)) {
            return;
        }
        // Label passed to the certificate checks as the name of the operation being verified.
        final String optName = ResManager.loadKDString("添加免职人选", "MotionPreFormPlugin_4", "sihc-soecadm-formplugin", new Object[]{});
        switch (closedCallBackEvent.getActionId()) {
            case "closecallback_position":
                // Position, job and standard position choices add cards only when checkPosNum,
                // given the number of chosen rows, returns true; the motion type tells the service
                // what kind of cards to build in both containers.
                int choosePSize = ((ListSelectedRowCollection) returnData).size();
                Boolean posMore = MOTIONPRE_SERVICE.checkPosNum(this.getView(), choosePSize);
                if (posMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData, "dynpjflexpanelap", "mdynpjflexpanelap",
                            "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_POSITION);
                }
                break;
            case "closecallback_job":
                int chooseJSize = ((ListSelectedRowCollection) returnData).size();
                Boolean jobMore = MOTIONPRE_SERVICE.checkPosNum(this.getView(), chooseJSize);
                if (jobMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData, "dynpjflexpanelap", "mdynpjflexpanelap",
                            "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_JOB);
                }
                break;
            case "closecallback_stposition":
                int chooseSTSize = ((ListSelectedRowCollection) returnData).size();
                Boolean stPosMore = MOTIONPRE_SERVICE.checkPosNum(this.getView(), chooseSTSize);
                if (stPosMore) {
                    MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData, "dynpjflexpanelap", "mdynpjflexpanelap",
                            "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_STPOSITION);
                }
                break;
            case "closecallback_cadrecategory":
                // Cadre categories are not counted here because openCadrecategoryF7 already ran
                // checkCategoryNum before opening the list.
                MOTIONPRE_SERVICE.pjcChooseCallbackShow(this.getView(), (ListSelectedRowCollection) returnData, "dynpjflexpanelap", "mdynpjflexpanelap",
                        "soecadm_motionpjcard", "soecadm_motmeetpjcard", MotionTypeEnum.MOTION_TYPE_CADRECATEGORY);
                break;
            case "closecallback_employee":
                boolean verifyResult;
                //动议方案为考察考核/组织评议时动议对象信息取干部档案否则取人员档案
                if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                    verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseDataWithRemCadre(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                } else {
                    verifyResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                }
                if (!verifyResult) {
                    return;
                }
                // Chosen people fill the motion entry and its relation field, then the tabs are
                // worked out again.
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(this.getView(), (ListSelectedRowCollection) returnData, "motionrentry", "appremrel");
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(this.getView());
                break;
            case "closecallback_meet_employee":
                boolean verifyMeetResult;
                //动议方案为考察考核/组织评议时动议对象信息取干部档案否则取人员档案
                if (MOTIONPRE_SERVICE.isUseCadreFile(this.getView())) {
                    verifyMeetResult = MOTIONPRE_SERVICE.verifyCertByChooseDataWithRemCadre(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                } else {
                    verifyMeetResult = MOTIONPRE_SERVICE.verifyCertByChooseData(this.getView(), (ListSelectedRowCollection) returnData, optName, this.getView().getEntityId());
                }
                if (!verifyMeetResult) {
                    return;
                }
                // Same flow as above, but the chosen people go into the meeting entry and its
                // relation field.
                MOTIONPRE_SERVICE.initRemPersonEntryWhenChoosed(this.getView(), (ListSelectedRowCollection) returnData, "mmotionrentry", "mappremrel");
                MOTIONPRE_SERVICE.checkAndSetVisibleWithRemPerson(this.getView());
                break;
            case "closecallback_motsubcom":
                // The sub-committee page closes this form only when it returns btn_enter; any
                // other return leaves the form open.
                if ("btn_enter".equals(returnData)) {
                    this.getView().getMainView().showSuccessNotification(ResManager.loadKDString("提交成功。", "MotionPreFormPlugin_2", "sihc-soecadm-formplugin", new Object[]{}));
                    // 回调到动议数据至列表界面
                    this.getView().sendFormAction(this.getView().getMainView());
                    // 关闭动议数据.动议界面
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles only the confirmation raised when the meeting box is unticked.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("closecallback_cancel_motionmeet".equals(callBackId)) {
            // Yes clears the meeting header fields, every file in the meeting attachment panel and
            // the meeting people, then hides the section; the box itself is already unticked.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().setValue("meettheme", null);
                this.getModel().setValue("meetstartdate", null);
                this.getModel().setValue("participant", null);
                this.getModel().setValue("agreeddate", null);
                // 删除附件
                AttachmentPanel meetingAttachmentPanel = (AttachmentPanel) this.getControl("attachmentpanel1");
                List<Map<String, Object>> attachmentData = meetingAttachmentPanel.getAttachmentData();
                attachmentData.forEach(meetingAttachmentPanel::remove);
                //动议会议人员也清掉
                MOTIONPRE_SERVICE.clearMeetEntryPersons(this.getView());
                // 隐藏动议会议页签
                this.getView().setVisible(false, "flexmotionmeet");
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                //通过cache_meet_cancel存储的标记来判断ismotionmeet是否是因为点击取消引起的变化
                this.getPageCache().put("cache_meet_cancel", "1");
                this.getModel().setValue("ismotionmeet", true);
            }
        }
    }

    /**
     * 岗位F7
     */
    private void openPositionF7() {
        // Multi-select position list; the service filter replaces the list filter and an enable =
        // 1 filter is added to it, so only enabled positions appear.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbpm_positionhr", true, 0, true);
        showListForm.setFormId("hbpm_posorgtreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_position"));
        // 管理范围+其他设置
        LOG.info("openPositionF7 getAdminOrgFilter");
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_POSITION.getKey(), this.getView());
        showListForm.getListFilterParameter().setFilter(qFilter);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        showListForm.getListFilterParameter().getQFilters().add(enableFilter);
        LOG.info("openPositionF7 showForm");
        this.getView().showForm(showListForm);
        // After the list opens, the position marker is stored on this form's show parameter and
        // the parameter is cached so the marker stays available to later requests.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setCustomParam("custom_parent_f7_prop", "position");
        this.getView().cacheFormShowParameter();
    }

    /**
     * 标准岗位F7
     */
    private void openStPositionF7() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbpm_stposition", true);
        showListForm.setFormId("hbp_hislistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_stposition"));
        // 管理范围+其他设置
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_STPOSITION.getKey(), this.getView());
        if (qFilter != null) {
            showListForm.getListFilterParameter().setFilter(qFilter);
        }
        // 添加管理范围权限
        List<Long> userAdminOrg = AuthorityDomainService.getUserAdminOrg(RequestContext.get().getCurrUserId(), "soecadm","soecadm_motionpre", "47150e89000000ac");
        List<Long> standardPositionIdsByAdminOrgs = PersonDomainService.getStandardPositionIdsByAdminOrgs(userAdminOrg);
        if (!CollectionUtils.isEmpty(standardPositionIdsByAdminOrgs)) {
            QFilter adminOrgFilter = new QFilter("id", "in", standardPositionIdsByAdminOrgs);
            showListForm.getListFilterParameter().getQFilters().add(adminOrgFilter);
        }
        this.getView().showForm(showListForm);
    }

    /**
     * 职务F7 职务停用无法选择
     */
    private void openJobF7() {
        // Multi-select job list that uses the service filter when there is one; no enable filter
        // is added here.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbjm_jobhr", true);
        showListForm.setFormId("hbjm_hisjobtreelistf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_job"));
        // 管理范围+其他设置
        QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_JOB.getKey(), this.getView());
        if (qFilter != null) {
            showListForm.getListFilterParameter().setFilter(qFilter);
        }
        this.getView().showForm(showListForm);
    }

    /**
     * 动议对象列表F7界面 1.管理范围
     */
    private void openCadrecategoryF7() {
        // The single-select category list opens only when checkCategoryNum allows more categories;
        // otherwise nothing is shown from here.
        Boolean categoryMore = MOTIONPRE_SERVICE.checkCategoryNum(this.getView());
        if (categoryMore) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbss_cadrecategory", false);
            showListForm.setFormId("bos_listf7");
            showListForm.setShowApproved(false);
            showListForm.setShowUsed(true);
            showListForm.setCloseCallBack(new CloseCallBack(this, "closecallback_cadrecategory"));
            // 管理范围+其他设置
            QFilter qFilter = MOTIONPRE_SERVICE.getQfilter(MotionTypeEnum.MOTION_TYPE_CADRECATEGORY.getKey(), this.getView());
            if (qFilter != null) {
                showListForm.getListFilterParameter().setFilter(qFilter);
            }
            // Only enabled categories are listed, on top of the service filter.
            QFilter enableFilter = new QFilter("enable", "=", "1");
            showListForm.getListFilterParameter().getQFilters().add(enableFilter);
            this.getView().showForm(showListForm);
        }
    }

    @ExcludeGeneratedReport
    private void openHrpiCadreF7(String openSource) {
        // Multi-select cadre file list; approved and used rows are both shown.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soebs_cadrefilef7list", true);
        showListForm.setFormId("soebs_mngorgtreelistf7");
        // 要求显示的单据列表拥有的字段和源单显示相同字段，上线、没上线、启用、没启用相同字段
        showListForm.setShowApproved(true);
        showListForm.setShowUsed(true);
        showListForm.setCaption(ResManager.loadKDString("干部", "MotionPreFormPlugin_7", "sihc-soecadm-formplugin", new Object[]{}));
        // "addrperson" returns to the motion entry callback; any other source returns to the
        // meeting entry callback.
        if (HRStringUtils.equals(openSource,"addrperson")) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_employee");
            showListForm.setCloseCallBack(closeCallBack);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_meet_employee");
            showListForm.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showListForm);
    }

    @ExcludeGeneratedReport
    private void openHrpiEmployeeF7(String openSource) {
        // Employee list shown in list mode, with name and number read from person.name and
        // person.number and ignorgDataRule set to "true".
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soebs_employeef7query", true);
        showListForm.setFormId("soebs_employeetreelist");
        showListForm.setBillFormId("soebs_employeef7querylist");
        // 要求显示的单据列表拥有的字段和源单显示相同字段，上线、没上线、启用、没启用相同字段
        showListForm.setShowApproved(true);
        showListForm.setShowUsed(true);
        showListForm.setCaption(ResManager.loadKDString("人员", "MotionPreService_0", "sihc-soecadm-formplugin", new Object[0]));
        showListForm.setCustomParam("listmodel", "list");
        showListForm.setCustomParam("nameKey", "person.name");
        showListForm.setCustomParam("numberKey", "person.number");
        showListForm.setCustomParam("ignorgDataRule", "true");
        if (HRStringUtils.equals(openSource,"addrperson")) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_employee");
            showListForm.setCloseCallBack(closeCallBack);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "closecallback_meet_employee");
            showListForm.setCloseCallBack(closeCallBack);
        }
        // Rows are limited to the ids from getCadreEmployeeIds, and this filter replaces the list
        // filter.
        List<Long> cadreEmployeeIds = AppRemHRPIService.getCadreEmployeeIds();
        QFilter idFilter = new QFilter("id", "in", cadreEmployeeIds);
        showListForm.getListFilterParameter().setFilter(idFilter);
        this.getView().showForm(showListForm);
    }

}
