package kd.sihc.soecadm.business.domain.standardformtpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;

/**
 * 标准表单模板服务
 */
public class StandardFormTplService {

    /**
     * 纪实的Word下载请求：模板的每个字段取纪实上同名字段的值（基础资料取名称），文件名为纪实编号
     */
    public DownLoadWordBO getDownLoadWordBoListForAppRemRec(Long appRemRecId, Pair<Long, List<String>> tplAndFields,
        DynamicObject wordTpl) {
        DynamicObject appRemRec = new HRBaseServiceHelper("soecadm_appremrec").loadSingle(appRemRecId);
        List<WordDownParam> params = new ArrayList<>(tplAndFields.getRight().size());
        for (String field : tplAndFields.getRight()) {
            Object value = appRemRec.get(field);
            WordDownParam param = new WordDownParam();
            param.setKey(field);
            param.setValue(value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                : value == null ? "" : String.valueOf(value));
            params.add(param);
        }
        String billNo = appRemRec.getString("billno");
        DownLoadWordBO downLoadWordBO = new DownLoadWordBO(tplAndFields.getLeft(), billNo + ".docx", appRemRecId, billNo, params);
        downLoadWordBO.setBizScenario(BizScenarioEnum.APPOINTMENT_RECORD);
        return downLoadWordBO;
    }
}
