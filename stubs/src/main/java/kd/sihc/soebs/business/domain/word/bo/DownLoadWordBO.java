// Stand-in for the other module's request to fill a Word template for one bill.
package kd.sihc.soebs.business.domain.word.bo;

import java.util.List;

import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sihc.soebs.common.enums.BizScenarioEnum;

public class DownLoadWordBO {
    private final Long wordTplId;
    private final String fileName;
    private final Long bizPkId;
    private final String billNo;
    private final List<WordDownParam> params;
    private BizScenarioEnum bizScenario;

    public DownLoadWordBO(Long wordTplId, String fileName, Long bizPkId, String billNo, List<WordDownParam> params) {
        this.wordTplId = wordTplId;
        this.fileName = fileName;
        this.bizPkId = bizPkId;
        this.billNo = billNo;
        this.params = params;
    }

    public Long getWordTplId() {
        return wordTplId;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getBizPkId() {
        return bizPkId;
    }

    public List<WordDownParam> getParams() {
        return params;
    }

    public void setBizScenario(BizScenarioEnum bizScenario) {
        this.bizScenario = bizScenario;
    }

    @Override
    public String toString() {
        return bizScenario + " " + fileName + " (" + billNo + "): " + params;
    }
}
