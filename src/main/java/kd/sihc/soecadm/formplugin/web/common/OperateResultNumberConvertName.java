/*
 * Rewrites the error and validation messages of an operation result, putting the bill's person
 * name wherever the bill number appears.
 */
package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 操作结果提示中的单据编号换成人员姓名
 */
public class OperateResultNumberConvertName {

    private OperateResultNumberConvertName() {
    }

    public static void processOperateInfoMessage(AfterDoOperationEventArgs args, String entityNumber) {
        OperationResult result = args.getOperationResult();
        if (result == null) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Loads one bill per message by its primary key; messages without a key, or whose bill
            // no longer loads, keep their text.
            DynamicObject bill = info.getPkValue() == null ? null : helper.loadSingle(info.getPkValue());
            String billNo = bill == null ? null : bill.getString("billno");
            if (StringUtils.isNotEmpty(billNo) && info.getMessage() != null) {
                // Every occurrence is replaced: "AR-7 has no post" becomes the appremper name
                // followed by " has no post".
                info.setMessage(info.getMessage().replace(billNo, bill.getString("appremper.name")));
            }
        }
    }
}
