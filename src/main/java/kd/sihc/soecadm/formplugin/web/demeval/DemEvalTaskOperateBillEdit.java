/*
 * A bill edit plugin that opens an evaluation task record and runs its toolbar actions: adjusting
 * the end date, adjusting evaluation relations, terminating, completing and the QR code action.
 * The task id comes from the "taskid" custom parameter, and every handler re-queries the matching
 * record through getDemEvalHandle, so each step sees current data. beforeDoOperation rejects
 * actions unless the task status is "2", checks for incomplete evaluators or data locks, and may
 * cancel. afterDoOperation runs only on success and opens the follow-up modal form or completes
 * the evaluation. Completion that needs confirmation is finished in confirmCallBack under the
 * callback id "tbl_compdemeval".
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;

/**
 * description: 民主测评任务操作平台
 */
public class DemEvalTaskOperateBillEdit extends HRCoreBaseBillEdit {

    /**
     * Stateless service instances shared by every plugin instance; this class keeps no per-form
     * state in them.
     */
    private static final IDemEvalQueryService demEvalQueryService = new DemEvalQueryServiceImpl();

    private static final IDemEvalApplicationService demEvalApplicationService = new DemEvalApplicationServiceImpl();

    /**
     * Queries the platform data lock entity "bos_datalock", which checkHasMutex reads to find
     * other users editing the same record.
     */
    private static final HRBaseServiceHelper DATA_LOCK_HELPER = new HRBaseServiceHelper("bos_datalock");

    // 按实名/匿名类型分派完成测评前的检查，处理方法绑定当前实例
    private final Map<String, BiConsumer<DynamicObject, BeforeDoOperationEventArgs>> COMP_MAP = new HashMap<>();

    /**
     * The map is an instance field filled here because the method references bind to this
     * instance, and the handlers use its view. Key "1" selects real-name handling and "2"
     * anonymous handling.
     */
    public DemEvalTaskOperateBillEdit() {
        COMP_MAP.put("1", this::realCompHandle);
        COMP_MAP.put("2", this::anonCompHandle);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The caption is set before the form opens, so the record has to be looked up here from
        // the show parameter. The form's own view is not available for getDemEvalHandle yet.
        Object evalTaskId = args.getFormShowParameter().getCustomParam("taskid");
        DynamicObject demEval = demEvalQueryService.getDemEvalByEvalTaskId((Long) evalTaskId);
        String caption = ResManager.loadKDString("民主测评-%s", "DemEvalBillList_1", "sihc-soecadm-formplugin", demEval.getString("billno"));
        args.getFormShowParameter().setCaption(caption);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject demEval = this.getDemEvalHandle();
        String evalStatus = demEval.getString("evaltaskstatus");
        demEval.getString("realorcryptonym");
        // All five actions are shown only for status "2", matching the guard in beforeDoOperation.
        // The guard still matters, because the status can change after the page is bound.
        this.getView().setVisible("2".equals(evalStatus), "bar_adjenddate");
        this.getView().setVisible("2".equals(evalStatus), "bar_adjevalrel");
        this.getView().setVisible("2".equals(evalStatus), "evalqrcode");
        this.getView().setVisible("2".equals(evalStatus), "bar_compeval");
        this.getView().setVisible("2".equals(evalStatus), "bar_tereval");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        DynamicObject demEval = this.getDemEvalHandle();
        // Any of the five task actions on a task whose status is not "2" is cancelled with a tip
        // naming the operation.
        if (("bar_adjenddate".equals(operate.getOperateKey())
                || "bar_adjevalrel".equals(operate.getOperateKey())
                || "bar_tereval".equals(operate.getOperateKey())
                || "bar_compeval".equals(operate.getOperateKey())
                || "evalqrcode".equals(operate.getOperateKey()))
                && !"2".equals(demEval.getString("evaltaskstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅进行中的测评任务允许“%s”。", "DemEvalOperateBillList_3",
                    "sihc-soecadm-formplugin", operate.getOperateName()));
            args.setCancel(true);
            // Refreshing reloads the page, so afterBindData re-applies visibility for the status
            // that blocked the action.
            this.getView().invokeOperation("refresh");
            return;
        }

        if ("bar_compeval".equals(operate.getOperateKey())) {
            // The key is the task's real-name/anonymous flag. The chosen handler may cancel the
            // operation and show a confirm box instead.
            COMP_MAP.get(demEval.getString("realorcryptonym")).accept(demEval, args);
        }

        if ("bar_adjevalrel".equals(operate.getOperateKey())) {
            // Before relations are adjusted, the operation is cancelled if another user holds a
            // "modify" lock on the record being adjusted.
            this.handleNetContradiction(this.getDemEvalHandle(), args);
        }
    }

    /**
     * Picks which record's lock to check. Real-name tasks lock the soecadm_demeval record itself,
     * using its own id. Anonymous ("2") tasks lock the linked soeem_evaltask record, using
     * evaltask.id.
     */
    private void handleNetContradiction(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        String entityId = "soecadm_demeval";
        long taskID = demEval.getLong("id");
        if ("2".equals(demEval.getString("realorcryptonym"))) {
            entityId = "soeem_evaltask";
            taskID = demEval.getLong("evaltask.id");
        }
        List<Object> taskIdList = new ArrayList<>();
        taskIdList.add(taskID);
        DynamicObject[] dataLockDys = checkHasMutex(entityId, taskIdList, "modify");
        if (dataLockDys.length > 0) {
            // Only the first lock's user name is shown, even when several locks match.
            String user = dataLockDys[0].getString("user.name");
            this.getView().showTipNotification(ResManager.loadKDString("%1$s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "DemEvalTaskOperateBillEdit_1", "sihc-soecadm-formplugin", user));
            args.setCancel(true);
        }
        taskIdList.clear();
    }

    /**
     * Returns every data lock row whose object id is in the list and whose entity and operation
     * key match exactly. An empty array means no lock. Only the "user" field is loaded, which is
     * enough for the caller's "user.name" lookup.
     */
    public static DynamicObject[] checkHasMutex(String entityId, List<Object> pkIdList, String operateKey) {
        List<String> idStrList = new ArrayList<>();
        // Ids are turned into strings before the "in" filter is built, so 1001L is matched as
        // "1001".
        pkIdList.forEach(pkId -> idStrList.add(String.valueOf(pkId)));
        QFilter operateKeyQFilter = new QFilter("operationkey", "=", operateKey);
        QFilter entityKeyQFilter = new QFilter("entitykey", "=", entityId);
        QFilter objectIdQFilter = new QFilter("objectid", "in", idStrList);
        return DATA_LOCK_HELPER.query(
                "user",
                new QFilter[]{objectIdQFilter, operateKeyQFilter, entityKeyQFilter}
        );
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Follow-up forms open only after a successful operation. A null result or a failed result
        // does nothing.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            DynamicObject demEval = this.getDemEvalHandle();
            if ("bar_adjenddate".equals(args.getOperateKey())) {
                this.showAdjEndDateHandle(this.getFormShowParameterHandle(demEval));
            } else if ("bar_tereval".equals(args.getOperateKey())) {
                this.showTerEvalHandle(this.getFormShowParameterHandle(demEval));
            } else if ("bar_adjevalrel".equals(args.getOperateKey())) {
                this.showAdjustEvalRelateHandle(demEval);
            } else if ("bar_compeval".equals(args.getOperateKey())) {
                // Reaching here for bar_compeval means the pre-check in beforeDoOperation did not
                // cancel, so completion runs without a prompt.
                this.compEvalHandle();
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // This is the other way completion is reached: the user accepted the prompt raised by
        // realCompHandle or anonCompHandle, which had cancelled the original operation.
        if ("tbl_compdemeval".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.compDemEvalHandle();
        }
    }

    /**
     * 匿名测评完成前检查是否存在未参与的评价者，存在时弹出确认框
     *
     * @param demEval 民主测评
     * @param args    操作事件参数
     */
    private void anonCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        // An unsuccessful response is read as "some evaluators have not taken part". No names are
        // shown for anonymous tasks, only a generic prompt.
        ResponseDTO<?> resDTO = demEvalApplicationService.getAnonIncompleteEvaluator(demEval, this.getView());
        if (!resDTO.getSuccess()) {
            String errorMsg = ResManager.loadKDString("当前测评任务中存在未参与的评价者，确定要“%s”吗？", "DemEvalOperateBillList_4",
                    "sihc-soecadm-formplugin", operate.getOperateName());
            this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            // Cancelling stops afterDoOperation from completing the task at once. Completion then
            // waits for the confirm callback.
            args.setCancel(true);
        }
    }

    /**
     * 实名测评完成前检查未参与评价的评价者，在确认框中提示评价者名称
     *
     * @param demEval 民主测评
     * @param args    操作事件参数
     */
    private void realCompHandle(DynamicObject demEval, BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ResponseDTO<List<String>> resDTO = demEvalApplicationService.getIncompleteEvaluator(demEval, this.getView());
        if (!resDTO.getSuccess()) {
            // With five names [A,B,C,D,E], only "A、B、C" is listed, together with the total count
            // 5. With three or fewer names, all of them are joined with "、".
            if (resDTO.getResult().size() > 3) {
                String perMsg = Joiner.on("、").join(resDTO.getResult().subList(0, 3));
                String errorMsg = ResManager.loadKDString("当前测评任务中%s等%d人未参与评价，确定要“%s”吗？", "DemEvalOperateBillList_1",
                        "sihc-soecadm-formplugin",
                        perMsg, resDTO.getResult().size(), operate.getOperateName());
                this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            } else {
                String errorMsg = ResManager.loadKDString("当前测评任务中%s未参与评价，确定要“%s”吗？", "DemEvalOperateBillList_0",
                        "sihc-soecadm-formplugin",
                        Joiner.on("、").join(resDTO.getResult()), operate.getOperateName());
                this.getView().showConfirm(errorMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tbl_compdemeval"));
            }
            // Both branches cancel the operation, so completion happens only through
            // confirmCallBack.
            args.setCancel(true);
        }
    }


    /**
     * Completes the current task as a one-element list, after confirmation in the prompt.
     */
    private void compDemEvalHandle() {
        DynamicObject demEval = this.getDemEvalHandle();
        demEvalApplicationService.compDemEval(Collections.singletonList(demEval), this.getView());
    }

    /**
     * Does the same service call as compDemEvalHandle. It is used on the path where no prompt was
     * needed.
     */
    private void compEvalHandle() {
        DynamicObject demEval = this.getDemEvalHandle();
        demEvalApplicationService.compDemEval(Collections.singletonList(demEval), this.getView());
    }

    /**
     * Queries afresh on each call and does not cache the record. The record found depends only on
     * the "taskid" custom parameter this form was opened with.
     */
    private DynamicObject getDemEvalHandle() {
        Long evalTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskid");
        return demEvalQueryService.getDemEvalByEvalTaskId(evalTaskId);
    }

    /**
     * Builds the shared base for the modal follow-up forms. They open in edit status and receive
     * the linked evaluation task id (evaltask.id) as "taskid", not this record's own id.
     */
    private FormShowParameter getFormShowParameterHandle(DynamicObject demEval) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("taskid", demEval.getLong("evaltask.id"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        return formShowParameter;
    }

    private void showTerEvalHandle(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("soecadm_terevaltask");
        this.getView().showForm(formShowParameter);
    }

    private void showAdjEndDateHandle(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("soecadm_adjenddate");
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据民主测评的实名/匿名类型，弹出不同形式的调整测评关系页面
     *
     * @param demEval 民主测评
     */
    private void showAdjustEvalRelateHandle(DynamicObject demEval) {
        // For real-name tasks, the relation bill opens on this record's own primary key. The
        // source marker "soecadm_evaltracklist" is passed as a custom parameter.
        if ("1".equals(demEval.getString("realorcryptonym"))) {
            BillShowParameter showParameter = new BillShowParameter();
            OpenStyle openStyle = showParameter.getOpenStyle();
            // The open style is guarded against null here, unlike the other show parameters in
            // this class.
            Optional.ofNullable(openStyle).ifPresent(style -> style.setShowType(ShowType.Modal));
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setFormId("soecadm_dmlsetevalrlt");
            showParameter.setPkId(demEval.getPkValue());
            showParameter.setCustomParam("openSource", "soecadm_evaltracklist");
            this.getView().showForm(showParameter);
        } else {
            // For anonymous tasks, a form keyed by the linked evaluation task id opens instead.
            // The custom parameters name the forms for choosing and adding evaluation objects, and
            // carry this record's key as the data id.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("soecadm_adjustevalrel");
            Long taskID = demEval.getLong("evaltask.id");
            showParameter.setPkId(taskID);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("taskid", taskID);
            showParameter.setCustomParam("custom_evalobj_source", "1");
            showParameter.setCustomParam("custom_evalobj_source_f7form_id", "soecadm_demevalperf7");
            showParameter.setCustomParam("custom_evalobj_source_form_id", "soecadm_adjaddeval");
            showParameter.setCustomParam("custom_evalobj_data_id", demEval.getPkValue());
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }
}
