/*
 * Before data binding, sets which toolbar button, approval area and staging label are visible,
 * based on the form's open status and the bill's billstatus value.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class DispBatchApprovalEdit extends HRDataBaseEdit {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billStatus = this.getModelValStr("billstatus");
        //默认隐藏撤销提交按钮
        this.getView().setVisible(Boolean.FALSE, "bar_unsubmit");
        if(OperationStatus.ADDNEW.equals(status)){
            this.getView().setVisible(Boolean.FALSE, "approvalflex");
        } else if (OperationStatus.VIEW.equals(status)) {
            boolean outmsgexam = (boolean)this.getModelVal("outmsgexam");
            // Example: outmsgexam true with billstatus "B" shows the button. Any other status, or
            // outmsgexam false, keeps it hidden.
            boolean showUnsubmit = outmsgexam && "B".equals(billStatus);
            //查看状态下按条件显示撤销提交按钮
            this.getView().setVisible(showUnsubmit, "bar_unsubmit");
        } else if (OperationStatus.EDIT.equals(status)) {
            // In EDIT the approval area is shown only when billstatus is "G". VIEW leaves its
            // visibility unchanged.
            this.getView().setVisible("G".equals(billStatus), "approvalflex");
        }
        //新增没有待入档、已入档
        this.getView().setVisible(!OperationStatus.ADDNEW.equals(status), "staginglb");

    }
}
