/*
 * Hosts a tab container whose tabs each embed a list page: a waiting-dispatch list and three
 * dispatch-batch lists. Two configuration parameters decide which batch tab is visible. When a tab
 * is selected, the "appremregid" and "org" custom parameters of this form are read and passed to
 * showDispListPage. That method caches the embedded page id per form id and current user, so the
 * first selection opens the list inside the container and later selections refresh the same page
 * with updated parameters.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.queryservice.disp.WaitDispQueryService;

/**
 * @class: DispEdit
 * @descripl: 调动集合界面
 */
public class DispEdit extends HRDataBaseEdit implements TabSelectListener {

    /**
     * Both services are fetched once when the class loads and are shared by every instance of this
     * plugin.
     */
    private static final OutParamConfigService outParamConfigService = ServiceFactory.getService(OutParamConfigService.class);
    private static final WaitDispQueryService waitDispQueryService = ServiceFactory.getService(WaitDispQueryService.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        Object customParam = this.getView().getFormShowParameter().getCustomParam("appremregid");
        Object orgCustomParam = this.getView().getFormShowParameter().getCustomParam("org");
        if ("soecadm_waitdisp".equals(tabKey)) {
            // The waiting list is filtered only when appremregid is a Long and org is present;
            // otherwise it opens with an empty id list and a null org, which passes no filter at
            // all.
            if (Objects.isNull(customParam) || !(customParam instanceof Long) || Objects.isNull(orgCustomParam)) {
                showDispListPage(tabKey, Collections.emptyList(), null);
            } else {
                showDispListPage(tabKey, Collections.singletonList((Long) customParam), orgCustomParam instanceof Integer ? ((Integer) orgCustomParam).longValue() : (Long) orgCustomParam);
            }
        } else if ("soecadm_dispbatchnooa".equals(tabKey) || "soecadm_dispbatchoa".equals(tabKey) || "soecadm_dispbatchdirect".equals(tabKey)) {
            // Batch tabs do not require org. Instead, the registration id is turned into the batch
            // ids linked to it.
            if (Objects.isNull(customParam) || !(customParam instanceof Long)) {
                showDispListPage(tabKey, Collections.emptyList(), null);
            } else {
                // batchIds stays empty when the query returns nothing, and showDispListPage then
                // skips the appremper parameter. For example, if appremregid 100 yields rows with
                // dispbatchid 7 and 9, appremper becomes [7, 9].
                List<Long> batchIds = Lists.newArrayListWithCapacity(1);
                DynamicObject[] objects = waitDispQueryService.queryByAppRemRegId((Long) customParam);
                if (objects != null && objects.length > 0) {
                    batchIds = Arrays.stream(objects).map(obj -> obj.getLong("dispbatchid")).collect(Collectors.toList());
                }
                // org is accepted as an Integer or a Long; any other type leaves it null, so no
                // org parameter is sent.
                Long org = null;
                if (orgCustomParam instanceof Integer) {
                    org = ((Integer) orgCustomParam).longValue();
                } else if (orgCustomParam instanceof Long){
                    org = (Long) orgCustomParam;
                }
                showDispListPage(tabKey, batchIds, org);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Tab tab = this.getView().getControl("tabap");
        // The waiting tab is always the one active when the form opens.
        tab.activeTab("soecadm_waitdisp");

        Boolean outMsgOa = (Boolean) outParamConfigService.getConfigParamVal("outmsgoa");
        Boolean isOutMsgtmpl = (Boolean) outParamConfigService.getConfigParamVal("isoutmsgtmpl");

        // If isoutmsgtmpl is false, only the direct batch tab is shown. If it is true, outmsgoa
        // picks exactly one of the OA and non-OA tabs.
        if (!isOutMsgtmpl){
            getView().setVisible(true, "soecadm_dispbatchdirect");
            getView().setVisible(false, "soecadm_dispbatchoa");
            getView().setVisible(false, "soecadm_dispbatchnooa");

        }else {
            getView().setVisible(false, "soecadm_dispbatchdirect");
            getView().setVisible(outMsgOa, "soecadm_dispbatchoa");
            getView().setVisible(!outMsgOa, "soecadm_dispbatchnooa");
        }

    }

    /**
     * 展示子页面- 待办调动集合、调动批次集合
     *
     * @param formId
     * @param paramsId
     * @param orgId
     */
    private void showDispListPage(String formId, List<Long> paramsId, Long orgId) {
        // The cache key joins the form id and the current user id; for example, "soecadm_waitdisp"
        // with user 12345 gives "soecadm_waitdisp12345".
        String pageId = getPageCache().get(formId + RequestContext.get().getCurrUserId());
        Boolean isTrackDetails = getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView view = getView().getView(pageId);
            // An empty id list or a null org leaves the cached view's existing parameters
            // unchanged, so an earlier filter still applies on refresh.
            if (!paramsId.isEmpty()) {
                view.getFormShowParameter().setCustomParam("appremper", paramsId);
            }
            if (orgId != null) {
                view.getFormShowParameter().setCustomParam("org", orgId);
            }
            // After the refresh, sendFormAction pushes the child view's changes to the client
            // through this parent view.
            view.invokeOperation("refresh");
            getView().sendFormAction(view);
        } else {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(formId);
            // The target key equals the form id, so the list is placed in the container control
            // that carries the same key as the tab.
            listShowParameter.getOpenStyle().setTargetKey(formId);
            if (!paramsId.isEmpty()) {
                listShowParameter.setCustomParam("appremper", paramsId);
            }
            if (orgId != null) {
                listShowParameter.setCustomParam("org", orgId);
            }
            // isTrackDetails is only set here when the page first opens; the refresh path never
            // updates it.
            listShowParameter.setCustomParam("isTrackDetails", isTrackDetails);
            // 在当前容器显示
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The page id is cached before showForm, so every later selection of this tab takes
            // the refresh branch.
            getPageCache().put(formId + RequestContext.get().getCurrUserId(), listShowParameter.getPageId());
            // The list page receives isoutmsgtmpl as read at the time the page opens, fetched
            // again here rather than passed in.
            Boolean isOutMsgtmpl = (Boolean) outParamConfigService.getConfigParamVal("isoutmsgtmpl");
            listShowParameter.setCustomParam("isoutmsgtmpl",isOutMsgtmpl);
            getView().showForm(listShowParameter);
        }
    }
}
