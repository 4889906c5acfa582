/*
 * Validates and applies an adjustment of evaluation relations for the demeval record passed as
 * custom_evalobj_data_id. Before the bizanonadjustsave operation runs, it checks the parent view's
 * perm_adjevalrel operation, the record's task status and each person queued in this view's
 * add_eval_obj_info cache, and it cancels on any failure. After a successful save, the add and
 * delete caches are passed to the application service's anonAdjEvalRlt. The evaluator scope and
 * outsider rows of the first content entry go with them.
 */
package kd.sihc.soecadm.formplugin.web.demeval.anonadjustrel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalDomainServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalQueryServiceImpl;
import kd.sihc.soecadm.business.util.OperateUtils;
import kd.sihc.soecadm.common.utils.CommonErrorMsgUtils;
import kd.sihc.soecadm.common.utils.GenerateFormShowParamUtils;
import kd.sihc.soecadm.common.utils.NumberNameConvertUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description 调整匿名评价关系
 */
public class AnonAdjustDemEvalRel extends HRDataBaseEdit {

    private static final IDemEvalQueryService DEMEVAL_QUERY_SERVICE = new DemEvalQueryServiceImpl();

    private static final IDemEvalApplicationService DEMEVAL_APPLICATION_SERVICE = new DemEvalApplicationServiceImpl();

    private static final IDemEvalDomainService DEMEVAL_DOMAIN_SERVICE = new DemEvalDomainServiceImpl();

    private static final Log LOG = LogFactory.getLog(AnonAdjustDemEvalRel.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        BaseShowParameter baseShowParameter = (BaseShowParameter) eventArgs.getFormShowParameter();
        // The caption comes from a localized resource and is set before the form opens.
        baseShowParameter.setCaption(ResManager.loadKDString("调整评价关系", "AnonAdjustDemEvalRel_0",
                "sihc-soecadm-formplugin"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Returns early when an earlier handler, including the base class, already cancelled, so
        // none of the checks or messages below run.
        if (args.cancel) {
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("bizanonadjustsave".equals(operate.getOperateKey())) {
            // The save proceeds only if the parent view's perm_adjevalrel operation succeeds; a
            // failure cancels without a message from this class.
            if (!OperateUtils.invokeParentOperate(this.getView(), "perm_adjevalrel")) {
                args.setCancel(true);
                return;
            }
            // 跳过数据权限校验
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            Long demEvalId = (Long)this.getView().getFormShowParameter().getCustomParam("custom_evalobj_data_id");
            DynamicObject demEval = DEMEVAL_QUERY_SERVICE.getDemEvalById(demEvalId);
            if (HRObjectUtils.isEmpty(demEval)) {
                args.setCancel(true);
                return;
            }
            //仅进行中的测评任务允许调整评价关系。
            if(!"2".equals(demEval.getString("evaltaskstatus"))){
                this.getView().showTipNotification(ResManager.loadKDString("仅进行中的测评任务允许调整评价关系。",
                        "AdjustEvalRelateBillPlugin_9", "sihc-soecadm-business"));
                args.setCancel(true);
                return;
            }

            //如果对添加被测评对象校验【仅待处理的被测评对象允许添加】不通过，则在实体表单中给出校验失败提示。
            List<Map<String,Object>> cacheAddAdjustEval = DEMEVAL_APPLICATION_SERVICE.getCacheAdjustEvalInfo(this.getView(), "add_eval_obj_info");
            if (!CollectionUtils.isEmpty(cacheAddAdjustEval)) {
                List<DynamicObject> evalPerWithAdjustEval = DEMEVAL_APPLICATION_SERVICE.getDemEvalPerWithAdjustEval(cacheAddAdjustEval, true);
                // A queued person fails when its activitystatus is "3" and its demevalno differs
                // from this record's billno. It also fails when its status is neither "0" nor "3".
                // For example, status "3" with the same billno passes, and status "1" fails.
                DynamicObject[] failDemEvalPers = evalPerWithAdjustEval.stream().filter(demEvalPer -> {
                    if("3".equals(demEvalPer.getString("activitystatus"))){
                        //状态为3时，不属于当前测评任务的被测评对象不允许添加。
                        return !demEval.getString("billno").equals(demEvalPer.getString("demevalno"));
                    }else{
                        //如果不是待处理的状态，都不支持添加。
                        return !"0".equals(demEvalPer.getString("activitystatus"));
                    }
                }).toArray(DynamicObject[]::new);
                if(ArrayUtils.isNotEmpty(failDemEvalPers)){
                    //则在实体表单中给出校验失败提示
                    Map<Long, String> idNameMap = NumberNameConvertUtils.getIdNameMap(failDemEvalPers);
                    List<String> errorMsgList = new ArrayList<>();
                    idNameMap.forEach((id, name) -> {
                        String msg = String.format(Locale.ROOT, ResManager.loadKDString("%s：仅待处理的被测评对象允许添加。",
                                "AnonAdjustDemEvalRel_1", "sihc-soecadm-formplugin"), name);
                        errorMsgList.add(msg);
                    });
                    // One failure is shown as a tip; two or more open an operation-result form
                    // whose title is the failure text for this action.
                    if(1 == errorMsgList.size()){
                        //仅一条失败信息时直接提示
                        this.getView().showTipNotification(errorMsgList.get(0));
                    }else{
                        String titleMessage = CommonErrorMsgUtils.getFailMsg(ResManager.loadKDString("调整评价关系", "AnonAdjustDemEvalRel_0",
                                "sihc-soecadm-formplugin"));
                        FormShowParameter showParameter = GenerateFormShowParamUtils.generateBosOperationResultFormShowParam(titleMessage, errorMsgList, false);
                        this.getView().showForm(showParameter);
                    }
                    // The save is cancelled whenever any queued person fails, whichever way the
                    // messages were shown.
                    args.setCancel(true);
                }
            }
        }
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The adjustment is applied only when the save reports success; the demeval record is
        // reloaded by id here.
        if ("bizanonadjustsave".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            Long demEvalId = (Long) this.getView().getFormShowParameter().getCustomParam("custom_evalobj_data_id");
            DynamicObject demEvalById = DEMEVAL_DOMAIN_SERVICE.selectDemEvalById(demEvalId);
            List<Map<String,Object>> cacheAddAdjustEval = DEMEVAL_APPLICATION_SERVICE.getCacheAdjustEvalInfo(this.getView(), "add_eval_obj_info");
            List<Map<String, Object>> cacheDelAdjustEval = DEMEVAL_APPLICATION_SERVICE.getCacheAdjustEvalInfo(this.getView(), "del_eval_obj_info");

            // Only the first contententryentity row is read; its evaluatorscope and
            // anonoutsidersubentry collections are handed on as they are.
            DynamicObjectCollection contentEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("contententryentity");
            DynamicObjectCollection evalScopeEmp = contentEntryEntity.get(0).getDynamicObjectCollection("evaluatorscope");
            DynamicObjectCollection evalScopeOuter = contentEntryEntity.get(0).getDynamicObjectCollection("anonoutsidersubentry");
            LOG.info("anonadjustsave demEvalId:{} cacheAddAdjustEval size:{} cacheDelAdjustEval size:{} evalScopeEmp size:{} evalScopeOuter size:{}",
                    demEvalId, cacheAddAdjustEval.size(), cacheDelAdjustEval.size(), evalScopeEmp.size(), evalScopeOuter.size());
            // The view itself is passed together with the record, both cached lists and both scope
            // collections; the relation change is carried out inside this call.
            DEMEVAL_APPLICATION_SERVICE.anonAdjEvalRlt(this.getView(), demEvalById, cacheAddAdjustEval, cacheDelAdjustEval, evalScopeEmp, evalScopeOuter);
        }
    }
}
