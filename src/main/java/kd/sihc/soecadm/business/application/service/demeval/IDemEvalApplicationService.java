package kd.sihc.soecadm.business.application.service.demeval;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.sihc.soebs.common.constants.dto.response.ResponseDTO;

/**
 * 民主测评应用服务
 */
public interface IDemEvalApplicationService {

    /**
     * 页面缓存中待调整的被测评对象（添加：add_eval_obj_info，删除：del_eval_obj_info），没有时为空列表
     */
    List<Map<String, Object>> getCacheAdjustEvalInfo(IFormView view, String cacheKey);

    /**
     * 待调整的被测评对象对应的待测评人员
     *
     * @param full 是否带出状态、测评编号、姓名
     */
    List<DynamicObject> getDemEvalPerWithAdjustEval(List<Map<String, Object>> adjustEvalInfo, boolean full);

    /**
     * 调整匿名测评的评价关系：添加、删除被测评对象，并更新评价者范围
     */
    void anonAdjEvalRlt(IFormView view, DynamicObject demEval, List<Map<String, Object>> addAdjustEval,
            List<Map<String, Object>> delAdjustEval, DynamicObjectCollection evalScopeEmp,
            DynamicObjectCollection evalScopeOuter);

    /**
     * 匿名测评中是否有未参与的评价者（有时不成功）
     */
    ResponseDTO<?> getAnonIncompleteEvaluator(DynamicObject demEval, IFormView view);

    /**
     * 实名测评中未参与评价的评价者姓名（有时不成功）
     */
    ResponseDTO<List<String>> getIncompleteEvaluator(DynamicObject demEval, IFormView view);

    /**
     * 完成测评
     */
    void compDemEval(List<DynamicObject> demEvals, IFormView view);
}
