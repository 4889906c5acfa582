/*
 * Keeps a direct formal dispatch bill consistent while it is edited. Setting the batch date copies
 * it to every row's actual effective date. Before save, delete or complete, dbStatusCheck compares
 * the stored status with the page, and the operation is cancelled if they differ. If that check
 * passes, save and complete rebuild the "personnames" header field from the entry rows.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soecadm.business.queryservice.disp.DispBatchQueryService;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 正式发文窗体插件类
 */
public class DispBatchDirectEdit extends HRDataBaseEdit {
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String name = changedArgs.getProperty().getName();
        if ("dispbatchdate".equals(name) && !Objects.isNull(getModelVal("dispbatchdate"))) {
            Date dispBatchDate = (Date) getModelVal("dispbatchdate");
            DynamicObjectCollection appremDynamicCollection =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("dispbatchapprem");
            // Each row gets the same date by index, so rows added later are only updated when the
            // date changes again.
            if (!appremDynamicCollection.isEmpty()) {
                IntStream.range(0, appremDynamicCollection.size())
                        .forEachOrdered(idx -> getModel().setValue("actuallyeffectdate", dispBatchDate, idx));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String itemKey = operate.getOperateKey();
        // The status check runs before anything else, so a cancelled operation never rewrites
        // "personnames".
        boolean dbRunFlag = dbStatusCheck(itemKey, args);
        if (!dbRunFlag) {
            args.setCancel(true);
            return;
        }

        if ("save".equals(itemKey) || "completedispdirect".equals(itemKey)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("dispbatchapprem");
            // Duplicate and empty names are dropped; because a Set is used, the joined order is
            // not fixed.
            Set<String> collect =
                    entryEntity.stream().map(entry -> entry.getString("appremper.name")).filter(StringUtils::isNotEmpty)
                            .collect(Collectors.toSet());
            getModel().setValue("personnames", String.join(",", collect));
        }
    }

    @ExcludeGeneratedReport
    private boolean dbStatusCheck(final String itemKey, final BeforeDoOperationEventArgs evt) {
        boolean dbRunFlag = true;
        if ("completedispdirect".equals(itemKey) || "save".equals(itemKey) || "delete".equals(itemKey)) {
            DynamicObject dbBatchObj =
                    new DispBatchQueryService().queryDispBatchById(this.getModel().getDataEntity().getLong("id"));
            if (dbBatchObj != null) {
                String dbStatus = dbBatchObj.getString("dispbillstatus");
                String curPageStatus = this.getModel().getDataEntity().getString("dispbillstatus");
                if (!HRStringUtils.equals(dbStatus, curPageStatus) && !dbStatus.equals("A")) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("仅正式发文状态为暂存的单据允许“%s”。", "DispBatchEdit_9",
                                    "sihc-soecadm-formplugin"), ((AbstractOperate) evt.getSource()).getOperateName()));
                    dbRunFlag = false;
                    evt.setCancel(true);
                }
            }
        }
        return dbRunFlag;
    }
}
