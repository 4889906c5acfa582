/*
 * Carries out democratic evaluation operations against the evaluation and evaluated-person
 * entities, using the form's page cache for pending adjustments. getCacheAdjustEvalInfo reads the
 * pending add or delete lists from the cache. anonAdjEvalRlt resolves those lists into person
 * records through getDemEvalPerWithAdjustEval, rewrites the evaluation's entries and evaluator
 * scope, and saves it. It then updates each affected person and clears both cache keys. The two
 * incomplete-evaluator checks inspect only entries already on the loaded evaluation, and
 * compDemEval marks each evaluation completed and refreshes the view.
 */
package kd.sihc.soecadm.business.application.service.demeval.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;

/**
 * 民主测评应用服务：实名测评的评价者在 evalrealentry（evaluator、evalstatus 为"1"表示已评价），
 * 匿名测评的账号在 anonentry（isparticipate 为"1"表示已参与）
 */
public class DemEvalApplicationServiceImpl implements IDemEvalApplicationService {

    private static final HRBaseServiceHelper DEMEVAL_HELPER = new HRBaseServiceHelper("soecadm_demeval");

    private static final HRBaseServiceHelper DEMEVAL_PER_HELPER = new HRBaseServiceHelper("soecadm_demevalper");

    /**
     * 测评任务状态：已完成
     */
    private static final String STATUS_COMPLETED = "3";

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getCacheAdjustEvalInfo(IFormView view, String cacheKey) {
        String cache = view.getPageCache().get(cacheKey);
        if (HRStringUtils.isEmpty(cache)) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> adjustEvalInfo = new ArrayList<>();
        // Each element of the JSON array is cast to a map, so an element that is not a JSON object
        // fails with a ClassCastException.
        JSON.parseArray(cache).forEach(info -> adjustEvalInfo.add((Map<String, Object>) info));
        return adjustEvalInfo;
    }

    /**
     * 内部人员（evalObjType "1"）按 depempId 对应 appremper.depemp，外部人员按 outEvalObjId 对应 appremper
     */
    @Override
    public List<DynamicObject> getDemEvalPerWithAdjustEval(List<Map<String, Object>> adjustEvalInfo, boolean full) {
        // evalObjType is compared through String.valueOf, so a numeric 1 and the text "1" both
        // match.
        List<Long> depEmpIds = ids(adjustEvalInfo, "1", "depempId");
        List<Long> outIds = ids(adjustEvalInfo, "2", "outEvalObjId");
        if (depEmpIds.isEmpty() && outIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // An empty id list on one side still goes into the or-filter; the early return above
        // applies only when both lists are empty.
        QFilter filter = new QFilter("appremper.depemp.id", "in", depEmpIds).or("appremper.id", "in", outIds);
        // The full field list is needed when later steps read status, number or name; otherwise
        // only ids are loaded.
        String fields = full ? "id,activitystatus,demevalno,name" : "id";
        List<DynamicObject> pers = new ArrayList<>();
        Collections.addAll(pers, DEMEVAL_PER_HELPER.query(fields, new QFilter[]{filter}));
        return pers;
    }

    private static List<Long> ids(List<Map<String, Object>> adjustEvalInfo, String evalObjType, String key) {
        // Ids are converted through Number, so JSON integers and longs both work, and entries
        // missing the key are dropped. Example: [{evalObjType:1, depempId:7}, {evalObjType:2,
        // outEvalObjId:9}] gives [7] for type 1 and [9] for type 2.
        return adjustEvalInfo.stream().filter(info -> evalObjType.equals(String.valueOf(info.get("evalObjType"))))
                .map(info -> info.get(key)).filter(Objects::nonNull).map(id -> ((Number) id).longValue())
                .collect(Collectors.toList());
    }

    /**
     * 添加的人员加入 evalrealentry，状态改为"3"并记下测评编号；删除的人员移出并恢复为"0"；
     * 评价者范围写入 mulpersonfield（内部）与 extevaluatorentity（外部），上限为二者之和
     */
    @Override
    public void anonAdjEvalRlt(IFormView view, DynamicObject demEval, List<Map<String, Object>> addAdjustEval,
            List<Map<String, Object>> delAdjustEval, DynamicObjectCollection evalScopeEmp,
            DynamicObjectCollection evalScopeOuter) {
        // Both lookups query persons from the cache-derived lists before anything is saved.
        List<DynamicObject> added = getDemEvalPerWithAdjustEval(addAdjustEval, true);
        // Deleted persons are reduced to ids, because only their ids are used below.
        Set<Long> deleted = getDemEvalPerWithAdjustEval(delAdjustEval, true).stream()
                .map(per -> per.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection evalRealEntry = demEval.getDynamicObjectCollection("evalrealentry");
        // Removal runs before addition, so a person in both lists still ends up with an entry row.
        evalRealEntry.removeIf(row -> deleted.contains(row.getLong("demevalper")));
        // Only demevalper is set on each new row.
        added.forEach(per -> evalRealEntry.addNew().set("demevalper", per.getLong("id")));
        DynamicObjectCollection inner = demEval.getDynamicObjectCollection("mulpersonfield");
        // The scope collections are replaced wholesale, not merged.
        inner.clear();
        inner.addAll(evalScopeEmp);
        DynamicObjectCollection outer = demEval.getDynamicObjectCollection("extevaluatorentity");
        outer.clear();
        outer.addAll(evalScopeOuter);
        // The evaluator maximum is the sum of both scopes, so 5 internal and 3 external give 8.
        demEval.set("evaluatornummax", evalScopeEmp.size() + evalScopeOuter.size());
        // The evaluation is saved before the persons are updated, so a failure in a later person
        // save leaves the evaluation already changed.
        DEMEVAL_HELPER.saveOne(demEval);
        for (DynamicObject per : added) {
            // Each added person costs one load and one save.
            updatePer(per.getLong("id"), "3", demEval.getString("billno"));
        }
        // Deletions are applied after additions, so a person in both lists ends with status "0"
        // and an empty number.
        deleted.forEach(id -> updatePer(id, "0", ""));
        // The cache keys are cleared only after every save, so a run that fails earlier leaves the
        // pending lists in place.
        view.getPageCache().remove("add_eval_obj_info");
        view.getPageCache().remove("del_eval_obj_info");
        view.showSuccessNotification(ResManager.loadKDString("调整评价关系成功。", "DemEvalApplicationServiceImpl_0",
                "sihc-soecadm-business"));
    }

    private static void updatePer(Long perId, String activityStatus, String demEvalNo) {
        DynamicObject per = DEMEVAL_PER_HELPER.loadSingle(perId);
        per.set("activitystatus", activityStatus);
        per.set("demevalno", demEvalNo);
        DEMEVAL_PER_HELPER.saveOne(per);
    }

    @Override
    public ResponseDTO<?> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        // allMatch is true for an empty account list, so an evaluation with no anonymous accounts
        // counts as complete.
        boolean allJoined = demEval.getDynamicObjectCollection("anonentry").stream()
                .allMatch(account -> "1".equals(account.getString("isparticipate")));
        // The flag becomes the success value, and no data is returned.
        return new ResponseDTO<>(allJoined, null);
    }

    @Override
    public ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view) {
        // Status "1" means done; any other value, including null, counts as pending. Rows without
        // an evaluator are skipped, and a name on several pending rows is listed once.
        List<String> names = demEval.getDynamicObjectCollection("evalrealentry").stream()
                .filter(row -> !"1".equals(row.getString("evalstatus")) && row.getDynamicObject("evaluator") != null)
                .map(row -> row.getString("evaluator.name")).distinct().collect(Collectors.toList());
        // Success only when no pending names remain: pending rows for A, A and B give [A, B] and
        // success false.
        return new ResponseDTO<>(names.isEmpty(), names);
    }

    @Override
    public void compDemEval(List<DynamicObject> demEvals, IFormView view) {
        for (DynamicObject demEval : demEvals) {
            // The stored record is reloaded by key, so only the task status changes and other
            // unsaved edits on the passed object are not written.
            DynamicObject stored = DEMEVAL_HELPER.loadSingle(demEval.getPkValue());
            stored.set("evaltaskstatus", STATUS_COMPLETED);
            DEMEVAL_HELPER.saveOne(stored);
        }
        view.showSuccessNotification(ResManager.loadKDString("完成测评成功。", "DemEvalApplicationServiceImpl_1",
                "sihc-soecadm-business"));
        // Refresh runs once, after all saves, so the view shows the new status.
        view.invokeOperation("refresh");
    }
}
