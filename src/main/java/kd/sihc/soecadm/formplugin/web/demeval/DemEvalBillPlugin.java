/*
 * Edit-form plugin for a 民主测评 bill that switches the form between two evaluator modes held in
 * "realorcryptonym" ("1" real-name, "2" anonymous, going by the confirm prompts) and generates
 * anonymous login accounts. beforeBindData sets control visibility and, for a task whose status is
 * "1" and which has no accounts yet, copies the stored anonymous config into the form.
 * beforeDoOperation checks evaluator counts and account rows before the operation runs, and
 * afterDoOperation fills the "anonentry" grid with generated accounts. Mode and external-evaluator
 * switches clear data only after a confirm box. Because the plugin's own setValue calls fire
 * propertyChanged again, one-shot page-cache flags read by isShouldReturn stop those calls from
 * prompting a second time.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalHandleDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalHandleDomainServiceImpl;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.formservice.demeval.DemEvalService;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.demeval.DemEvalConstants;

/**
 * @Description 民主测评 编辑
 */
public class DemEvalBillPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener, DemEvalConstants {
    private static final Log LOG = LogFactory.getLog(DemEvalBillPlugin.class);
    /**
     * Static, so all instances of this plugin share these services. The domain service is built
     * directly, while the other two come from ServiceFactory.
     */
    private static final IDemEvalHandleDomainService DEMEVAL_HANDLEDOMAIN_SERVICE = new DemEvalHandleDomainServiceImpl();
    private static final DemEvalService DEMEVAL_SERVICE = ServiceFactory.getService(DemEvalService.class);
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    private static final IDemEvalPerQueryService DEMEVAL_PER_QUERY_SERVICE = ServiceFactory.getService(DemEvalPerQueryServiceImpl.class);

    /**
     * Attaches this plugin as the F7 listener of the "evaltemp" field only, so beforeF7Select is
     * called just for that picker.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //评测模板
        BasedataEdit evalTemp = (BasedataEdit)this.getView().getControl("evaltemp");
        evalTemp.addBeforeF7SelectListener(this);
    }

    /**
     * A new bill gets a fixed localized caption. Other statuses keep the caption the form already
     * has.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        if(OperationStatus.ADDNEW.equals(args.getFormShowParameter().getStatus())){
            String message = ResManager.loadKDString("新增民主测评", "DemEvalBillPlugin_6", "sihc-soecadm-formplugin");
            args.getFormShowParameter().setCaption(message);
        }
    }

    /**
     * 开启测评的新单据：每个测评人员（页面参数 demevalperid）一行实名测评分录，组织取测评人员的组织
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        List<Long> demEvalPerIds = this.getView().getFormShowParameter().getCustomParam("demevalperid");
        if (CollectionUtils.isEmpty(demEvalPerIds)) {
            return;
        }
        List<DynamicObject> demEvalPers = DEMEVAL_PER_QUERY_SERVICE.getDemEvalPerByIdList(demEvalPerIds);
        this.getModel().batchCreateNewEntryRow("evalrealentry", demEvalPers.size());
        for (int index = 0; index < demEvalPers.size(); index++) {
            this.getModel().setValue("demevalper", demEvalPers.get(index).getLong("id"), index);
        }
        this.getModel().setValue("org", demEvalPers.get(0).getDynamicObject("org"));
    }

    /**
     * Runs on every bind, so the visibility, the stage label and the config fields always match
     * the loaded data.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        //民主测评任务阶段
        MOTIONPRE_SERVICE.setTimeLable(this.getView());
        //显隐控制
        initVisible();

        // 读取匿名配置
        readConfig();

        // readConfig may write the config fields into the model. Resetting the flag keeps those
        // automatic writes from marking a freshly opened bill as unsaved.
        this.getModel().setDataChanged(false);
    }

    /**
     * Narrows the "evaltemp" picker to templates that pass three filters combined with AND: the
     * base-data control filter for the bill's org, an eval scene in the TEMP_EVALSCEN_ID constant
     * from DemEvalConstants, and "evalobjcat" equal to "1".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("evaltemp".equals(name)) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("soeem_evaltemp",
                    ((DynamicObject)this.getModel().getValue("org")).getLong("id"));
            QFilter tempFilter = new QFilter("evalscen.fbasedataid.id", "in", TEMP_EVALSCEN_ID);
            tempFilter.and(new QFilter("evalobjcat", "=", "1"));
            tempFilter.and(qFilter);
            beforeF7SelectEvent.addCustomQFilter(tempFilter);
        }
    }

    /**
     * 操作前校验
     *
     * @param args the args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Generating accounts needs a nonzero evaluator limit, because afterDoOperation sends that
        // limit as the account count.
        if ("generateaccount".equals(operateKey)){
            if(((Integer)getModel().getValue("evaluatornummax")) == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“评价者人数上限”。", "DemEvalBillPlugin_0", "sihc-soecadm-formplugin"));
                args.setCancel(true);
            }
        } else if ("save".equals(operateKey) || "bar_initdemeval".equals(operateKey)
                || "bar_view".equals(operateKey)) {
            String realOrCryptonym = (String) getModel().getValue("realorcryptonym");
            if ("2".equals(realOrCryptonym)) {

                DynamicObjectCollection extEvaluatorEntity = getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");

                if (CollectionUtils.isEmpty(extEvaluatorEntity)) {
                    // An empty external list is accepted on save, so a draft can be stored. Init
                    // and view need at least one external evaluator when "setexternaleval" is "1".
                    if ("1".equals(getModel().getDataEntity(true).getString("setexternaleval")) && !"save".equals(operateKey)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("请添加“外部评价者”。", "DemEvalBillPlugin_11", "sihc-soecadm-formplugin")));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    String outPersons = DEMEVAL_SERVICE.checkOutPersons(extEvaluatorEntity);
                    if(HRStringUtils.isNotEmpty(outPersons)){
                        // The service returns its problems as one string with a line per problem.
                        // One line is shown as a short tip, and several lines go into a message
                        // box so all of them can be read.
                        if(outPersons.split("\r\n").length == 1){
                            this.getView().showTipNotification(outPersons);
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("操作失败", "EvalRelateSetOutPlugin_2", "sihc-soecadm-formplugin"), outPersons, MessageTypes.Default);
                        }
                        args.setCancel(true);
                        return;
                    }
                }
                MulBasedataDynamicObjectCollection mulPersonField = (MulBasedataDynamicObjectCollection) getModel().getValue("mulpersonfield");
                // 判断数据 校验上限条数
                int allPer = mulPersonField.size() + extEvaluatorEntity.size();
                if (allPer != 0 && allPer != ((Integer) getModel().getValue("evaluatornummax"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("评价者范围总数与评价者人数上限不一致。", "DemEvalBillPlugin_12", "sihc-soecadm-formplugin"), 500));
                    args.setCancel(true);
                    return;
                }
                String anonMode = (String) getModel().getValue("anonmode");
                // In anon mode "1" the accounts must already exist and their count must match the
                // limit. Save skips this, so a bill can be stored before accounts are generated.
                if (!"save".equals(operateKey) && "1".equals(anonMode)) {
                    DynamicObjectCollection anonEntry = getModel().getDataEntity(true).getDynamicObjectCollection("anonentry");
                    if (CollectionUtils.isEmpty(anonEntry)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请生成账号信息。", "DemEvalBillPlugin_2", "sihc-soecadm-formplugin"));
                        args.setCancel(true);
                    } else {
                        if (anonEntry.size() != ((Integer) getModel().getValue("evaluatornummax"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("已生成的账号总数与评价者人数上限不一致。", "DemEvalBillPlugin_3", "sihc-soecadm-formplugin"));
                            args.setCancel(true);
                        }
                    }
                }
            }
        } else if("export_entrydata_hr".equals(operateKey)){
            // Export is blocked until the bill has a name in the current locale.
            OrmLocaleValue demEvalName = (OrmLocaleValue) getModel().getValue("name");
            if(HRStringUtils.isEmpty(demEvalName.getLocaleValue())){
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“名称”。", "DemEvalBillPlugin_8", "sihc-soecadm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后生成匿名账号
     *
     * @param args the args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("generateaccount".equals(args.getOperateKey())) {
            Map<String, Object> accountParams = new HashMap<>(16);
            if (CollectionUtils.isEmpty(getModel().getDataEntity(true).getDynamicObjectCollection("anonentry"))) {
                ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
                if(anonConfig.getSuccess()){
                    accountParams = getAnonAccountParams(anonConfig.getResult());
                }
            }  else {
                accountParams = getAnonAccountParamsWithDataEntity();
            }
            ResponseDTO<List<Map<String, Object>>> listResponseDTO = DEMEVAL_HANDLEDOMAIN_SERVICE.generateAnonAccount(accountParams);
            if(listResponseDTO.getSuccess()){
                // A successful response replaces all rows in "anonentry". A failure leaves the
                // existing rows unchanged and shows a tip.
                initAnonentry(listResponseDTO.getResult());

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("生成账号失败。", "DemEvalBillPlugin_1", "sihc-soecadm-formplugin"));
            }
        }   
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The first change entry is read for every property, but its new value is used only by the
        // two switch branches below.
        ChangeData changeData = args.getChangeSet()[0];
        String name = args.getProperty().getName();
        if ("anonmode".equals(name)) {
            // Accounts generated under the old anon mode are dropped, so beforeDoOperation will
            // require them to be generated again.
            this.getModel().deleteEntryData("anonentry");
        } else if ("setexternaleval".equals(name)){
            DynamicObjectCollection extEvaluatorEntity = getModel().getDataEntity(true).getDynamicObjectCollection("extevaluatorentity");
            DynamicObjectCollection outpelentry = getModel().getDataEntity(true).getDynamicObjectCollection("outpelentry");
            // No confirm is shown in these cases: the change was made by this plugin (flag
            // consumed), the new value is "1", or there is no external data to lose in the current
            // mode. That means "extevaluatorentity" is empty in mode "2", or "outpelentry" is
            // empty in mode "1".
            if (isShouldReturn("changeSetExternalEval")
                    || HRStringUtils.equals("1", (String) changeData.getNewValue())
                    || (CollectionUtils.isEmpty(extEvaluatorEntity) && "2".equals(getModel().getValue("realorcryptonym")))
                    || (CollectionUtils.isEmpty(outpelentry) && "1".equals(getModel().getValue("realorcryptonym")))) {
                // 如果不是由此触发或者设置成需要外部评价者人员 不做操作
                initVisible();
                return;
            }
            this.getView()
                    .showConfirm(ResManager.loadKDString("切换不需要外部评价者后，将清空“外部评价者”信息，确定要切换吗？", "DemEvalBillPlugin_7", "sihc-soecadm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeSetExternalEval"));
        } else if ("realorcryptonym".equals(name)){
            //判断是否正常切换，防止清空评价对象后 触发此方法
            if (isShouldReturn("changeCancel")) {
                return;
            }
            // Each direction has its own warning text, but both use the "changeMode" callback, and
            // confirmCallBack handles them the same way.
            if (HRStringUtils.equals("1", (String) changeData.getNewValue())) {
                this.getView().showConfirm(
                        ResManager.loadKDString("切换实名后，将清空“匿名评价配置”信息，确定要切换吗？", "DemEvalBillPlugin_5", "sihc-soecadm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeMode"));
            } else {
                this.getView().showConfirm(
                        ResManager.loadKDString("切换匿名后，将清空“评价者”信息，确定要切换吗？", "DemEvalBillPlugin_13", "sihc-soecadm-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeMode"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // By the time the box closes, the model already holds the new mode. Yes keeps it and
        // clears dependent data. Cancel flips it back, so a new value of "1" is restored to "2"
        // and the reverse.
        if ("changeMode".equals(callBackId)){
            String realOrCryptonym = (String) getModel().getValue("realorcryptonym");
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // clearData sets "setexternaleval" to "0", which fires propertyChanged. This flag
                // makes that call only refresh visibility and show no external-evaluator prompt.
                getPageCache().put("changeSetExternalEval", "1");
                clearData();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                getPageCache().put("changeCancel","1");
                String oldValue = "1".equals(realOrCryptonym) ? "2" : "1";
                getModel().setValue("realorcryptonym", oldValue);
            }
            initVisible();
        } else if("changeSetExternalEval".equals(callBackId)){
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Yes confirms turning external evaluators off, so both external grids are emptied
                // and their panel is hidden.
                this.getModel().deleteEntryData("extevaluatorentity");
                this.getModel().deleteEntryData("outpelentry");
                this.getView().setVisible(Boolean.FALSE, "extevaluatorap");
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
                // Cancel writes "1" back. The flag stops the resulting propertyChanged call from
                // treating that write as a user change.
                getPageCache().put("changeSetExternalEval", "1");
                this.getModel().setValue("setexternaleval", "1");
                this.getView().setVisible(Boolean.TRUE, "extevaluatorap");
            }
            initVisible();
        }
    }

    /**
     * 读取匿名配置
     */
    private void readConfig() {
        if("1".equals(getModel().getValue("evaltaskstatus")) && CollectionUtils.isEmpty(getModel().getDataEntity(true).getDynamicObjectCollection("anonentry"))){
            ResponseDTO<DynamicObject> anonConfig = DEMEVAL_HANDLEDOMAIN_SERVICE.getAnonConfig();
            if(anonConfig.getSuccess()){
                getAnonAccountParams(anonConfig.getResult());
            }
        }
    }

    /**
     * Mode "1" shows the evaluator controls, shows either "setinner" or "addevalp" depending on
     * "setexternaleval", and hides "flexpanelap". Any other mode does the reverse and hides all
     * four evaluator controls. The "advconap" caption changes with the mode.
     */
    private void initVisible(){
        String realOrCryptonym = (String) getModel().getValue("realorcryptonym");
        Map<String, Object> advconapMap = new HashMap<>(16);
        if("1".equals(realOrCryptonym)){
            this.getView().setVisible(Boolean.FALSE, "flexpanelap" );
            this.getView().setVisible(Boolean.TRUE, "evaluator" , "deleteevalp");
            this.getView().setVisible("0".equals(getModel().getValue("setexternaleval")),"setinner");
            this.getView().setVisible("1".equals(getModel().getValue("setexternaleval")),"addevalp");
            advconapMap.put("text", new LocaleString(ResManager.loadKDString("被测评对象与评价者", "DemEvalBillPlugin_9", "sihc-soecadm-formplugin")));
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap" );
            this.getView().setVisible(Boolean.FALSE, "evaluator" , "setinner" , "deleteevalp", "addevalp");
            advconapMap.put("text", new LocaleString(ResManager.loadKDString("被测评对象", "DemEvalBillPlugin_10", "sihc-soecadm-formplugin")));
        }
        this.getView().updateControlMetadata("advconap", advconapMap);
        // The external-evaluator panel depends only on "setexternaleval", whatever the mode. The
        // stage label stays hidden on a new bill.
        this.getView().setVisible("1".equals(getModel().getValue("setexternaleval")),"extevaluatorap");
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()),"staginglb");
    }

    /**
     * 缓存中存在标识时清除该标识并返回 true
     *
     * @param cacheFlag 缓存标识
     * @return boolean
     */
    private boolean isShouldReturn(String cacheFlag) {
        String cacheFlagNotUpdate = getPageCache().get(cacheFlag);
        if (!HRStringUtils.isEmpty(cacheFlagNotUpdate)) {
            getPageCache().remove(cacheFlag);
            return true;
        }
        return false;
    }

    /**
     * 清空数据
     */
    private void clearData() {
        DynamicObjectCollection evalrealEntry = getModel().getDataEntity(true).getDynamicObjectCollection("evalrealentry");
        if(CollectionUtils.isNotEmpty(evalrealEntry)){
            evalrealEntry.forEach(entry -> {
                entry.set("employees", null);
                entry.set("evaluatorrealid", null);
                entry.set("evaluatorrealid_tag", null);
                entry.set("evaluator", null);
                entry.set("evaluator_tag", null);
                entry.set("allevalnum", null);
            });
            this.getView().updateView("evalrealentry");
        }
        this.getModel().deleteEntryData("outpelentry");
        this.getModel().setValue("evaluatornummax", null);
        this.getModel().setValue("mulpersonfield", null);
        this.getModel().setValue("setexternaleval", "0");
        this.getModel().deleteEntryData("anonentry");
        this.getModel().deleteEntryData("extevaluatorentity");
    }

    /**
     * 按匿名配置回填单据字段，并组装生成账号参数
     *
     */
    private Map<String,Object> getAnonAccountParams(DynamicObject configDyn){
        // The stored config supplies each account and password rule. Each rule goes into the
        // parameter map and into the form field of the same name, so later regenerations can read
        // it back from the form. "evalmainbody" is always "20", and "accountsize" is the bill's
        // evaluator limit.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("evalmainbody", "20");
        paramMap.put("accountsize", getModel().getValue("evaluatornummax"));
        paramMap.put("accountletter",configDyn.get("accountletter"));
        this.getModel().setValue("accountletter", configDyn.get("accountletter"));
        paramMap.put("accountnumdigit",configDyn.get("accountnumdigit"));
        this.getModel().setValue("accountnumdigit", configDyn.get("accountnumdigit"));
        paramMap.put("pwdletter",configDyn.get("pwdletter"));
        this.getModel().setValue("pwdletter", configDyn.get("pwdletter"));
        paramMap.put("pwdspecialsymbol",configDyn.get("pwdspecialsymbol"));
        this.getModel().setValue("pwdspecialsymbol", configDyn.get("pwdspecialsymbol"));
        paramMap.put("pwdnumdigit",configDyn.get("pwdnumdigit"));
        this.getModel().setValue("pwdnumdigit", configDyn.get("pwdnumdigit"));
        paramMap.put("nologinsetting",configDyn.get("nologinsetting"));
        this.getModel().setValue("nologinsetting", configDyn.get("nologinsetting"));
        // The config's "anonmode" is written only to the form, not to the map. "10" maps to "1",
        // and any other value, null included, maps to "2".
        if("10".equals(configDyn.get("anonmode"))){
           //匿名评价
            this.getModel().setValue("anonmode","1");
        } else {
           //匿名+反馈展示
            this.getModel().setValue("anonmode","2");
        }
        paramMap.put("wordlength",configDyn.get("wordlength"));
        this.getModel().setValue("wordlength", configDyn.get("wordlength"));
        paramMap.put("displayversion",configDyn.get("displayversion"));
        this.getModel().setValue("displayversion", configDyn.get("displayversion"));
        return paramMap;
    }

    /**
     * 按当前单据数据组装生成账号参数
     *
     * @return the anon account params with data entity
     */
    private Map<String,Object> getAnonAccountParamsWithDataEntity(){
        // Builds the same keys as getAnonAccountParams, except it reads every rule from the form
        // fields. This is used when accounts already exist and are being regenerated.
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("evalmainbody", "20");
        paramMap.put("accountsize", getModel().getValue("evaluatornummax"));
        paramMap.put("accountletter",getModel().getValue("accountletter"));
        paramMap.put("accountnumdigit",getModel().getValue("accountnumdigit"));
        paramMap.put("pwdletter",getModel().getValue("pwdletter"));
        paramMap.put("pwdspecialsymbol",getModel().getValue("pwdspecialsymbol"));
        paramMap.put("pwdnumdigit",getModel().getValue("pwdnumdigit"));
        paramMap.put("nologinsetting",getModel().getValue("nologinsetting"));
        paramMap.put("wordlength",getModel().getValue("wordlength"));
        paramMap.put("displayversion",getModel().getValue("displayversion"));
        return paramMap;
    }

    /**
     * 初始化匿名分录
     *
     * @param accountList 账户列表
     */
    private void initAnonentry(List<Map<String, Object>> accountList) {
        // An empty or null result changes nothing. Otherwise the grid is rebuilt with one row per
        // account, and row index i takes the "account" and "accountPwd" values of list element i.
        if (CollectionUtils.isNotEmpty(accountList)) {
            this.getModel().deleteEntryData("anonentry");
            this.getModel().batchCreateNewEntryRow("anonentry", accountList.size());
            for (int index = 0; index < accountList.size(); index++) {
                getModel().setValue("accountanon", accountList.get(index).get("account"), index);
                getModel().setValue("passwordanon", accountList.get(index).get("accountPwd"), index);
            }
        }
    }
}
