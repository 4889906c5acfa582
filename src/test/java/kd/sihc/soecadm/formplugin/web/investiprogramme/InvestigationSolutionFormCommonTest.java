/*
 * Calls InvestigationSolutionFormCommon's option helpers on solution form 8, opened through Host
 * with three runtime activity rows. The tests then check the data entity or the logged field
 * writes.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

class InvestigationSolutionFormCommonTest {

    /**
     * An empty anonymous subclass gives the tests an instance to call.
     */
    private final InvestigationSolutionFormCommon common = new InvestigationSolutionFormCommon() {
    };

    private static IFormView open(String solution) {
        Host.run("""
                {"data": {"soecadm_invsolution": [%s], "soecadm_runtimeactivity": [
                  {"bizid": 8, "activityid": 2001, "hidden": true}, {"bizid": 8, "activityid": 2005, "hidden": true, "enable": true},
                  {"bizid": 8, "activityid": 2006, "hidden": false}]},
                 "steps": [{"open": "soecadm_invsolution", "status": "EDIT", "pk": 8}]}
                """.formatted(solution));
        return Host.current();
    }

    @Test
    void optionStringAndCheckboxesFollowEachOther() {
        IFormView view = open("{\"id\": 8, \"invmethodoption\": \"verify,other,arcver\", \"arcver\": true, \"repver\": true}");
        DynamicObject data = view.getModel().getDataEntity();
        common.setInvMethodOptionValue(data);
        // verify has no checked box and is dropped, repver is checked and added, and other stays.
        // Sets are compared, so order is not asserted.
        assertEquals(Set.of("other", "arcver", "repver"), Set.of(data.getString("invmethodoption").split(",")));
        data.set("invmethodoption", "solver,,comver");
        // The empty item between the commas sets no box.
        common.setInvMethodOptionSelect(view, data);
        assertEquals(List.of("value comver = true", "value solver = true"), lines(Host.log(), "value"));
    }

    @Test
    void optionsFollowTheRuntimeActivityConfiguration() {
        IFormView view = open("{\"id\": 8, \"invmethodoption\": \"verify\"}");
        common.setInvMethodOptSelect(view, 8L);
        // The writes follow the runtime activity rows seeded for solution 8, including arcver
        // checked yet disabled and three options hidden.
        assertEquals(List.of("value verify = true", "visible solopinion: false", "visible invconver: false",
                "visible demappr: false", "value verify = true", "value arcver = true", "enable arcver: false", "visible comver: false",
                "visible repver: false", "visible solver: false"), lines(Host.log(), "value", "visible", "enable"));
    }
}
