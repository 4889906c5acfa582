/*
 * Edit logic for an appointment and removal bill that is filled from a motion preparer record. The
 * F7 pickers for motionpre and motpreposition are narrowed in beforeF7Select: the first by the
 * bill's org, the second by the chosen motionpre. A new bill takes motionmanage from an out-param
 * config value. A loaded bill whose billsource is not "0" has its appremtype field narrowed or
 * locked according to the motion's motiontype, and every loaded bill gets ismodify set. The
 * private helpers clear the outside-person fields, rebuild the aentryentity rows from the
 * motprepos entries and rebuild the appremtype combo list.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.motionpre;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soebs.business.application.service.config.OutParamConfigService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.formservice.AppRemRegFormService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.FormBizChangeUtils;

/**
 * @description 行动预备员录入插件
 */

public class AppRemRegMotionPreEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants, BeforeF7SelectListener {

    private static final AppRemRegFormService APP_REM_REG_FORM_SERVICE = ServiceFactory
            .getService(AppRemRegFormService.class);

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The listener has to be attached here, or beforeF7Select is never called for this field.
        BasedataEdit motionEdit = this.getControl("motionpre");
        motionEdit.addBeforeF7SelectListener(this);
        BasedataEdit motperposition = this.getControl("motpreposition");
        motperposition.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        OutParamConfigService outParamConfigService = new OutParamConfigService();
        // The config value is cast to String, so a stored value of another type fails with
        // ClassCastException before anything is written to the model.
        String motionmanage = (String)outParamConfigService.getConfigParamValByType("motionmanage");// 行动的管理方式
        this.getModel().setValue("motionmanage",motionmanage);
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
        String billSource = (String) this.getModel().getValue("billsource");
        // Only bills whose source is not "0" are restricted. Motion type "1" drops the "2" item
        // from appremtype, type "2" locks appremtype, and any other type leaves it unchanged.
        if (!HRStringUtils.equals(billSource, "0")) {// 来源不为0 。
            DynamicObject motion = (DynamicObject) this.getModel().getValue("motionpre");
            if(!HRObjectUtils.isEmpty(motion)){
                String motionType = motion.getString("motiontype");
                if(HRStringUtils.equals(motionType, "1")){
                    // With false, only the "0" and "1" items stay selectable.
                    setComboItems(false);
                }else if(HRStringUtils.equals(motionType, "2")){
                    this.getView().setEnable(Boolean.FALSE, "appremtype");// 任免类型不可修改
                }
            }
        }
        // This runs on every load, whatever the source, and setBizChanged is called after the
        // value is set, on that one field key only.
        this.getModel().setValue("ismodify", true);
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"ismodify"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        // With no org on the bill no filter is added, so every motion record is offered.
        if(HRStringUtils.equals("motionpre", propName)){// 行动记录，按当前组织过滤
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(!HRObjectUtils.isEmpty(org)){
                QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
                beforeF7SelectEvent.addCustomQFilter(orgFilter);
            }
        }else if(HRStringUtils.equals("motpreposition",propName)){//任职岗位
            // The position picker lists only rows whose motionpreid equals the selected motion's
            // id; with no motion chosen it is unfiltered.
            DynamicObject motion = (DynamicObject) this.getModel().getValue("motionpre");
            if(!HRObjectUtils.isEmpty(motion)){
                Long motionId = motion.getLong("id");
                QFilter idFilter = new QFilter("motionpreid", "=",motionId);
                beforeF7SelectEvent.addCustomQFilter(idFilter);
            }
        }
    }

    // 移除外部人员信息
    private void cleanOutPerInfo() {
        // Each outside-person field is reset by writing an empty string to it, one field at a
        // time.
        this.getView().getModel().setValue("outpername", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("telephone", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("comname", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("gender", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("birthyear", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("age", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("nation", HRStringUtils.EMPTY);
        this.getView().getModel().setValue("higedu", HRStringUtils.EMPTY);
    }

    // 根据所选行动预备员岗位填充【岗位信息】分录的任职单位、任职部门、岗位等信息。
    private void setAEntryEntity() {
        // Does nothing when the motprepos collection is empty, so existing aentryentity rows are
        // kept in that case.
        DynamicObjectCollection motionPositions = (DynamicObjectCollection) this.getModel().getValue("motprepos");
        if (CollectionUtils.isNotEmpty(motionPositions)) {
            // 以第一个岗位的任职方式为准
            DynamicObject motionPositionFirst = motionPositions.get(0).getDynamicObject("fbasedataid");
            // The first entry's motiontypemode decides the mode for every row. For example,
            // entries with modes "0" then "1" both fill astposition.
            String motiontypemode = motionPositionFirst.getString("motiontypemode");
            // Mode "3" sets appremmethod "0" and fills only acadrecategory per row. Any other mode
            // sets appremmethod "1" and copies the mode into apostpattern.
            if (HRStringUtils.equals(motiontypemode, "3")) {// 按干部类别
                // 任免方式
                this.getModel().setValue("appremmethod", "0");
            } else {
                // 任免方式
                this.getModel().setValue("appremmethod", "1");
                // 转化方式
                this.getModel().setValue("apostpattern", motiontypemode);
                this.getPageCache().put("apostpattern", "1"); //1可录
            }
            // The appremmethod cache flag is set in both branches. The apostpattern flag is set
            // only when the mode is not "3".
            this.getPageCache().put("appremmethod", "1");
            // 清空引入
            this.getModel().deleteEntryData("aentryentity");
            // 创建对应的数量
            this.getModel().batchCreateNewEntryRow("aentryentity", motionPositions.size());
            // A mutable counter is needed because the lambda cannot change a plain local int.
            AtomicInteger index = new AtomicInteger(0);
            motionPositions.forEach(motionPositionFb -> {
                DynamicObject motionPosition = motionPositionFb.getDynamicObject("fbasedataid");
                if (HRStringUtils.equals(motiontypemode, "3")) {// 按干部类别
                    DynamicObject cadreCategory = motionPosition.getDynamicObject("mcadrecategory");
                    this.getModel().setValue("acadrecategory", cadreCategory, index.get());
                } else {
                    this.getModel().setValue("acompany", motionPosition.get("mcompany"), index.get());
                    // The page cache key is the field name plus the row index, for example
                    // "acompany0" for row 0, with the value "1".
                    this.getPageCache().put("acompany"+index.get(),"1");
                    this.getModel().setValue("aorg", motionPosition.get("madminorg"), index.get());
                    this.getPageCache().put("aorg"+index.get(),"1");
                    // Mode "0" fills astposition and mode "1" fills aposition. Every other mode
                    // except "3" falls through to ajob.
                    if (HRStringUtils.equals(motiontypemode, "0")) {// 任职岗位
                        this.getModel().setValue("astposition", motionPosition.get("mstposition"), index.get());
                        this.getPageCache().put("astposition"+index.get(),"1");
                    } else if (HRStringUtils.equals(motiontypemode, "1")) {// 任职职务
                        this.getModel().setValue("aposition", motionPosition.get("mposition"), index.get());
                        this.getPageCache().put("aposition"+index.get(),"1");
                    } else {
                        this.getModel().setValue("ajob", motionPosition.get("mjob"), index.get());
                        this.getPageCache().put("ajob"+index.get(),"1");
                    }
                }
                // The counter advances after each entry so the next setValue targets the next
                // created row.
                index.getAndIncrement();
            });
        }
    }

    /**
     * When hasAll is false, only the "0" and "1" items are offered; when it is true, "2" is added
     * as well.
     */
    private void setComboItems(boolean hasAll){
        ComboEdit appRemTypeEdit = this.getView().getControl("appremtype");
        // 任免类型：0 任免；1 任职；2 免职
        ComboItem appRemItem = new ComboItem(new LocaleString(ResManager.loadKDString("任免", "AppRemRegMotionPreEditPlugin_0", "sihc-soecadm-formplugin", new Object[0])),"0");
        ComboItem appItem = new ComboItem(new LocaleString(ResManager.loadKDString("任职", "AppRemRegMotionPreEditPlugin_1", "sihc-soecadm-formplugin", new Object[0])),"1");
        ComboItem remItem = new ComboItem(new LocaleString(ResManager.loadKDString("免职", "AppRemRegMotionPreEditPlugin_2", "sihc-soecadm-formplugin", new Object[0])),"2");
        List<ComboItem> comboItems = new ArrayList<>(3);
        comboItems.add(appRemItem);
        comboItems.add(appItem);
        if(hasAll){
            comboItems.add(remItem);
        }
        // This replaces the control's whole item list instead of appending to it.
        appRemTypeEdit.setComboItems(comboItems);
    }
}
