// Stand-in for the other module's Word values of a dispatch: one text value per plain entry of the
// template parameters.
package kd.sihc.soebs.business.domain.tempmanage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.sdk.sihc.soebs.common.WordDownParam;

public class DispatchWordService {
    public List<WordDownParam> generateWordNeedMap(Map<String, Object> bizParam) {
        List<WordDownParam> params = new ArrayList<>();
        bizParam.forEach((key, value) -> {
            if (value instanceof String) {
                WordDownParam param = new WordDownParam();
                param.setKey(key);
                param.setValue((String) value);
                param.setType("1");
                params.add(param);
            }
        });
        return params;
    }
}
