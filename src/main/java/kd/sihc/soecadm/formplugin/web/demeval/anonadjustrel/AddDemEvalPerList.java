/*
 * Restricts and handles a selection list of evaluated-person records for the demeval record whose
 * id arrives as the custom parameter custom_evalobj_data_id. setFilter and
 * validChoosedDemEvalPersonsNum both reload that record through getDemEvalPers. Both also read the
 * add and delete adjustment lists cached on the grandparent view, so the candidates and the
 * headcount check reflect adjustments not yet saved. On the adjustreturndata operation the
 * headcount check runs first and can cancel it. Once the operation has run, the selected rows are
 * turned into maps, returned to the parent view, and this view closes.
 */
package kd.sihc.soecadm.formplugin.web.demeval.anonadjustrel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.application.external.HrcsBizDataPermissionService;
import kd.sihc.soecadm.business.application.service.demeval.IDemEvalApplicationService;
import kd.sihc.soecadm.business.application.service.demeval.impl.DemEvalApplicationServiceImpl;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalPerDomainService;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalDomainServiceImpl;
import kd.sihc.soecadm.business.domain.demeval.impl.DemEvalPerDomainServiceImpl;
import kd.sihc.soecadm.business.queryservice.demeval.IDemEvalPerQueryService;
import kd.sihc.soecadm.business.queryservice.demeval.impl.DemEvalPerQueryServiceImpl;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.constants.DemevalConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 被测评人员：选择列表
 */
public class AddDemEvalPerList extends HRCoreBaseBillList {

    private static final Log LOG = LogFactory.getLog(AddDemEvalPerList.class);

    private static final IDemEvalDomainService DEMEVAL_DOMAIN_SERVICE = new DemEvalDomainServiceImpl();
    private static final IDemEvalPerDomainService DEMEVALPER_DOMAIN_SERVICE = new DemEvalPerDomainServiceImpl();
    private static final IDemEvalPerQueryService PERQUERY_SERVICE = new DemEvalPerQueryServiceImpl();
    private static final IDemEvalApplicationService DEMEVAL_APPLICATION_SERVICE = new DemEvalApplicationServiceImpl();
    /**
     * Obtained through ServiceFactory instead of being constructed like the other services; it
     * supplies the admin-org and main-org permission filters used in setFilter.
     */
    private static final HrcsBizDataPermissionService HRCSBIZ_DATAPERMISSION_SERVICE = ServiceFactory.getService(HrcsBizDataPermissionService.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Null when the demeval record cannot be loaded; the list then keeps only the filters set
        // by the base class.
        Pair<DynamicObject, List<Object>> demevalperIdPair = getDemEvalPers();
        if (demevalperIdPair == null) {
            return;
        }
        // The first person already in the record decides the key-talent flag that candidates must
        // match; a record with no persons yet has no flag.
        DynamicObject demEvalPer = demevalperIdPair.getRight().isEmpty() ? null
                : DEMEVALPER_DOMAIN_SERVICE.selectDemEvalPerById((Long) demevalperIdPair.getRight().get(0));
        String isAcrPersonnel = demEvalPer == null ? null : demEvalPer.getString("isacrpersonnel");
        //判断是否为关键人才
        QFilter isAcrFilter;
        // A flag of "1" admits only persons flagged "1"; any other value admits persons whose flag
        // is null, empty or "0".
        if ("1".equals(isAcrPersonnel)) {
            isAcrFilter = new QFilter("isacrpersonnel", "=", isAcrPersonnel);
        } else {
            List<String> isAcrPerList = new ArrayList<>();
            isAcrPerList.add(null);
            isAcrPerList.add("");
            isAcrPerList.add("0");
            isAcrFilter = new QFilter("isacrpersonnel", "in", isAcrPerList);
        }
        // Candidates must have activitystatus "0", must not already be in the record, and must
        // belong to the same org as the demeval record.
        QFilter qFilter = new QFilter("activitystatus", "=", "0").and("id", "not in", demevalperIdPair.getRight())
                .and(isAcrFilter).and("org.id", "=", demevalperIdPair.getLeft().getLong("org.id"));
        // 管理员数据权限过滤
        QFilter authOrgFilter = HRCSBIZ_DATAPERMISSION_SERVICE
                .getUserAdminOrgF7Filter("soecadm_demevalper", "authorg", "authentry.authorg");
        // Persons whose adminorg is 0 remain visible next to those allowed by the admin-org
        // permission filter.
        if (authOrgFilter != null) {
            authOrgFilter.or(new QFilter("perpositionentity.adminorg", "=", 0L));
        }
        qFilter.and(authOrgFilter);
        // 主任职组织数据权限过滤
        QFilter orgFilter = HRCSBIZ_DATAPERMISSION_SERVICE.getUserOrgFilter("org");
        qFilter.and(orgFilter);
        // 排除已在【添加被测评对象】中的人员
        QFilter addEvalPerIds = getAdjustEvalPerIds(true);
        if (!HRObjectUtils.isEmpty(addEvalPerIds)) {
            qFilter.and(addEvalPerIds);
        }
        //【删除被测评对象】在该列表中可再次选择：或 ID in（【删除被测评对象】）
        QFilter delEvalPerIds = getAdjustEvalPerIds(false);
        if (!HRObjectUtils.isEmpty(delEvalPerIds)) {
            // Joined with or, so persons queued for deletion can be chosen again even though they
            // are still in the record and fail the not-in condition above.
            qFilter.or(delEvalPerIds);
        }
        event.getQFilters().add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("adjustreturndata".equals(operate.getOperateKey())) {
            if (!validChoosedDemEvalPersonsNum()) {
                // 在列表界面关闭前校验人数上限，避免关闭列表后已选人员丢失
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        if ("adjustreturndata".equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                List<Map<String,Object>> evalObjectList = new ArrayList<>(10);
                // Primary keys are cast to Long and reloaded as full records so the appremper
                // fields can be read.
                List<Long> demEvalPerIds = selectedRows.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                List<DynamicObject> demEvalPerByIdList = PERQUERY_SERVICE.getDemEvalPerByIdList(demEvalPerIds);
                demEvalPerByIdList.forEach(demEvalPer -> {
                    Map<String, Object> evalObjectMap = new HashMap<>(16);
                    String appRemPerType = demEvalPer.getString("appremper.type");
                    // An appremper type of "0" yields evalObjType "1" plus a depempId resolved by
                    // the query service; any other type yields "2" with the appremper id, name,
                    // telephone and comname, the last wrapped in a LocaleString.
                    String evalObjType = "0".equals(appRemPerType) ? "1" : "2";
                    evalObjectMap.put("evalObjType", evalObjType);
                    if ("0".equals(appRemPerType)) {
                        evalObjectMap.put("depempId", PERQUERY_SERVICE.getDepEmpIdByAppRemPer(demEvalPer.getDynamicObject("appremper")));
                    } else {
                        evalObjectMap.put("outEvalObjId", demEvalPer.getLong("appremper.id"));
                        evalObjectMap.put("name", demEvalPer.getLocaleString("appremper.name"));
                        evalObjectMap.put("phone", demEvalPer.getString("appremper.telephone"));
                        evalObjectMap.put("company", new LocaleString(demEvalPer.getString("appremper.comname")));
                    }
                    evalObjectList.add(evalObjectMap);
                });
                // The list is both set as this view's return data and pushed directly to the
                // parent view.
                getView().setReturnData(evalObjectList);
                getView().returnDataToParent(evalObjectList);
            }
            // The view closes after the operation even when no row was selected; in that case
            // nothing is returned.
            getView().close();
        }
    }

    /**
     * Reads one cached adjustment list from the parent of the parent view. When either level is
     * missing it returns an empty list, so callers can take its size without null checks.
     */
    private List<Map<String,Object>> getParentViewAdjustEvalInfo(String cacheKey){
        if (this.getView().getParentView() == null || this.getView().getParentView().getParentView() == null) {
            return new ArrayList<>(0);
        }else {
            return DEMEVAL_APPLICATION_SERVICE.getCacheAdjustEvalInfo(this.getView().getParentView().getParentView(), cacheKey);
        }
    }

    /**
     * Loads the demeval record named by custom_evalobj_data_id and pairs it with the demevalper
     * values of its evalrealentry rows, which setFilter casts to Long ids. Returns null, after
     * logging, when the record is empty.
     */
    private Pair<DynamicObject, List<Object>> getDemEvalPers(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long demEvalId = (Long) parameter.getCustomParam("custom_evalobj_data_id");
        DynamicObject demEvalById = DEMEVAL_DOMAIN_SERVICE.selectDemEvalById(demEvalId);
        if (HRObjectUtils.isEmpty(demEvalById)) {
            LOG.error("setFilter demEvalById is null");
            return null;
        }
        List<Object> demevalperIdList = demEvalById.getDynamicObjectCollection("evalrealentry").stream()
                .map(obj -> obj.get("demevalper")).collect(Collectors.toList());
        return Pair.of(demEvalById, demevalperIdList);
    }

    /**
     * Projects the record's headcount after this selection as existing persons plus selected rows
     * plus queued additions minus queued deletions, e.g. 10 + 3 + 2 - 1 = 14. A missing record
     * counts as 0 existing persons.
     */
    private boolean validChoosedDemEvalPersonsNum(){
        int billHavePerNum = 0, selectedRowsNum = 0, adjustAddedNum = 0, adjustDeletedNum = 0;

        Pair<DynamicObject, List<Object>> demevalperIdPair = getDemEvalPers();
        if (demevalperIdPair != null) {
            billHavePerNum = demevalperIdPair.getRight().size();
        }
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            selectedRowsNum = selectedRows.size();
        }

        List<Map<String, Object>> addEvalList = getParentViewAdjustEvalInfo("add_eval_obj_info");
        adjustAddedNum = addEvalList.size();

        List<Map<String, Object>> delEvalList = getParentViewAdjustEvalInfo("del_eval_obj_info");
        adjustDeletedNum = delEvalList.size();

        int finalNum =  billHavePerNum + selectedRowsNum + adjustAddedNum - adjustDeletedNum;
        LOG.info("validChoosedDemEvalPersonsNum billHavePerNum :{} selectedRowsNum :{} adjustAddedNum :{} adjustDeletedNum :{} finalNum :{}",
                billHavePerNum, selectedRowsNum, adjustAddedNum, adjustDeletedNum, finalNum);
        // Only a total strictly greater than MAX_DEMEVAL_PERSON is refused; a total equal to it
        // passes.
        if (finalNum > DemevalConstants.MAX_DEMEVAL_PERSON) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可添加%s位被测评对象。",
                    "AddDemEvalPerList_0", "sihc-soecadm-formplugin", DemevalConstants.MAX_DEMEVAL_PERSON));
            return false;
        }

        return true;
    }

    /**
     * Builds an id filter from one cached adjustment list: true reads add_eval_obj_info with not
     * in, false reads del_eval_obj_info with in. Entries are resolved to person records by the
     * application service and only their ids are kept. Null is returned when none resolve, and
     * setFilter checks for that before combining.
     */
    private QFilter getAdjustEvalPerIds(boolean isAdd){
        String cacheKey = "add_eval_obj_info";
        String qcpStr = "not in";
        if(!isAdd){
            cacheKey = "del_eval_obj_info";
            qcpStr = "in";
        }
        List<Map<String, Object>> adjustEvalList = getParentViewAdjustEvalInfo(cacheKey);
        List<DynamicObject> adjustDemEvalPers = DEMEVAL_APPLICATION_SERVICE.getDemEvalPerWithAdjustEval(adjustEvalList, false);
        List<Long> adjustIds = adjustDemEvalPers.stream().map(demEvalPer -> demEvalPer.getLong("id")).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(adjustIds)){
            return new QFilter("id", qcpStr, adjustIds);
        }else {
            return null;
        }
    }

}
