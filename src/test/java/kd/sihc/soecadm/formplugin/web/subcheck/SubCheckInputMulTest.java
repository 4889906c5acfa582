/*
 * Plays the multi-row sub-check input popup through the host runner and checks what the user sees
 * and which store rows change. Each test but the last starts from the scenario that run builds: an
 * archive-check list, then the popup opened from it with three record ids, then the test's own
 * steps. The last test builds its own scenario. Assertions read the runner's printed log, filtered
 * by line prefix, so they depend on both the wording and the order of those lines.
 */
package kd.sihc.soecadm.formplugin.web.subcheck;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class SubCheckInputMulTest {

    /** Archive checks 61-64 (ids as the platform makes them; 64 not active), the parent list, and the batch
     *  popup opened from it for 61, 62 and 64. */
    private static List<String> run(String steps) {
        // The steps are spliced in after the popup's open step, so the argument must be one or
        // more step objects joined by commas, without brackets. Record 63 is never passed in and
        // can only enter through the picker, and 64 is passed in but is inactive. Li and Wu share
        // appremregid 100, which matches investigation 71, while Han's 200 matches none.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [5], "dataRules": {"soecadm_arcver": ["perpositionentity.adminorg", "in", [31]]}},
                 "data": {"soecadm_arcver": [
                  {"id": 1000000000000000061, "fullname": "Li", "fullnumber": "P1", "activitystatus": "0", "createtime": "2024-01-01",
                   "org": {"id": 5}, "appremregid": 100, "verifier": "Zhao", "perpositionentity": [{"adminorg": {"id": 31}}]},
                  {"id": 1000000000000000062, "fullname": "Han", "fullnumber": "P2", "activitystatus": "0", "createtime": "2024-02-01",
                   "org": {"id": 5}, "appremregid": 200, "perpositionentity": [{"adminorg": {"id": 31}}]},
                  {"id": 1000000000000000063, "fullname": "Wu", "activitystatus": "0", "createtime": "2024-03-01", "org": {"id": 5},
                   "appremregid": 100, "perpositionentity": [{"adminorg": {"id": 31}}]},
                  {"id": 1000000000000000064, "fullname": "Zhou", "activitystatus": "1", "createtime": "2024-03-01",
                   "org": {"id": 5}, "perpositionentity": [{"adminorg": {"id": 31}}]}],
                  "soecadm_invrecord": [{"id": 71, "appremregid": 100}]},
                 "steps": [{"open": "soecadm_arcver_list"}, {"open": "soecadm_subcheckinputmul", "parent": "soecadm_arcver_list",
                   "params": {"successPkIds": [1000000000000000061, 1000000000000000062, 1000000000000000064],
                   "opKey": "subcheck_arcver"}}, %s]}
                """.formatted(steps));
    }

    @Test
    void popupLoadsTheActiveRecordsNewestFirst() {
        List<String> rows = lines(run("{\"operate\": \"subcheck_batchinput\"}"), "row entryentity");
        // The batch-fill operation runs here with no rows selected, and the test reads only the
        // rows the popup loaded. Of the three ids passed, 64 is dropped for its activitystatus 1,
        // which leaves 62 and 61. Han (2024-02-01) comes before Li (2024-01-01), newest creation
        // time first.
        assertEquals(2, rows.size());
        // The row id is generated, hence \d+. Only fields the record had are carried over, so
        // Han's verifier stays null while Li's row takes Zhao.
        assertTrue(rows.get(0).matches("row entryentity\\[0] = \\{id=\\d+, seq=1, activityid=1000000000000000062, name=Han, "
                + "number=P2, solidate=null, verdate=null, verifier=null, conobs=null, versitexplan=null}"), rows.get(0));
        assertTrue(rows.get(1).contains("activityid=1000000000000000061, name=Li, number=P1,") && rows.get(1).contains("verifier=Zhao"));
    }

    @Test
    void rowsAreAddedFromTheFilteredPickerAndNeverAllRemoved() {
        List<String> log = run("""
                {"operate": "newentry"}, {"pick": [1000000000000000063]},
                {"selectRows": "entryentity", "rows": [0, 1, 2]}, {"operate": "deleteentry"},
                {"selectRows": "entryentity", "rows": [2]}, {"operate": "deleteentry"}""");
        // The picker excludes inactive records and the ids already in the grid, listed in row
        // order (62, then 61), and adds the user's org 5 and the data rule on admin org 31.
        // Deleting every row is refused with a tip asking to keep at least one row, while deleting
        // row 2 alone succeeds.
        assertEquals(List.of("show soebs_listf7maxselectn list soecadm_arcver ADDNEW Modal filter=[activitystatus = 0, id not in "
                + "[1000000000000000062, 1000000000000000061] AND (org in [5]), perpositionentity.adminorg in [31] OR "
                + "(perpositionentity.adminorg = 0)] callback=soecadm_mulchoicepop", "selected rows billlistap: [0, 1, 2]",
                "tip: 请至少保留一行数据。", "operation deleteentry: cancelled", "deleted rows entryentity: [2]",
                "operation deleteentry {fromBillView=1}: success", "selected rows billlistap: [0, 1]"), lines(log, "show", "selected", "tip", "operation del", "deleted rows"));
        // The first line for row 2 is the one printed when the pick added it, so it names Wu,
        // record 63.
        assertTrue(lines(log, "row entryentity[2]").get(0).contains("activityid=1000000000000000063, name=Wu"));
    }

    @Test
    void saveNeedsAttachmentsThenMovesThemAndRunsTheParentsOperation() {
        List<String> log = run("""
                {"operate": "save"}, {"cell": "entryentity", "field": "operationcolumnap", "row": 1},
                {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "li.pdf"},
                {"operate": "save"}, {"cell": "entryentity", "field": "operationcolumnap", "row": 0},
                {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "han.pdf"}, {"operate": "finish"}""");
        // Save is refused while rows lack attachments. The tip names those rows in row order (Han,
        // then Li), and after Li's upload it names only Han. The operation column opens the
        // attachment form for that row's record id. Finish then runs the parent's
        // completeverifiy_nm for both rows. The log shortens the serialized entity to its first 20
        // characters plus its length, so the test pins the length at 1948.
        assertEquals(List.of("tip: Han、Li：请上传附件。", "operation save: cancelled",
                "show soecadm_attachmaintain ADDNEW Modal params={billId=1000000000000000061, entityNumber=soecadm_arcver, "
                        + "attachPanelKey=attachmentpanelap}", "tip: Han：请上传附件。", "operation save: cancelled",
                "show soecadm_attachmaintain ADDNEW Modal params={billId=1000000000000000062, entityNumber=soecadm_arcver, "
                        + "attachPanelKey=attachmentpanelap}", "operation finish {fromBillView=1}: success",
                "operation completeverifiy_nm {datacount=2, op_is_pop=1, pop_data_entity=rO0ABXNyACZrZC5ib3Mu...(1948 chars)}: success"),
                lines(log, "tip", "operation", "show"));
        List<String> changed = lines(log, "changed bos_attachment");
        // Li's file is copied to investigation 71, which shares appremregid 100, under panel
        // arcverattachment. Han's record, with 200, has no investigation, so its file changes only
        // on its own record.
        assertEquals(3, changed.size(), changed.toString());
        assertTrue(changed.get(0).contains("formid=soecadm_invrecord, pkid=71, attachmentpanel=arcverattachment")
                && changed.get(0).contains("name=li.pdf"), changed.get(0));
        assertTrue(changed.get(1).contains("formid=soecadm_arcver, pkid=1000000000000000062, attachmentpanel=attachmentpanelap"));
        assertTrue(changed.get(2).contains("formid=soecadm_arcver, pkid=1000000000000000061") && changed.get(2).contains("li.pdf"));
    }

    @Test
    void finishMovesEachTouchedRecordsFilesOnceToItsInvestigation() {
        List<String> log = run("""
                {"operate": "newentry"}, {"pick": [1000000000000000063]}, {"cell": "entryentity", "field": "operationcolumnap", "row": 0},
                {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "han.pdf"},
                {"cell": "entryentity", "field": "operationcolumnap", "row": 1},
                {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "li.pdf"},
                {"cell": "entryentity", "field": "operationcolumnap", "row": 2},
                {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "wu.pdf"}, {"operate": "finish"}""");
        List<String> moved = lines(log, "changed bos_attachment {formid=soecadm_invrecord, pkid=71");
        // Li and Wu both carry appremregid 100, so each gives its file to investigation 71. Han's
        // file, on 200, gives none. Exactly two lines means neither record's file reached the
        // investigation more than once.
        assertTrue(moved.size() == 2 && moved.stream().anyMatch(l -> l.contains("li.pdf")), moved.toString());
    }

    @Test
    void finishMovesTheFilesOfRecordsWithTheIdsTheStoreGave() {
        // This scenario names no user, so the host uses user 10 with no permissions. The record
        // has no id, and the popup is handed 3000000001 as the id the store is expected to assign
        // it.
        List<String> log = Host.run("""
                {"data": {"soecadm_arcver": [{"fullname": "Li", "activitystatus": "0", "org": {"id": 5}, "appremregid": 100}],
                  "soecadm_invrecord": [{"id": 71, "appremregid": 100}]},
                 "steps": [{"open": "soecadm_arcver_list"}, {"open": "soecadm_subcheckinputmul", "parent": "soecadm_arcver_list",
                   "params": {"successPkIds": [3000000001], "opKey": "subcheck_arcver"}},
                  {"cell": "entryentity", "field": "operationcolumnap", "row": 0},
                  {"on": "soecadm_attachmaintain", "upload": "attachmentpanelap", "name": "li.pdf"}, {"operate": "finish"}]}
                """);
        assertTrue(lines(log, "operation completeverifiy_nm").get(0).endsWith(": success"), log.toString());
        assertTrue(lines(log, "changed bos_attachment").get(0).contains("formid=soecadm_invrecord, pkid=71"));
    }

    @Test
    void batchFillNeedsSelectedRows() {
        List<String> log = run("""
                {"operate": "subcheck_batchinput"}, {"selectRows": "entryentity", "rows": [1]}, {"operate": "subcheck_batchinput"}""");
        // With nothing selected, the operation only shows a tip asking to select the data to run.
        // Once row 1 is selected, it opens the two-column batch-fill form and passes the operation
        // key.
        assertEquals(List.of("tip: 请选择要执行的数据。", "show soecadm_batchfill_twocol ADDNEW Modal params={op_key=subcheck_batchinput}"),
                lines(log, "tip", "show"));
    }
}
