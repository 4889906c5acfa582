// Stand-in for the other module's Word generation service.
package kd.sihc.soebs.business.domain.word;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;

public interface DownLoadWordDomainService {
    Pair<Long, List<String>> queryTpl(BizScenarioEnum scenario, Long bizId);

    List<Map<String, Object>> downLoadFile(List<DownLoadWordBO> requests);
}
