/*
 * Builds the read-only motion view page. On creation it embeds the motion bill and its track form
 * into two containers, both keyed by the billId custom parameter, and then activates the
 * motion-info tab. The close operation closes the view, and tab selection is registered but does
 * nothing.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 动议信息 查看界面 FormPlugin
 */
public class MotionPreViewFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Key of the tab control, used both for listener registration and for activating the info tab.
     */
    private static String TAB_AP = "tabap";

    @Override
    public void registerListener(EventObject eventObject) {
        Tab tab = getView().getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // Both child forms need billId in this view's custom params; the track form calls toString
        // on it.
        showMotionForm("soecadm_motionpre");
        showTrackFrom();
        Tab tab = getControl(TAB_AP);
        tab.activeTab("tabmotioninfo");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取Operation
        String key = formOperate.getOperateKey();
        if (HRStringUtils.equals(key, "close")) {
            getView().close();
        }
    }

    public void showMotionForm(String motionPage) {
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId(motionPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexmotioninfo");
        // openSource tells the embedded bill that it was opened from this view.
        formShowParameter.setCustomParam("openSource","openSourceView");
        formShowParameter.setCustomParam("billId",getView().getFormShowParameter().getCustomParams().get("billId"));
        formShowParameter.setPkId(getView().getFormShowParameter().getCustomParams().get("billId"));
        formShowParameter.setStatus(OperationStatus.VIEW);
        // The bill is shown in VIEW status with right already granted, since the list checked
        // access before opening this page.
        formShowParameter.setHasRight(true);
        getView().showForm(formShowParameter);
        // The embedded form's page id is stored in this page's cache under motionformid so it can
        // be looked up later.
        getView().getPageCache().put("motionformid", formShowParameter.getPageId());
    }

    public void showTrackFrom() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soecadm_motpretrack");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexmotiontrack");
        // The track form receives the bill id as a string under motionid.
        formShowParameter.setCustomParam("motionid", getView().getFormShowParameter().getCustomParam("billId").toString());
        getView().showForm(formShowParameter);
    }
}
