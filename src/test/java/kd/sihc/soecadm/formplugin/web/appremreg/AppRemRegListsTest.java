/*
 * Checks registration lists and bill operations against permissions. run takes a permissions
 * fragment and steps; the scenario holds a motion-management config, two motions and four
 * registrations that differ in authority org, org, status and source. The tests compare which
 * operations carry skipCheckDataPermission, and which list clicks open a tab or raise an error.
 * They also check the picker filters and a one-off move of an old motion position.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class AppRemRegListsTest {

    /** Registrations 1 (org 31), 2 (org 32, by cadre category), 3 (added later, a draft) and 4 (from a motion with an
     *  old single position); the user's data rule keeps org 31. */
    private static List<String> run(String permissions, String steps) {
        // The first %s receives the permissions body, which may be empty, and the second receives
        // the steps.
        return Host.run("""
                {"user": 7, "permissions": {%s}, "data": {
                 "soebs_outparamconfig": [{"motionmanage": "2"}],
                 "soecadm_motionpre": [{"id": 5, "name": "M5", "motiontype": "1", "org": 31}, {"id": 6, "motiontype": "2"}],
                 "soecadm_appremreg": [
                  {"id": 1, "billno": "RM-1", "appremstatus": "B", "appremmethod": "1", "authorityentry": [{"authorg": 31}], "org": {"id": 31}},
                  {"id": 2, "billno": "RM-2", "appremstatus": "B", "appremmethod": "0", "authorityentry": [{"authorg": 31}], "org": {"id": 32}},
                  {"id": 3, "billno": "RM-3", "appremstatus": "A", "isaddrecord": true, "authorityentry": [{"authorg": 31}]},
                  {"id": 4, "billno": "RM-4", "appremstatus": "B", "billsource": "1", "motionpre": {"id": 5, "motiontype": "1"},
                   "motpreposition": {"id": 77}, "authorityentry": [{"authorg": 32}], "appremmethod": "1"}]},
                 "steps": [%s]}
                """.formatted(permissions, steps));
    }

    /**
     * Grants three permission items and two data rules: authority org in [31] for the form, and
     * org.id = 31 tied to one item.
     */
    private static final String RULE = "\"items\": [\"soecadm_appremreg/47150e89000000ac\", \"soecadm_appremreg_sup/4715a0df000000ac\","
            + " \"soecadm_appremreg/804f6478000000ac\"], \"dataRules\": {\"soecadm_appremreg\": [\"authorityentry.authorg\", \"in\", [31]],"
            + " \"soecadm_appremreg/804f6478000000ac\": [\"org.id\", \"=\", 31]}";

    @Test
    void billOperationsCarryTheSkipWhenTheBillPassesTheDataRule() {
        // Bills 1 and 2 have authority org 31, and their refresh carries the skip flag. Bill 4's
        // authority org 32 gives a plain refresh.
        List<String> log = run(RULE, """
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 1}, {"operate": "refresh"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 4}, {"operate": "refresh"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 2}, {"operate": "refresh"}""");
        assertEquals(List.of("operation refresh {skipCheckDataPermission=true}: success", "operation refresh: success",
                "operation refresh {skipCheckDataPermission=true}: success"), lines(log, "operation refresh"));
        // A new bill never carries the skip, either before or after its authority org is set to 32
        // and its method to 1.
        log = run(RULE, """
                {"open": "soecadm_appremreg"}, {"operate": "refresh"}, {"set": "authorityentry", "value": [{"authorg": 32}]},
                {"set": "appremmethod", "value": "1"}, {"operate": "refresh"}""");
        assertEquals(List.of("operation refresh: success", "operation refresh: success"), lines(log, "operation refresh"));
    }

    @Test
    void addedLaterDraftOpensInItsOwnTabAndAddingMeetsTheLicence() {
        // On the supplementary list, finished bill 1 opens in VIEW and draft 3, added later, opens
        // in EDIT, each in a new main tab. Adding a record ends at the licence prompt.
        List<String> log = run(RULE, """
                {"open": "soecadm_appremreg_sup_list"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 3},
                {"operate": "addrecord"}""");
        assertEquals(List.of("show soecadm_appremreg_sup VIEW pk=1 MainNewTabPage",
                "show soecadm_appremreg_sup EDIT pk=3 MainNewTabPage",
                "show soebs_certprompt ADDNEW Modal params={result=无可用许可}"), lines(log, "show"));
    }

    @Test
    void listOpensRegistrationsByQueryRightAndDataRule() {
        // Submitting bill 1 alone carries the skip, but adding bill 2 (org 32) drops it. Row 1
        // opens in EDIT, while row 4 fails the data rule with an error.
        List<String> log = run(RULE, """
                {"open": "soecadm_appremreg_list"}, {"selectList": [1]}, {"operate": "submit"}, {"selectList": [1, 2]},
                {"operate": "submit"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 4}""");
        assertEquals(List.of("operation submit {skipCheckDataPermission=true}: success", "operation submit: success",
                "show soecadm_appremreg EDIT pk=1 MainNewTabPage", "error: 不能查看。您没有【任免登记】【查询】的数据规则权限，请联系管理员。"),
                lines(log, "operation submit", "show", "error"));
        // With an empty permissions body, the hyperlink fails with the query-right error.
        log = run("", "{\"open\": \"soecadm_appremreg_list\"}, {\"hyperlink\": \"billno\", \"row\": 1}");
        assertEquals(List.of("error: 无“任免登记单”的“查询”权限，请联系管理员。"), lines(log, "error"));
    }

    @Test
    void motionBillPickersDefaultsAndRestrictions() {
        // The replace turns the last step into a second open of bill 4. The run is: a new bill
        // with org 31 and the motion F7, then bill 4 with the position F7, then bill 4 again.
        List<String> log = run(RULE, """
                {"open": "soecadm_appremreg"}, {"set": "org", "value": 31}, {"f7": "motionpre"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 4}, {"f7": "motpreposition"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 2}""".replace("{\"open\": \"soecadm_appremreg\", \"status\": \"EDIT\", \"pk\": 2}",
                "{\"open\": \"soecadm_appremreg\", \"status\": \"EDIT\", \"pk\": 4}"));
        assertTrue(log.contains("value motionmanage = 2"));
        // The motion F7 is filtered by the chosen org 31, and the position F7 by bill 4's motion
        // 5.
        assertEquals(List.of("show bos_listf7 list soecadm_motionpre ADDNEW Modal filter=[org = 31]",
                "show bos_listf7 list soecadm_motpreposition ADDNEW Modal filter=[motionpreid = 5]"), lines(log, "show"));
        // Only the first two such lines are checked: the appremtype combo narrowed to two options,
        // and ismodify set.
        assertEquals(List.of("combo appremtype: [0 任免, 1 任职]", "value ismodify = true"), lines(log, "combo", "value ismodify").subList(0, 2));
    }

    @Test
    void listMovesOldMotionPositionsOnceAndSavesThem() {
        // Opening the list and refreshing both load the data, yet only one save is expected.
        List<String> log = run(RULE, "{\"open\": \"soecadm_appremreg_list\"}, {\"operate\": \"refresh\"}");
        List<String> saved = lines(log, "saved soecadm_appremreg");
        assertEquals(1, saved.size(), "a second packaging does not migrate again");
        // Bill 4's single motpreposition 77 must be moved into the multi-valued motprepos, with
        // the old field cleared.
        assertTrue(saved.get(0).contains("id=4") && saved.get(0).contains("motpreposition=null")
                && saved.get(0).contains("motprepos=[{fbasedataid_id=77}]"), saved.get(0));
    }
}
