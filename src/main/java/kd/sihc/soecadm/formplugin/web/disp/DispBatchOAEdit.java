/*
 * Sets which toolbar buttons and panels are visible on the batch edit form before data binds. It
 * decides from the form's open status (add, edit or view), the "outmsgexam" field and, while
 * editing or viewing, the "billstatus" and "oabillstatus" values. A baseline of hidden buttons is
 * applied first, then each status branch re-shows only what that mode allows, so later setVisible
 * calls override earlier ones. afterDoOperation only hands off to the parent.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @class: DispBatchOAEdit
 * @descripl: 委派调动批次信息（OA）编辑页面插件
 */
public class DispBatchOAEdit extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The open status chooses the branch below; any status other than ADDNEW, EDIT or VIEW
        // keeps only the baseline visibility.
        OperationStatus status = formShowParameter.getStatus();
        // 表单状态
        String billStatus = this.getModelValStr("billstatus");
        // OA单据状态
        String oaStatus = this.getModelValStr("oabillstatus");
        // 信息中心确认
        Boolean outmsgexam = (Boolean) this.getModelVal("outmsgexam");
        // 同步OA按钮
        getView().setVisible(!outmsgexam, "syncoa");
        // Both modes hide the workflow buttons. When outmsgexam is true, save and delete are
        // hidden as well, so each branch below must re-show them itself.
        if (outmsgexam) {
            getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_discard",
                    "bar_viewflowchart", "approvalflex");
        } else {
            getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit", "bar_discard",
                    "bar_viewflowchart", "approvalflex");
        }
        // 新增态
        if (OperationStatus.ADDNEW.equals(status)) {
            // OA模式
            if (!outmsgexam) {
                // In OA mode a new record only offers save, and delete stays hidden because there
                // is nothing stored to delete yet.
                getView().setVisible(Boolean.TRUE, "bar_save");
                getView().setVisible(Boolean.FALSE, "bar_del");
            } else {
                // 信息中心确认模式
                getView().setVisible(Boolean.FALSE, "approvalflex");
                // In confirmation mode a new record can be saved and submitted at once, while
                // approvalflex stays hidden.
                getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
            }
        }
        // 编辑态
        else if (OperationStatus.EDIT.equals(status)) {

            // OA模式
            if (!outmsgexam) {
                // 删除按钮
                getView().setVisible(!"C".equals(oaStatus), "bar_del");
                // This call runs after the oabillstatus check above, so in OA edit mode the delete
                // button ends up hidden whatever the value of oaStatus.
                getView().setVisible(Boolean.FALSE, "bar_del");
            } else {
                // 信息中心确认模式，未提交
                if ("A".equals(billStatus)) {
                    // Any billstatus other than A or G keeps the baseline, which leaves every
                    // workflow and save button hidden.
                    getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del");
                } else if ("G".equals(billStatus)) {
                    // 驳回
                    getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit",
                            "bar_discard", "bar_viewflowchart", "approvalflex");
                }
            }
        }
        // 查看态
        else if (OperationStatus.VIEW.equals(status)) {
            // OA模式
            if (!outmsgexam) {
                getView().setVisible(Boolean.FALSE, "bar_save", "bar_del", "bar_unsubmit");
                // OA records in view mode keep only the sync button, which the unsubmit and delete
                // rules do not cover.
                getView().setVisible(Boolean.TRUE, "syncoa");
            } else {
                getView().setVisible(Boolean.TRUE, "approvalflex", "bar_viewflowchart");
                // Unsubmit appears only when billstatus is B; for every other value it stays
                // hidden from the baseline.
                getView().setVisible("B".equals(billStatus), "bar_unsubmit");
            }
        }
        // staginglb is shown in every status except ADDNEW, whatever the mode.
        getView().setVisible(!OperationStatus.ADDNEW.equals(status), "staginglb");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }
}
