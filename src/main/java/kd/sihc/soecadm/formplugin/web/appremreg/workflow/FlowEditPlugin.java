/*
 * A dialog that shows the workflow node lists of several bills and saves changes to their activity
 * groups. The caller passes flowData (a Base64-serialized list of node lists, one per bill),
 * billIds in the same order, and appremregid. Binding drops the nodes whose isProcessNode is "0",
 * embeds one soecadm_flowinstance form per bill in its own generated flex panel, and stores the
 * filtered data in the page cache as JSON. On OK, the user must hold the register permission, the
 * bill must pass the data rule, no position may be completed, and the runtime nodes must still
 * equal the passed flowData. Then, inside one transaction, each bill's activity group instances
 * are updated from the cached nodes, "btnok" is returned to the parent and the dialog closes.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.service.activity.ActivityGroupInsCommonService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 任免单流程调整插件
 */
public class FlowEditPlugin extends AbstractFormPlugin {
    private static final Log LOG = LogFactory.getLog(FlowEditPlugin.class);
    private static final String DYN_FLEX_PANELAP = "dynflexpanelap";
    private static final String FLOW_INSTANCE = "soecadm_flowinstance";
    private static final String KEY_OK = "btnok";
    private static final String KEY_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_CANCEL, KEY_OK);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // With no flowData parameter nothing is shown or cached, and a later OK skips the update
        // step.
        String flowDataString = (String) this.getView().getFormShowParameter().getCustomParam("flowData");
        if (StringUtils.isEmpty(flowDataString)) {
            return;
        }
        List<List<Map<String, Object>>> flowData = (List<List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(flowDataString);
        List<Long> billIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("billIds");
        Long appRemBillId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");

        for (List<Map<String, Object>> flowInstance : flowData) {
            // This changes each inner list in place, so both the embedded forms and the cached
            // JSON see only process nodes.
            flowInstance.removeIf(item -> "0".equals(item.get("isProcessNode")));
        }
        if (!CollectionUtils.isEmpty(flowData)) {
            for (int index = 0; index < flowData.size(); index++) {
                // The same container is used on each pass. Child panel keys are its key plus the
                // index, for example "dynflexpanelap0" and "dynflexpanelap1". billIds must have at
                // least as many items as flowData.
                Container flexPanel = this.getControl(DYN_FLEX_PANELAP);
                FormShowParameter showParameter = setFlexFormShow(flexPanel, flexPanel.getKey().concat(String.valueOf(index)), FLOW_INSTANCE);
                showParameter.setCustomParam("flowInstanceData", flowData.get(index));
                showParameter.setCustomParam("flowInstanceBIllId", billIds.get(index));
                showParameter.setCustomParam("index", index);
                showParameter.setCustomParam("appremregid", appRemBillId);
                this.getView().showForm(showParameter);
            }
            // 初始数据，用作后续判断
            String jsonString = SerializationUtils.toJsonString(flowData);
            this.getPageCache().put("cache_flow", jsonString);
            LOG.info("FlowEditPlugin flowData:{}", jsonString);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (KEY_CANCEL.equals(key)) {
            this.getView().close();
        } else if (KEY_OK.equals(key)) {
            Long appRemBillId = (Long) this.getView().getFormShowParameter().getCustomParam("appremregid");

            AppRemRegService appRemRegService = ServiceFactory.getService(AppRemRegService.class);
            //刷新流程前判断是否有任免单登记权限
            String appId = AppMetadataCache.getAppInfo("soecadm").getId();
            // This checks the current user's permission item on soecadm_appremreg within the
            // soecadm app. Without it, an error is shown and nothing else runs.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                    "soecadm_appremreg", "3FM8NNOOUQTJ");
            if (!hasPerm) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无任免登记的“%s”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin",
                                new Object[0]));
                return;
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");//当前登录人的权限范围内的数据
            // When no data rule is returned, the branch below is skipped and the query gets an
            // array holding null.
            QFilter appRemRegFilter = AuthorityExternalService.getDataRule("soecadm_appremreg", "3FM8NNOOUQTJ", null, null, null);

            if (appRemRegFilter != null) {
                String property = appRemRegFilter.getProperty();
                // When the rule's top property is authorityentry.authorg, it is OR-ed with
                // appremmethod = "0", so a bill of that method passes whatever its organization.
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    appRemRegFilter.or(new QFilter("appremmethod", "=", "0"));
                }else{//过滤器带括号
                    // Otherwise the nested filters are searched, and each nested
                    // authorityentry.authorg filter is widened with the same appremmethod condition.
                    List<QFilter.QFilterNest> nests = appRemRegFilter.getNests(true);
                    if(HRCollUtil.isNotEmpty(nests)){
                        for (QFilter.QFilterNest nest:nests){
                            QFilter filter = nest.getFilter();
                            if(filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")){
                                filter.or(new QFilter("appremmethod", "=", "0"));
                            }
                        }
                    }
                }

            }
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{appRemRegFilter});
            // These are the ids of every bill the user can see under the rule; the dialog's bill
            // must be among them, or the dialog stops with the same permission error.
            List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            //没权限给提示，不允许调整流程
            boolean hasRight = true;
            if (!appRemRegIds.contains(appRemBillId)) {
                hasRight = false;
            }
            if (!hasRight) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无任免登记的“%s”权限，请联系管理员。", "ShowFlowPlugin_0", "sihc-soecadm-formplugin",
                                new Object[0]));
                return;
            }
            //存在任免完成的岗位，无法修改流程
            boolean appRemIsComTer = appRemRegService.getAppRemIsComTer(appRemBillId);
            if (appRemIsComTer) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("该人员存在任免完成的岗位，无法修改流程。", "FlowEditPlugin_0", "sihc-soecadm-formplugin",
                                new Object[0]));
                return;
            }

            // The original, unfiltered flowData is read again here, so this comparison includes
            // the non-process nodes that binding removed.
            String flowDataString = (String) this.getView().getFormShowParameter().getCustomParam("flowData");
            List<List<Map<String, Object>>> oldFlowData = (List<List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(flowDataString);
            List<Long> billIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("billIds");

            List<List<Map<String, Object>>> newFlowData = new ArrayList<>(10);
            AppRemRegQueryService appRemRegQueryService = ServiceFactory.getService(AppRemRegQueryService.class);
            for (Long billId : billIds) {
                DynamicObject appRemInfo = appRemRegQueryService.getAppRemInfo(billId);
                WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(appRemInfo);
                // A bill whose runtime query does not report success adds nothing, which makes the
                // new list shorter and fails the comparison below.
                if ((boolean) queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                    newFlowData.add(data);
                }
            }

            // List equality compares element by element and each map by its entries, so any
            // changed value, node order or node count stops the save.
            if (!oldFlowData.equals(newFlowData)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("“任免活动”状态已发生变化，请刷新。", "FlowEditPlugin_1", "sihc-soecadm-formplugin",
                                new Object[0]));
                return;
            }
            String cacheFlow = this.getPageCache().get("cache_flow");
            // An empty cache skips the update, but the dialog still returns "btnok" and closes.
            if (!HRStringUtils.isEmpty(cacheFlow)) {
                ActivityGroupInsCommonService activityGroupInsCommonService = ServiceFactory.getService(ActivityGroupInsCommonService.class);
                List<List<Map<String, Object>>> flowData = (List<List<Map<String, Object>>>) SerializationUtils.fromJsonString(cacheFlow, List.class);
                int index = 0;
                // All bills' updates share one transaction. Any exception marks it for rollback
                // and is rethrown as a KDException with the sQL code, and the finally block always
                // closes the handle.
                TXHandle txHandle = TX.required();
                try {
                    for (List<Map<String, Object>> childFlowData : flowData) {
                        List<Map<String, Object>> dynObjList = new ArrayList<>(childFlowData.size());
                        for (Map<String, Object> nodeMap : childFlowData) {
                            // Only nodes with isInNodeAfter or isExampleExist equal to "1" are
                            // sent. Each is mapped to the keys activity, activitytype (from
                            // isMustNode), status (from delStatus) and name.
                            if ("1".equals(nodeMap.get("isInNodeAfter")) || "1".equals(nodeMap.get("isExampleExist"))) {
                                Map<String, Object> map = new HashMap<>(16);
                                map.put("activity", nodeMap.get("activityId"));
                                map.put("activitytype", nodeMap.get("isMustNode"));
                                map.put("status", nodeMap.get("delStatus"));
                                map.put("name", nodeMap.get("activityName"));
                                dynObjList.add(map);
                            }
                        }
                        // The index pairs flow i in the cached list with billIds i, so both lists
                        // must keep the same order.
                        activityGroupInsCommonService.updateActivityGroupIns(billIds.get(index), dynObjList);
                        index++;
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
                } finally {
                    txHandle.close();
                }
            }
            this.getView().returnDataToParent(KEY_OK);
            this.getView().close();
        }
    }

    private FormShowParameter setFlexFormShow(Container flexPanel, String flexKey, String formId) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(flexKey);
        flex.setGrow(0);
        // Any control with the same key is removed first, so binding again does not leave
        // duplicate panels.
        flexPanel.deleteControls(flexKey);
        flexPanel.addControls(Collections.singletonList(flex.createControl()));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // The form is shown inside the new panel by targeting its key, with a grow of 0.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flex.getKey());
        return showParameter;
    }
}
