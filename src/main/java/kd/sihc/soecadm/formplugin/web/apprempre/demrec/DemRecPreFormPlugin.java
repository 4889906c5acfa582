/*
 * After the democratic recommendation bill binds its data, shows one child card for each
 * recommendation result and fills each card's person grid from that result's rows. The shared
 * motion service first lays the cards out in the flex container. The loop then finds each card's
 * view by page id and copies the rows into it.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;

/**
 * 民主推荐-表单界面：每个推荐结果一张卡片，列出其推荐人选
 */
public class DemRecPreFormPlugin extends AbstractFormPlugin implements DemRecPreConstants {

    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);

    /** 推荐结果卡片的容器 */
    private static final String DYN_PJ_FLEX_PANELAP = "dynpjflexpanelap";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObjectCollection resCards = this.getModel().getDataEntity(true).getDynamicObjectCollection("soecadm_recrescard");
        // Runs before the loop, which expects a card view under the page id formed by this page
        // id, the container key and the card index; index 1, for example, ends in
        // dynpjflexpanelap1.
        MOTIONPRE_SERVICE.initFlexFormShow(this.getView(), resCards, DYN_PJ_FLEX_PANELAP, "soecadm_demrescard",
                "cache_decrecm_child_view");
        for (int i = 0; i < resCards.size(); i++) {
            IFormView cardView = this.getView().getView(this.getView().getPageId() + DYN_PJ_FLEX_PANELAP + i);
            // One setter is built per card; a card with no person rows still receives an empty
            // batch.
            TableValueSetter persons = new TableValueSetter("rappremperson", "conclusion", "risprocess");
            for (DynamicObject person : resCards.get(i).getDynamicObjectCollection("rrecsubentry")) {
                persons.addRow(person.get("rappremperson"), person.get("conclusion"), person.get("risprocess"));
            }
            ((AbstractFormDataModel) cardView.getModel()).batchCreateNewEntryRow("rrecsubentry", persons);
            cardView.updateView();
        }
    }
}
