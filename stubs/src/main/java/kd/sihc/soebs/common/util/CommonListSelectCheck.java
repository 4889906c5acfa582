// Stand-in for the other module's check of how many rows an operation takes: more than getMaxCount() is refused.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public interface CommonListSelectCheck {
    int getMaxCount();

    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection rows) {
        return listSelectCountCheck(view, rows.size(), () -> args.setCancel(true));
    }

    /** True when more rows than allowed are chosen: the tip shows and onExceed runs. */
    default boolean listSelectCountCheck(IFormView view, int count, Runnable onExceed) {
        if (count <= getMaxCount()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("最多可选择%s条数据执行。", "CommonListSelectCheck_0",
                "sihc-soebs-common", new Object[0]), getMaxCount()));
        onExceed.run();
        return true;
    }
}
