/*
 * Tests the registration edit form's entries: proposed posts (aentryentity), removals
 * (rentryentity) and current posts (ientryentity). Every run first opens registration 1 in EDIT
 * and then appends the test's steps. The data gives category 1 one enabled type and one reason,
 * and category 2 two types but one reason. The tests rely on that when a single choice is filled
 * in automatically. Orgs 31 and 32 sit under org 30, and position 71 has one job level and two
 * grades, which drives the cascade and the narrowed lookups.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class AppRemEntryTest {

    /** Appointment types and reason groups, orgs 31 (company ACME) and 32 under it, position 71 of org 31 with one
     *  job level, and registration 1 (removal rows with and without isremjob, current posts of two patterns). */
    private static List<String> run(String steps) {
        // The steps follow the fixed open after a comma, so they must start with a JSON object.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [31, 32]}, "data": {
                 "soecadm_appointtype": [{"id": 11, "name": "聘任", "appremcat": "1", "enable": "1"},
                  {"id": 21, "name": "免职", "appremcat": "2", "enable": "1"}, {"id": 22, "name": "辞职", "appremcat": "2", "enable": "1"}],
                 "soecadm_apptreasongroup": [{"id": 31, "name": "工作需要", "appremcat": "1", "enable": "1"},
                  {"id": 41, "name": "到龄", "appremcat": "2", "enable": "1"}],
                 "soecadm_affairsrule": [{"appremtype": "0", "affairstype": "A01"}, {"appremtype": "1", "affairstype": "A02"}],
                 "hrpi_employee": [{"id": 501, "name": "Li"}],
                 "haos_adminorghr": [{"id": 30, "boid": 30, "name": "ACME"},
                  {"id": 31, "boid": 31, "name": "Fin", "parentorg": 30, "company": {"id": 30}},
                  {"id": 32, "boid": 32, "name": "Ops", "parentorg": 31}],
                 "hbpm_stposition": [{"id": 61, "boid": 61, "adminorg": 31}, {"id": 62, "boid": 62, "adminorg": 32}],
                 "hbpm_positionhr": [{"id": 71, "name": "Head", "adminorg": {"id": 31}, "joblevels": [{"fbasedataid": {"id": 81}}],
                  "jobgrades": [{"fbasedataid": {"id": 91}}, {"fbasedataid": {"id": 92}}]}],
                 "hbjm_joblevelhr": [{"id": 81, "name": "L1"}],
                 "soecadm_appremreg": [{"id": 1, "billno": "RM-1", "appremtype": "0", "apostpattern": "1",
                  "rentryentity": [{"isremjob": "1"}, {"isremjob": "0"}], "ientryentity": [{"ipostpattern": "0"}, {"ipostpattern": "2"}]}]},
                 "steps": [{"open": "soecadm_appremreg", "status": "EDIT", "pk": 1}, %s]}
                """.formatted(steps));
    }

    @Test
    void openingShowsTheUsedColumnsAndOneProposedRow() {
        // Only lines before the save count. The current post columns are hidden and then partly
        // shown again, and affairstype A01 comes from the rule for appremtype 0. Type and reason
        // are enabled only on the removal row with isremjob 1. The save then holds exactly one
        // proposed row, with seq 1.
        List<String> log = run("{\"operate\": \"save\"}");
        assertEquals(List.of("visible iposition: false", "visible istposition: false", "visible ijob: false",
                "visible istposition: true", "visible ijob: true", "visible rentryentity: true", "mustinput astposition: false",
                "mustinput aposition: true", "mustinput ajob: false", "value affairstype = A01", "enable rappointtype[0]: true",
                "enable rapptreasongroup[0]: true", "enable rappointtype[1]: false", "enable rapptreasongroup[1]: false"),
                lines(log.subList(0, log.indexOf("operation save {skipCheckDataPermission=true}: success")), "visible ip", "visible ist",
                        "visible ij", "visible rentryentity", "mustinput astposition", "mustinput aposition:", "mustinput ajob", "value affairs",
                        "enable r"));
        assertEquals(1, lines(log, "row aentryentity").size());
        assertTrue(lines(log, "changed").get(0).matches(".*aentryentity=\\[\\{id=\\d+, seq=1}].*"));
    }

    @Test
    void newRowsTakeTheOnlyTypeAndReasonAndAtLeastOneRowStays() {
        // The new row 1 gets the only category 1 type and reason. Deleting both rows is refused so
        // that one row stays, but deleting row 1 alone goes through.
        List<String> log = run("""
                {"operate": "newentry"}, {"selectRows": "aentryentity", "rows": [0, 1]}, {"operate": "deleteentry"},
                {"selectRows": "aentryentity", "rows": [1]}, {"operate": "deleteentry"}""");
        assertEquals(List.of("value aentryentity[1].aappointtype = 聘任", "value aentryentity[1].aapptreasongroup = 工作需要",
                "tip: 请至少保留一行数据。", "deleted rows aentryentity: [1]"), lines(log, "value aentryentity", "tip", "deleted"));
    }

    @Test
    void choosingAPersonMeetsTheLicenceCheckAndLeavesTheEntriesEmpty() {
        // Picking employee 501 meets the licence prompt, which clears the employee and the cadre
        // file, so no removal or current rows are added.
        List<String> log = run("{\"set\": \"employee\", \"value\": 501}");
        assertEquals(List.of("value employee = Li", "show soebs_certprompt ADDNEW Modal params={result=无可用许可, "
                + "optName=选择待任免人员}", "value employee = null", "value cadrefile = null"),
                lines(log, "value employee", "show", "value cadrefile"));
        assertTrue(lines(log, "row rentryentity", "row ientryentity").isEmpty());
    }

    @Test
    void proposedRowFieldsCascadeAndDuplicatesAreRefused() {
        // Position 71 on row 0 first clears the job level and grade, then fills org 31 and its
        // company 30. The single level L1 is filled in, while the grade stays empty because there
        // are two. The same position in the same org on row 1 is refused and cleared, as is a
        // second main post. Clearing row 0's company clears its org and then its position.
        List<String> log = run("""
                {"set": "aposition", "value": 71, "row": 0}, {"operate": "newentry"},
                {"set": "aposition", "value": 71, "row": 1}, {"set": "isamainpost", "value": "1", "row": 0},
                {"set": "isamainpost", "value": "1", "row": 1}, {"set": "acompany", "value": null, "row": 0}""");
        List<String> row0 = lines(log, "value aentryentity[0]");
        assertEquals(List.of("value aentryentity[0].aposition = Head", "value aentryentity[0].ajoblevel = null",
                "value aentryentity[0].ajobgrade = null", "value aentryentity[0].aorg = Fin", "value aentryentity[0].acompany = ACME",
                "value aentryentity[0].ajobgrade = null", "value aentryentity[0].ajoblevel = L1"), row0.subList(0, 7));
        assertEquals(List.of("error: 同一部门下存在相同的岗位，请重新选择。", "error: 仅可指定一个主任职。"), lines(log, "error"));
        assertTrue(log.contains("value aentryentity[1].aposition = null") && log.contains("value aentryentity[1].isamainpost = null"));
        List<String> afterCompany = log.subList(log.indexOf("value aentryentity[0].acompany = null"), log.size());
        assertEquals(List.of("value aentryentity[0].aorg = null", "value aentryentity[0].aposition = null"),
                lines(afterCompany, "value aentryentity[0].aorg", "value aentryentity[0].aposition").subList(0, 2));
    }

    @Test
    void lookupsAreNarrowedFromTheStore() {
        // Each lookup is narrowed from stored data. The company and org lookups take the user's
        // orgs 31 and 32 with a further condition. The standard position lookup is limited to boid
        // 61 of org 31. The position lookup leaves out 71, which is already chosen, and the job
        // lookup uses org 31. Level and grade are limited to those of position 71. Type and reason
        // lookups go by the category of their entry.
        List<String> log = run("""
                {"set": "aposition", "value": 71, "row": 0}, {"f7": "acompany", "row": 0}, {"f7": "aorg", "row": 0},
                {"f7": "astposition", "row": 0}, {"f7": "aposition", "row": 0}, {"f7": "ajob", "row": 0},
                {"f7": "ajoblevel", "row": 0}, {"f7": "ajobgrade", "row": 0}, {"f7": "aappointtype", "row": 0},
                {"f7": "rapptreasongroup", "row": 0}""");
        assertEquals(List.of(
                "show bos_listf7 list haos_adminorghr ADDNEW Modal params={struct_project_visible=false} filter=[id in [31, 32], "
                        + "orgtype.adminorgtypestd.id in [1010, 1020]]",
                "show bos_listf7 list haos_adminorghr ADDNEW Modal params={struct_project_visible=false} filter=[id in [31, 32], "
                        + "company in [30, 31, 32]]",
                "show bos_listf7 list hbpm_stposition ADDNEW Modal filter=[boid in [61]]",
                "show bos_listf7 list hbpm_positionhr ADDNEW Modal filter=[adminorg in [31, 32], id not in [71]]",
                "show bos_listf7 list hbjm_jobhr ADDNEW Modal filter=[useorg.id = 31]",
                "show bos_listf7 list hbjm_joblevelhr ADDNEW Modal filter=[id in [81]]",
                "show bos_listf7 list hbjm_jobgradehr ADDNEW Modal filter=[id in [91, 92]]",
                "show bos_listf7 list soecadm_appointtype ADDNEW Modal filter=[appremcat = 1 AND (enable = 1)]",
                "show bos_listf7 list soecadm_apptreasongroup ADDNEW Modal filter=[appremcat = 2 AND (enable = 1)]"),
                lines(log, "show"));
    }

    @Test
    void removalTypeAndReasonFollowIsremjob() {
        // Ticking isremjob on row 1 enables type and reason and fills the single category 2
        // reason, while the type stays empty because there are two. Unticking row 0 disables both
        // and clears them.
        List<String> log = run("""
                {"set": "isremjob", "value": "1", "row": 1}, {"set": "isremjob", "value": "0", "row": 0}""");
        assertEquals(List.of("value rentryentity[1].isremjob = 1", "enable rappointtype[1]: true",
                "enable rapptreasongroup[1]: true", "value rentryentity[1].rapptreasongroup = 到龄",
                "value rentryentity[0].isremjob = 0", "enable rappointtype[0]: false", "enable rapptreasongroup[0]: false",
                "value rentryentity[0].rappointtype = null", "value rentryentity[0].rapptreasongroup = null"),
                log.subList(log.indexOf("value rentryentity[1].isremjob = 1"), log.size()));
    }
}
