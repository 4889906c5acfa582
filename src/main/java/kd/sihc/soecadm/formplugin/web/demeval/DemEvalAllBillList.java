/*
 * Hosts two list forms in the tabs of one container form, opening each list in its tab's container
 * the first time the tab is selected. registerListener hooks the tab control so that tabSelected
 * runs openForm with the tab key. openForm keeps the child page id in the page cache under the tab
 * key plus the current user id. On later selections it refreshes that child page instead of
 * opening a second one. The host's custom parameters are passed on to every child list.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;

/**
 * 民主测评 测评明细：在页签中加载测评人员列表与测评列表，并维护这些列表页的跳转关系
 */
public class DemEvalAllBillList extends AbstractFormPlugin implements TabSelectListener {
    /**
     * tab table key
     */
    private static final String TAB_AP = "tabap";
    /**
     * tab 测评人员
     */
    private static final String TAB_DEMEVALPER = "tab_demevalper";
    /**
     * tab 测评
     */
    private static final String TAB_DEMEVAL = "tab_demeval";
    /**
     * 页签与列表表单映射map
     */
    private static final Map<String,String> FORM_MAP = new HashMap<>();

    static {
        // Tab keys map to the list form ids opened in them, so a tab key missing here leaves the
        // list's bill form id null.
        FORM_MAP.put("tab_demevalper","soecadm_demevalper");
        FORM_MAP.put("tab_demeval","soecadm_demeval");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_AP);
        // Without this listener, switching tabs would never reach tabSelected, and no child list
        // would be opened or refreshed.
        tab.addTabSelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Tab tab = this.getControl(TAB_AP);
        // The personnel tab is made the active tab when the container form's data is first
        // created.
        tab.activeTab("tab_demevalper");
    }
    /**
     * table切换事件
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //获取表单关键数据
        String subTabKey = tabSelectEvent.getTabKey();
        openForm(subTabKey);
    }

    /**
     * 页面跳转主入口
     * @param subTabKey
     */
    private void openForm(String subTabKey) {
        // 检查缓存条件并获取子表单 ID
        String pageId = this.getPageCache().get(subTabKey + RequestContext.get().getCurrUserId());
        // A cached id means the list was already opened in this tab, so the view found for it is
        // refreshed and the refresh is sent to the client with sendFormAction.
        if(StringUtils.isNotEmpty(pageId)){
            Optional.ofNullable(this.getView().getView(pageId)).ifPresent(view -> {
                // 刷新子表单
                view.invokeOperation("refresh");
                this.getView().sendFormAction(view);
            });
            return;
        }
        //取业务数据
        Object  appRemRegId = this.getView().getFormShowParameter().getCustomParam("appremregid");
        Object  orgId = this.getView().getFormShowParameter().getCustomParam("org");
        //流程监控跳转标识ID，追踪详情
        Boolean isTrackDetails = (Boolean) this.getView().getFormShowParameter().
                getCustomParam("isTrackDetails");
        Boolean isFromFlow = (Boolean) this.getView().getFormShowParameter().
                getCustomParam("isFromFlow");
        // 构造关联单据的基本参数
        ListShowParameter showParameter = new ListShowParameter();
        OpenStyle openStyle = showParameter.getOpenStyle();
        // The target key is the tab key, so the list renders inside that tab's container.
        openStyle.setTargetKey(subTabKey);
        showParameter.setBillFormId(FORM_MAP.get(subTabKey));
        showParameter.setCustomParam("appremregid",appRemRegId);
        showParameter.setCustomParam("org",orgId);
        showParameter.setCustomParam("isTrackDetails",isTrackDetails);
        showParameter.setCustomParam("isFromFlow",isFromFlow);
        // 设置在容器中打开
        Optional.ofNullable(openStyle)
                .ifPresent(style -> style.setShowType(ShowType.InContainer));
        // 缓存子表单 ID
        this.getPageCache().put(subTabKey + RequestContext.get().getCurrUserId(), showParameter.getPageId());
        this.getView().showForm(showParameter);
    }

}
