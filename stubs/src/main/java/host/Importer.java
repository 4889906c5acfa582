// The host runner's stand-in of the import framework: the scenario's rows, one bill each, go through the
// validators that the form's metadata names ("validators"), group by group, and the rows that pass are counted.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

final class Importer {
    private Importer() {
    }

    static void run(String formId, JSONArray rows) {
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(rows.getJSONObject(i), "Sheet1", i + 2, i + 2));
        }
        List<AbstractEntryValidateHandler> validators = Host.plugins(Host.meta(formId), "validators");
        validators.sort(Comparator.comparing(AbstractEntryValidateHandler::setValidatorRole));
        ImportLog log = new ImportLog();
        validators.forEach(v -> v.validate(bills, log));
        List<ImportBillData> passed = bills.stream().filter(b -> log.passed(b.getStartIndex())).collect(Collectors.toList());
        Host.log("import " + formId + ": " + passed.size() + " of " + bills.size() + " rows pass");
    }
}
