/*
 * Guards list operations against too many selected rows and, after an operation, narrows the list
 * selection to the rows that succeeded.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;

/**
 * 列表选中行数校验
 */
public interface ListSelectCountCheck {

    /**
     * 一次最多可执行的行数
     */
    int MAX_COUNT = 200;

    /**
     * 选中行数超过上限时提示并取消操作
     *
     * @return 是否超过上限
     */
    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection rows) {
        // The limit is strictly greater than: 200 rows proceed, while 201 show the tip and cancel.
        if (rows.size() > MAX_COUNT) {
            view.showTipNotification(ResManager.loadKDString("最多可选择%s条数据执行。",
                    "OperateExecutionApplicationService_0", "sihc-soecadm-business", MAX_COUNT));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * 只保留操作成功的行的选中
     */
    default void clearFailRow(IFormView view, ListSelectedRowCollection rows, OperationResult result) {
        // Matching uses List.contains, so a row's primary key must equal a success id in both type
        // and value; rows that do not match lose their selection.
        List<Object> successPkIds = result.getSuccessPkIds();
        BillList billList = view.getControl("billlistap");
        billList.selectRows(rows.stream().filter(row -> successPkIds.contains(row.getPrimaryKeyValue()))
                .mapToInt(ListSelectedRow::getRowKey).toArray());
    }
}
