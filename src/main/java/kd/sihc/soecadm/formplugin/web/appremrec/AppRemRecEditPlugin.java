/*
 * Builds a two-level tab navigator on this form and loads the chosen tab's form into the
 * "activitypagebox" container. The first-level groups come from
 * AppRemRecTabService.getReportTabs(), and each group's "activityentry" list fills the second
 * level. beforeBindData hides every slot, then setActivityGroups shows one slot per group and
 * selects group 0. clickGroupOrder restyles the groups and calls setActivitys, which stores the
 * activity list in the page cache under "curOneLevel" and selects activity 0. clickActiveOrder
 * reads that cached list back and calls openActivePage, which opens the matching form or a
 * placeholder and keeps the embedded page id under "pageId" so it can be closed before the next
 * one opens. Each level has a fixed set of ten control slots, suffixed 0 to 9.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.dto.TabEntity;
import kd.sihc.soecadm.business.application.external.WorkFlowExternalService;
import kd.sihc.soecadm.business.domain.appremrec.service.AppRemRecTabService;
import kd.sihc.soecadm.business.domain.disp.service.DispBatchDomainService;
import kd.sihc.soecadm.business.queryservice.AppRemRegQueryService;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared plugin state lives in the view's page cache under "curOneLevel" and "pageId", not in
 * instance fields, so it survives between separate click requests.
 */
public class AppRemRecEditPlugin extends AbstractFormPlugin {
    /**
     * Used only by openDispbatchPage to find the dispatch batch linked to the current registration
     * and to load it.
     */
    private final DispBatchDomainService dispBatchDomainService = ServiceFactory.getService(DispBatchDomainService.class);
    /**
     * Built directly here, whereas getIsLightActivity gets its own AppRemRegQueryService through
     * ServiceFactory.
     */
    private final AppRemRegQueryService appRemRegQueryService = new AppRemRegQueryService();
    private final DemRecPreQueryService demRecPreQueryService = new DemRecPreQueryService();
    /**
     * 二级页签选中样式
     */
    private String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    /**
     * 二级页签未选中hover样式
     */
    private String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICBiYWNrZ3JvdW5kOiB2YXIoLS10aGVtZS1jb2xvci1sZXZlbDEpO1xuICAgIGNvbG9yOiB2YXIoLS10aGVtZS1jb2xvcik7XG4gICAgYm9yZGVyLWxlZnQ6IDJweCBzb2xpZCB2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbn0ifQ==";
    /**
     * 一级页签选中样式
     */
    private String groupSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJCBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";
    /**
     * 一级页签未选中hover样式
     */
    private String groupStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgYmFja2dyb3VuZDp2YXIoLS10aGVtZS1jb2xvcikgIWltcG9ydGFudDtcbiAgY29sb3I6I2ZmZiAhaW1wb3J0YW50O1xufVxuJDpob3ZlciBpe1xuICBjb2xvcjojZmZmICFpbXBvcnRhbnQ7XG59In0=";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both levels register exactly ten slots. click reads the slot index from the last
        // character of the key, so suffixes must stay single digits.
        addClickListeners("flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
                "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9", "flexactive0", "flexactive1", "flexactive2", "flexactive3",
                "flexactive4", "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every slot starts hidden, so only slots that setActivityGroups and setActivitys fill
        // with data become visible.
        this.getView().setVisible(Boolean.FALSE, "nodatatip","localpagebox");
        this.getView().setVisible(Boolean.FALSE, "flexgroup0", "flexgroup1", "flexgroup2", "flexgroup3", "flexgroup4", "flexgroup5",
                "flexgroup6", "flexgroup7", "flexgroup8", "flexgroup9");
        this.getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3",
                "flexactive4", "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
        // setActivitys calls getReportTabs again and indexes that list by group position, so both
        // calls must return the groups in the same order.
        setActivityGroups(AppRemRecTabService.getReportTabs());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("flexgroup")) {
            // Takes only the final character as the index. For example, "flexgroup3" gives 3 and
            // "flexactive7" gives 7.
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickGroupOrder(index);
        } else if (key.contains("flexactive")) {
            int index = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            clickActiveOrder(index);
        }
    }

    /**
     * Does nothing when the tab list is null, so in that case no group is selected and no page
     * opens.
     */
    private void setActivityGroups(List<Map<String, Object>> trailData) {

        if (Objects.isNull(trailData)) {
            return;
        }
        // Uses one visible group slot per entry, matching the ten slots registered for click
        // events.
        for (int index = 0; index < trailData.size(); index++) {
            // 一级页签
            this.getView().setVisible(Boolean.TRUE, "flexgroup" + index);
            // The last group hides its trailing divider and spacer. With three entries,
            // flexdivide2 and flexseat2 are hidden.
            if (index + 1 == trailData.size()) {
                this.getView().setVisible(Boolean.FALSE, "flexdivide" + index, "flexseat" + index);
            }
            Object name = trailData.get(index).get("trackname");
            // The icon of every group slot is hidden, whatever the group's data.
            this.getView().setVisible(Boolean.FALSE, "groupvectorap" + index);
            // When "trackname" is missing, the label keeps the text it already has.
            if (Objects.nonNull(name)) {
                Label lblUp = (Label) this.getControl("grouplabelap" + index);
                lblUp.setText((String) name);
            }
        }
        // The first group is selected by default, which cascades into opening its first activity.
        clickGroupOrder(0);
    }

    /**
     * Marks one first-level slot as selected by resetting all ten slots to the hover style and
     * then giving the chosen slot the selected style. The reset must run first, or the previously
     * selected slot would keep its highlight.
     */
    private void clickGroupOrder(int order) {
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", groupSelectStyle);
        style.put("cstyles", groupStyle);
        for (int index = 0; index < 10; index++) {
            this.getView().updateControlMetadata("flexgroup" + index, style);
        }
        this.getView().updateControlMetadata("flexgroup" + order, selectedStyle);
        this.setActivitys(order);
    }

    /**
     * Re-reads the tab list and takes the "activityentry" list of the group at position order,
     * cast to TabEntity objects.
     */
    private void setActivitys(int order) {
        List<Map<String, Object>> trailData = AppRemRecTabService.getReportTabs();
        List<TabEntity> activitys = (List<TabEntity>) trailData.get(order).get("activityentry");
        // Hides the previous group's activity slots first, so a group with fewer activities
        // doesn't leave stale slots visible.
        this.getView().setVisible(Boolean.FALSE, "flexactive0", "flexactive1", "flexactive2", "flexactive3",
                "flexactive4", "flexactive5", "flexactive6", "flexactive7", "flexactive8", "flexactive9");
        // When the group has no activity list, the cache keeps the previous group's list and no
        // page is opened.
        if (Objects.nonNull(activitys)) {
            // The page cache stores strings, so the list is serialized to Base64. clickActiveOrder
            // deserializes it on each later second-level click.
            this.getView().getPageCache().put("curOneLevel", SerializationUtils.serializeToBase64(activitys));
            for (int index = 0; index < activitys.size(); index++) {
                this.getView().setVisible(Boolean.TRUE, "flexactive" + index);
                Label lblUp = (Label) this.getControl("activelabel" + index);
                lblUp.setText(activitys.get(index).getTabName());
            }
            // The second-level strip is hidden only when there is exactly one activity. A size of
            // 1 hides it, while 2 or more keeps it visible.
            this.getView().setVisible(activitys.size() != 1, "activetab");
            clickActiveOrder(0);
        }
    }

    /**
     * 二级页签点击事件
     */
    private void clickActiveOrder(int order) {
        // Depends on setActivitys having already cached "curOneLevel" for the current group.
        List<TabEntity> activitys = (List<TabEntity>) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("curOneLevel"));
        // Ignores clicks on slots beyond the list. With three activities, order 3 gives 2 < 3 and
        // the method returns.
        if (activitys.size() - 1 < order) {
            return;
        }
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", activeSelectStyle);
        style.put("cstyles", activeStyle);
        // Uses the same reset-then-select order as clickGroupOrder, applied to the second-level
        // slots.
        for (int index = 0; index < 10; index++) {
            this.getView().updateControlMetadata("flexactive" + index, style);
        }
        this.getView().updateControlMetadata("flexactive" + order, selectedStyle);
        this.openActivePage(activitys.get(order));
    }

    /**
     * 打开节点表单
     * @param curTab
     */
    private void openActivePage(TabEntity curTab) {
        // 之前有打开
        String pageId = this.getPageCache().get("pageId");
        // The id is recorded by the open*Page methods, so only one embedded child page lives in
        // the container at a time.
        if(StringUtils.isNotEmpty(pageId)) {
            IFormView view = this.getView().getView(pageId);
            if(Objects.nonNull(view)) {
                view.close();
            }
        }
        //影响异动单id
        Long appremregid = (Long) this.getModel().getValue("appremregid");
        // 节点表单编码
        String pageNum = curTab.getActivityPage();
        // Three fixed tab numbers are handled directly. Any other number is treated as a workflow
        // activity and checked against the running flow.
        if(HRStringUtils.equals("tabone_other",curTab.getNumber())){
            // The "other" tab shows the local box, and the placeholder form is still loaded into
            // the hidden activity container.
            this.getView().setVisible(Boolean.FALSE, "nodatatip","activitypagebox");
            this.getView().setVisible(Boolean.TRUE,"localpagebox");
            showNoDataPage();
        }else if(HRStringUtils.equals("tabone_motion_pre",curTab.getNumber())){
            Long motionPreId = appRemRegQueryService.getMotionPreId(appremregid);
            // Both null and 0 mean no motion pre-record exists for this registration.
            if(motionPreId == null || motionPreId==0){
                showNoDataPageWithPre();
            } else{
                this.getView().setVisible(Boolean.FALSE, "nodatatip","localpagebox");
                this.getView().setVisible(Boolean.TRUE, "activitypagebox");
                this.openPrePage(motionPreId,pageNum,appremregid);
            }
        }else if(HRStringUtils.equals("tabone_demrec_pre",curTab.getNumber())){
            Long motionPreId = appRemRegQueryService.getMotionPreId(appremregid);
            // The demand pre-record is found through the motion pre-record id of the same
            // registration.
            Long demRecId = demRecPreQueryService.queryDemRecPreIdByMotionPreId(motionPreId);
            if(demRecId == null || demRecId==0){
                showNoDataPageWithPre();
            } else{
                this.getView().setVisible(Boolean.FALSE, "nodatatip","localpagebox");
                this.getView().setVisible(Boolean.TRUE, "activitypagebox");
                this.openPrePage(demRecId,pageNum,appremregid);
            }
        }else {
            //判断是否为进行中节点
            Map<String, Object> activityMap = getIsLightActivity(curTab.getActivityId());
            // null means no workflow node matched this tab's activity id, so the "flex_nohj"
            // variant of the tip is shown.
            if (activityMap == null) {
                this.getView().setVisible(Boolean.FALSE, "activitypagebox","localpagebox");
                this.getView().setVisible(Boolean.TRUE, "nodatatip");
                this.getView().setVisible(Boolean.FALSE, "flex_nodata");
                this.getView().setVisible(Boolean.TRUE, "flex_nohj");
                showNoDataPage();
            } else {
                // String.valueOf lets both a numeric 1 and the string "1" count as the status that
                // opens the page.
                if (HRStringUtils.equals("1", String.valueOf(activityMap.get("activityStatus")))) {
                    this.getView().setVisible(Boolean.FALSE, "nodatatip","localpagebox");
                    this.getView().setVisible(Boolean.TRUE, "activitypagebox");
                    // The dispatch and publish tabs have their own openers because the record to
                    // open is found through other entities rather than through the registration
                    // directly.
                    if (HRStringUtils.equals("tabtwo_displist", curTab.getNumber())) {
                        this.openDispbatchPage(appremregid, pageNum);
                    }else if (HRStringUtils.equals("tabtwo_publist", curTab.getNumber())) {
                        this.openPubPage(appremregid, pageNum);
                    } else{
                        this.openOtherPage(appremregid, pageNum);
                    }
                } else {
                    //其他状态，显示无数据提示页面
                    this.getView().setVisible(Boolean.FALSE, "activitypagebox","localpagebox");
                    // Any other status shows the "flex_nodata" variant of the tip instead of
                    // "flex_nohj".
                    this.getView().setVisible(Boolean.TRUE, "nodatatip");
                    this.getView().setVisible(Boolean.TRUE, "flex_nodata");
                    this.getView().setVisible(Boolean.FALSE, "flex_nohj");
                    showNoDataPage();
                }
            }
        }
    }
    /**
     * 无数据提示页面
     */
    private void showNoDataPage(){
        // The placeholder is shown inside "activitypagebox", but its page id is not stored under
        // "pageId", so the next openActivePage does not close it by id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_nodata");
        formShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);
    }

    /**
     * 动议预告/需求预告/发文批次 不存在提示页面
     */
    private void showNoDataPageWithPre(){
        // Uses the same visibility pattern as the branch where no matching workflow node is found.
        this.getView().setVisible(Boolean.FALSE, "activitypagebox","localpagebox");
        this.getView().setVisible(Boolean.TRUE, "nodatatip");
        this.getView().setVisible(Boolean.FALSE, "flex_nodata");
        this.getView().setVisible(Boolean.TRUE, "flex_nohj");
        showNoDataPage();
    }


    @ExcludeGeneratedReport
    private void openOtherPage(Long appremregid, String pageNum) {
        // Reads the form metadata with number pageNum to get its parent's number, and uses that as
        // the entity to search.
        HRBaseServiceHelper formServiceHelper = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject formDyn = formServiceHelper.queryOne("parentid", new QFilter("number", "=", pageNum));
        String parentName = formDyn.getString("parentid.number");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(parentName);
        // Finds the record of that entity whose "appremregid" equals the current registration, and
        // its primary key becomes the bill to show.
        DynamicObject activeDyn = serviceHelper.queryOne("id", new QFilter[]{new QFilter("appremregid", "=", appremregid)});
        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getPkValue());
        activeShowParameter.setCustomParam("openfromrec","soecadm_appremrec");
        activeShowParameter.setHasRight(true);
        // Passes on the "already_open_edit_page" value this form itself was opened with.
        activeShowParameter.setCustomParam("already_open_edit_page",getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        // Stored so the next call to openActivePage can close this page first.
        this.getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    /**
     * Opens the pre-record with id preId in EDIT status and passes the registration id on as the
     * "appremregid" custom parameter.
     */
    public void openPrePage(Long preId, String pageNum,Long appRemRegId) {
        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(preId);
        activeShowParameter.setCustomParam("openfromrec","soecadm_appremrec");
        activeShowParameter.setCustomParam("appremregid",appRemRegId);
        activeShowParameter.setHasRight(true);
        activeShowParameter.setStatus(OperationStatus.EDIT);
        activeShowParameter.setCustomParam("already_open_edit_page",getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        this.getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    @ExcludeGeneratedReport
    private void openDispbatchPage(Long appremregid, String pageNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_waitdisp");
        serviceHelper.queryOne("dispbatchid", new QFilter[]{new QFilter("appremregid", "=", appremregid)});
        // Only the first batch id returned for this registration is used, both for loading the
        // batch and as the page's primary key.
        List<Long> dispbatchids = dispBatchDomainService.queryDispBatchIdsByAppRemRegIds(Lists.newArrayList(appremregid));
        if (dispbatchids.isEmpty()) {
            showNoDataPageWithPre();
            return;
        }
        BillShowParameter activeShowParameter = new BillShowParameter();
        DynamicObject dispDyn = dispBatchDomainService.queryDispBatchByIds(Lists.newArrayList(dispbatchids.get(0)))[0];
        // Picks the form from two flags. isoutmsgtmpl false gives "soecadm_rec_dispbat".
        // isoutmsgtmpl true with outmsgoa true gives "soecadm_rec_dispoa". isoutmsgtmpl true with
        // outmsgoa false gives "soecadm_rec_dispnooa".
        activeShowParameter.setFormId(dispDyn.getBoolean("isoutmsgtmpl") ? (dispDyn.getBoolean("outmsgoa") ? "soecadm_rec_dispoa" : "soecadm_rec_dispnooa") : "soecadm_rec_dispbat");
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(dispbatchids.get(0));
        activeShowParameter.setCustomParam("openfromrec","soecadm_appremrec");
        activeShowParameter.setCustomParam("already_open_edit_page",getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        this.getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    @ExcludeGeneratedReport
    private void openPubPage(Long appremregid, String pageNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_pubper");
        // The "soecadm_pubper" row for this registration supplies the publish batch id used as the
        // primary key. The row's own id is passed as "pubperid".
        DynamicObject activeDyn = serviceHelper.queryOne("pubbatid", new QFilter[]{new QFilter("appremregid", "=", appremregid)});
        BillShowParameter activeShowParameter = new BillShowParameter();
        activeShowParameter.setFormId(pageNum);
        activeShowParameter.getOpenStyle().setTargetKey("activitypagebox");
        activeShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        activeShowParameter.setPkId(activeDyn.getLong("pubbatid"));
        activeShowParameter.setCustomParam("pubperid",activeDyn.getPkValue());
        activeShowParameter.setCustomParam("openfromrec","soecadm_appremrec");
        activeShowParameter.setCustomParam("appremregid",appremregid);
        activeShowParameter.setCustomParam("already_open_edit_page",getView().getFormShowParameter().getCustomParam("already_open_edit_page"));
        this.getView().showForm(activeShowParameter);
        this.getPageCache().put("pageId", activeShowParameter.getPageId());
    }

    /**
     * 判断节点是否为进行中
     */
    private Map<String, Object> getIsLightActivity(Long activityId) {
        // Returns the first workflow node that is a process node and matches the tab's activity
        // id, or null when there is none.
        Long appremregid = (Long) this.getModel().getValue("appremregid");
        AppRemRegQueryService service = ServiceFactory.getService(AppRemRegQueryService.class);
        DynamicObject[] appRemInfos = service.getAppInfos(appremregid);
        if (!ArrayUtils.isEmpty(appRemInfos)) {
            List<List<Map<String, Object>>> flowData = new ArrayList<>(10);
            for (DynamicObject dynamicObject : appRemInfos) {
                WorkFlowExternalService workFlowExternalService = ServiceFactory.getService(WorkFlowExternalService.class);
                Map<String, Object> queRunActResult = workFlowExternalService.queryRuntimeActivityNode(dynamicObject);
                // Only results whose "success" flag is true contribute node data. Failed queries
                // are skipped without error.
                if ((Boolean) queRunActResult.get("success")) {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) queRunActResult.get("data");
                    flowData.add(data);
                }
            }
            for (List<Map<String, Object>> flowInstance : flowData) {
                for (Map<String, Object> nodeMap : flowInstance) {
                    // A node qualifies when "isProcessNode", "isExampleExist" and "delStatus" all
                    // equal "1" and "isInNodeAfter" is present.
                    if ("1".equals(nodeMap.get("isProcessNode"))
                            && Objects.nonNull(nodeMap.get("isInNodeAfter"))
                            && "1".equals(nodeMap.get("isExampleExist"))
                            && "1".equals(nodeMap.get("delStatus"))) {
                        // Converts the node's activityId through a string to a Long, so for
                        // example 123 or "123" both compare equal to 123L.
                        if (Long.valueOf(String.valueOf(nodeMap.get("activityId"))).equals(activityId)) {
                            return nodeMap;
                        }
                    }
                }
            }
        }
        // Reached when no registration info exists or no qualifying node carries this activity id.
        return null;
    }
}
