package kd.sihc.soecadm.business.formservice.apprempre;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;

/**
 * 动议前置表单服务
 */
public class MotionPreService {

    /**
     * 在页面的创建时间、修改时间标签上显示格式化后的时间
     */
    public void setTimeLable(IFormView view) {
        String entityId = view.getEntityId();
        Date createTime = (Date) view.getModel().getValue("createtime");
        Label createTimeLabel = view.getControl("createtimelabel");
        createTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "createtime", createTime));
        Date modifyTime = (Date) view.getModel().getValue("modifytime");
        Label modifyTimeLabel = view.getControl("modifytimelabel");
        modifyTimeLabel.setText(HRInteDateTimeUtil.formatDate(entityId, "modifytime", modifyTime));
    }

    /**
     * 新的单据是否使用干部档案（应用配置 usecadrefile）
     */
    public boolean isUseCadreFile(IFormView view) {
        DynamicObject config = new HRBaseServiceHelper("soecadm_appconfig").loadDynamicObject(new QFilter("enable", "=", "1"));
        return config != null && config.getBoolean("usecadrefile");
    }

    /**
     * 人员在任的任免关系，主任职在前
     */
    public List<DynamicObject> sortedAppRemRelList(long employeeId) {
        return Arrays.stream(new HRBaseServiceHelper("soecadm_appremrel").loadDynamicObjectArray(new QFilter[]{
                        new QFilter("employee", "=", employeeId), new QFilter("businessstatus", "=", "1")}))
                .sorted(Comparator.comparing((DynamicObject rel) -> !rel.getBoolean("isprimappoint")))
                .collect(Collectors.toList());
    }
}
