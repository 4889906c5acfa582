/*
 * Drives the dispatch batch forms, the attachment form and the tab host through Host.run, which
 * takes a JSON scenario of seeded data and ordered steps and returns the log lines the forms
 * wrote. Tests assert on whole logs, on lines filtered by prefix with Logs.lines, or on
 * Logs.visibility maps (one per opened form) cut to chosen keys with Logs.only. WAITING and BATCH
 * are JSON fragments spliced into several scenarios, so their ids are shared.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;

import static host.Logs.lines;
import static host.Logs.only;
import static host.Logs.visibility;

class DispBatchFormsTest {

    /**
     * Records 13 and 14 are the only waiting records with activitystatus "0" and org 5, which the
     * picker filter needs. Record 14 is excluded again there by isacrpersonnel "1". Record 13
     * carries adminorg id 0, which a new batch turns into a null admin org.
     */
    private static final String WAITING = """
            "soebs_outparamconfig": [{"isoutmsgtmpl": true, "outmsgoa": true}],
            "bos_org": [{"id": 5, "name": "HQ"}],
            "soecs_appremperson": [{"id": 101, "name": "Li"}, {"id": 103, "name": "Wu"}],
            "haos_adminorghr": [{"id": 31, "name": "Fin"}],
            "soecadm_waitdisp": [
             {"id": 11, "appremper": {"id": 101, "name": "Li"}, "isacrpersonnel": "0", "adminorg": {"id": 31, "name": "Fin"}, "rpositionname": ""},
             {"id": 12, "appremper": {"id": 102, "name": "Han"}, "isacrpersonnel": "0", "adminorg": {"id": 31, "name": "Fin"}, "rpositionname": "Clerk"},
             {"id": 13, "appremper": {"id": 103, "name": "Wu"}, "isacrpersonnel": "0", "activitystatus": "0", "org": {"id": 5},
              "adminorg": {"id": 0}},
             {"id": 14, "appremper": {"id": 104, "name": "Ma"}, "isacrpersonnel": "1", "activitystatus": "0", "org": {"id": 5},
              "adminorg": {"id": 31, "name": "Fin"}}]
            """;

    @Test
    void approvalToolbarFollowsStatusAndBillStatus() {
        List<String> log = Host.run("""
                {"data": {"soecadm_dispbatch": [
                  {"id": 1, "billstatus": "B", "outmsgexam": true},
                  {"id": 2, "billstatus": "G", "outmsgexam": false}]},
                 "steps": [
                  {"open": "soecadm_dispbatchnooa", "status": "ADDNEW"},
                  {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 1},
                  {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 2},
                  {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 2},
                  {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}]}
                """);
        List<Map<String, String>> states = visibility(log);
        String[] keys = {"bar_unsubmit", "approvalflex", "staginglb"};
        // Each open step yields one visibility map, so states.get(i) belongs to the i-th step; a
        // new bill shows none of the three controls.
        assertEquals(Map.of("bar_unsubmit", "false", "approvalflex", "false", "staginglb", "false"),
                only(states.get(0), keys));
        // Viewing batch 1 (billstatus B, outmsgexam true) shows all three.
        assertEquals(Map.of("bar_unsubmit", "true", "approvalflex", "true", "staginglb", "true"),
                only(states.get(1), keys));
        // Viewing batch 2 (G, outmsgexam false) keeps only staginglb.
        assertEquals(Map.of("bar_unsubmit", "false", "approvalflex", "false", "staginglb", "true"),
                only(states.get(2), keys));
        assertEquals(Map.of("bar_unsubmit", "false", "approvalflex", "true", "staginglb", "true"),
                only(states.get(3), keys));
        // Editing batch 1 hides bar_unsubmit and approvalflex, unlike viewing it, so the form
        // status counts as well as the stored fields.
        assertEquals(Map.of("bar_unsubmit", "false", "approvalflex", "false", "staginglb", "true"),
                only(states.get(4), keys));
    }

    @Test
    void attachmentFormShowsTheBatchAttachmentsOfItsForm() throws IOException {
        // Path.of resolves against the working directory, so the test must run from the module
        // root.
        List<String> log = Host.run(Files.readString(Path.of("src/test/resources/scenarios/dispattachment.json")));
        // The first form fills both panels, the second hides attachmentpanelapn, the third leaves
        // it empty beside two files, and the last two log nothing after opening.
        assertEquals(List.of("open soecadm_dispattachment VIEW",
                "attachments attachmentpanelapn: draft.docx", "attachments attachmentpanelap: notice.pdf",
                "open soecadm_dispattachment VIEW",
                "visible attachmentpanelapn: false", "attachments attachmentpanelap: order.pdf",
                "open soecadm_dispattachment VIEW",
                "attachments attachmentpanelapn: ", "attachments attachmentpanelap: a.pdf, b.pdf",
                "open soecadm_dispattachment VIEW",
                "open soecadm_dispattachment VIEW"), log);
    }

    @Test
    void batchDateSetsEveryRowsEffectDate() {
        List<String> log = Host.run("""
                {"data": {"soecadm_dispbatch": [{"id": 1, "dispbatchapprem": [{"appremper": {"id": 101}}, {}]}]},
                 "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1},
                           {"set": "dispbatchdate", "value": "2024-05-01"}, {"set": "dispbatchdate", "value": ""}]}
                """);
        // The date reaches both rows, including the empty second one; clearing the header logs
        // null but no further row writes.
        assertEquals(List.of("value dispbatchdate = 2024-05-01",
                "value dispbatchapprem[0].actuallyeffectdate = 2024-05-01",
                "value dispbatchapprem[1].actuallyeffectdate = 2024-05-01", "value dispbatchdate = null"),
                lines(log, "value dispbatchdate", "value dispbatchapprem[0].act", "value dispbatchapprem[1].act"));
    }

    @Test
    void staleStatusCancelsAndSaveFillsPersonNames() {
        // Batch 1 is stored in dispbillstatus C with two rows for the same person and one empty
        // row.
        List<String> log = Host.run("""
                {"data": {"soecadm_dispbatch": [{"id": 1, "dispbillstatus": "C", "dispbatchapprem": [
                  {"appremper": {"id": 101, "name": "Li"}}, {"appremper": {"id": 101, "name": "Li"}}, {}]}]},
                 "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1},
                           {"set": "dispbillstatus", "value": "A"},
                           {"click": "bar_del"},
                           {"set": "dispbillstatus", "value": "C"},
                           {"operate": "completedispdirect"}]}
                """);
        // After the field is changed to A, delete is refused with a tip and cancelled. Back at C,
        // completing fills personnames with Li once, so duplicates collapse and the empty row adds
        // nothing, and the operation runs with skipCheckDataPermission.
        assertEquals(List.of("tip: 仅正式发文状态为暂存的单据允许“delete”。", "operation delete: cancelled",
                "value personnames = Li", "operation completedispdirect {skipCheckDataPermission=true}: success"),
                lines(log, "tip", "operation", "value personnames"));
    }

    @Test
    void oaToolbarFollowsModeAndStatus() {
        List<String> log = Host.run("""
                {"data": {"soebs_outparamconfig": [{"outmsgexam": false, "outmsgoa": true}],
                 "soecadm_dispbatch": [
                  {"id": 1, "billstatus": "B", "outmsgexam": true}, {"id": 2, "billstatus": "G", "outmsgexam": true},
                  {"id": 3, "billstatus": "A", "outmsgexam": false, "oabillstatus": "A"}]},
                 "steps": [{"open": "soecadm_dispbatchoa", "status": "VIEW", "pk": 1},
                           {"open": "soecadm_dispbatchoa", "status": "EDIT", "pk": 2},
                           {"open": "soecadm_dispbatchoa", "status": "EDIT", "pk": 3},
                           {"open": "soecadm_dispbatchoa", "status": "ADDNEW"}]}
                """);
        List<Map<String, String>> states = visibility(log);
        // The values are compared by position with the expected lists, so each list follows this
        // key order.
        String[] keys = {"syncoa", "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_discard",
                "bar_viewflowchart", "approvalflex", "staginglb"};
        // Viewing batch 1 (B) shows only unsubmit, flowchart, approvalflex and staginglb.
        assertEquals(List.of("false", "false", "false", "true", "false", "false", "true", "true", "true"),
                List.copyOf(only(states.get(0), keys).values()));
        // Editing batch 2 (G) hides syncoa, unsubmit and delete.
        assertEquals(List.of("false", "true", "true", "false", "false", "true", "true", "true", "true"),
                List.copyOf(only(states.get(1), keys).values()));
        // Editing batch 3 (A, outmsgexam false) shows syncoa, save and staginglb only.
        assertEquals(List.of("true", "true", "false", "false", "false", "false", "false", "false", "true"),
                List.copyOf(only(states.get(2), keys).values()));
        // A new bill matches batch 3 except that staginglb is hidden too.
        assertEquals(List.of("true", "true", "false", "false", "false", "false", "false", "false", "false"),
                List.copyOf(only(states.get(3), keys).values()));
    }

    @Test
    void tabHostShowsConfiguredTabsAndEmbedsThenRefreshesLists() {
        // the activated tab is selected once the host has opened; selecting it again refreshes its list
        List<String> log = Host.run("""
                {"data": {
                  "soebs_outparamconfig": [{"isoutmsgtmpl": true, "outmsgoa": false, "outmsgexam": false}],
                  "soecadm_waitdisp": [{"appremregid": 100, "dispbatchid": 7, "org": 5, "activitystatus": "0"},
                                       {"appremregid": 100, "dispbatchid": 9, "org": 5, "activitystatus": "9"},
                                       {"appremregid": 200, "dispbatchid": 8, "org": 5, "activitystatus": "0"}]},
                 "steps": [{"open": "soecadm_displist", "params": {"appremregid": 100, "org": 5, "isTrackDetails": true}},
                           {"tab": "tabap", "key": "soecadm_waitdisp"},
                           {"tab": "tabap", "key": "soecadm_dispbatchnooa"},
                           {"tab": "tabap", "key": "soecadm_waitdisp"},
                           {"on": "soecadm_dispbatchnooa_list", "click": "tblclose"}]}
                """);
        // Only the no-OA batch tab is shown under this config. The registration id 100 reaches the
        // waiting list as appremper=[100], so the list counts two records (activitystatus 0 and 9)
        // and skips registration 200. The batch list gets appremper=[7, 9], those records'
        // dispbatchid values. tblclose on the embedded list closes the host and its list.
        assertEquals(List.of("active tab tabap: soecadm_waitdisp", "visible soecadm_dispbatchdirect: false",
                "visible soecadm_dispbatchoa: false", "visible soecadm_dispbatchnooa: true",
                "show bos_list list soecadm_waitdisp ADDNEW InContainer in soecadm_waitdisp "
                        + "params={appremper=[100], org=5, isTrackDetails=true, isoutmsgtmpl=true}",
                "list soecadm_waitdisp: 2 rows", "list soecadm_waitdisp: 2 rows", "operation refresh: success",
                "show bos_list list soecadm_dispbatchnooa ADDNEW InContainer in soecadm_dispbatchnooa "
                        + "params={appremper=[7, 9], org=5, isTrackDetails=true, isoutmsgtmpl=true}",
                "list soecadm_waitdisp: 2 rows", "operation refresh: success", "close soecadm_displist", "close bos_list",
                "operation close {skipCheckDataPermission=true}: success"),
                lines(log, "active", "visible soecadm", "show", "list soecadm_waitdisp", "operation", "close"));
    }

    @Test
    void newBatchTakesOneRowPerWaitingPersonAndItsHeader() {
        List<String> log = Host.run("{\"data\": {" + WAITING + """
                 }, "steps": [{"open": "soecadm_dispbatchnooa", "params": {"waitdisp": [11, 13], "org": 5}}]}
                """);
        List<String> shown = lines(log, "value org", "value billno", "row", "value isoutmsgtmpl", "label");
        // The org parameter 5 resolves to HQ, and the bill number is the first of its sequence.
        assertEquals(List.of("value org = HQ", "value billno = soecadm_dispbatch-0001"), shown.subList(0, 2));
        // Rows follow the waitdisp parameter order with seq counted from 1. Record 11 keeps its
        // empty rpositionname and Fin admin org, while apositionname stays null.
        assertTrue(shown.get(2).matches("row dispbatchapprem\\[0] = \\{id=\\d+, seq=1, appremper=Li, isacrpersonnel=0, "
                + "apositionname=null, rpositionname=, .* waitdisp=11, .* adminorg=Fin, .*"), shown.get(2));
        // Record 13's adminorg id 0 becomes null, and planeffectdate is left unset.
        assertTrue(shown.get(3).matches("row dispbatchapprem\\[1] = \\{id=\\d+, seq=2, appremper=Wu, .* waitdisp=13, .*"
                + "planeffectdate=null, adminorg=null, .*"), shown.get(3));
        // isoutmsgtmpl is copied from the parameter config.
        assertEquals(List.of("value isoutmsgtmpl = true", "label createtimelabel: ", "label modifytimelabel: "),
                shown.subList(4, 7));
    }

    private static final String BATCH = """
            "soecadm_dispbatch": [{"id": 1, "org": {"id": 5, "name": "HQ"}, "dispbatchapprem": [
             {"waitdisp": 11, "appremper": {"id": 101, "name": "Li"}, "isacrpersonnel": "0", "adminorg": {"id": 31}, "rpositionname": ""},
             {"waitdisp": 12, "appremper": {"id": 102, "name": "Han"}, "isacrpersonnel": "0", "adminorg": {"id": 31}, "rpositionname": "Clerk"}]}]
            """;

    @Test
    void addPersonOpensFilteredPickerAndAppendsPickedRows() {
        List<String> log = Host.run("{\"permissions\": {\"orgs\": [31]}, \"data\": {" + WAITING + "," + BATCH + """
                 }, "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1},
                              {"click": "addperson"}, {"pick": [13]}]}
                """);
        // The filter requires active status, the batch's org 5 and non-cadre rows, and allows
        // admin org 31 or 0. It excludes 11 and 12, which are already in the batch.
        assertEquals(List.of("show soebs_listf7maxselectn list soecadm_waitdisp ADDNEW Modal caption=待发文人员 filter=["
                + "activitystatus = 0 AND (org = 5) AND (isacrpersonnel != 1) AND (adminorg in [31] OR (adminorg = 0)) "
                + "AND (id not in [11, 12])] callback=soecadm_waitdisp"), lines(log, "show"));
        // Only record 13 passes: 11 and 12 are excluded and lack activitystatus, and 14 has
        // isacrpersonnel 1.
        List<String> listed = lines(log, "list soecadm_waitdisp", "row 1");
        assertEquals("list soecadm_waitdisp: 1 rows", listed.get(0));
        assertTrue(listed.get(1).startsWith("row 13: "), listed.get(1));
        // The picked record is appended after the two existing rows, at index 2 with seq 3.
        assertTrue(lines(log, "row dispbatchapprem").get(0).matches("row dispbatchapprem\\[2] = \\{id=\\d+, seq=3, appremper=Wu, .*waitdisp=13, .*"));

        // One row before the loop plus 199 in it gives exactly 200 rows.
        StringBuilder rows = new StringBuilder("{}");
        for (int i = 1; i < 200; i++) {
            rows.append(", {}");
        }
        log = Host.run("{\"data\": {\"soecadm_dispbatch\": [{\"id\": 1, \"dispbatchapprem\": [" + rows + """
                ]}]}, "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1}, {"click": "addperson"}]}
                """);
        // At 200 rows the limit tip appears and no picker is shown.
        assertEquals(List.of("tip: 最多可选择200条数据执行。"), lines(log, "tip", "show"));
    }

    @Test
    void mainInfoNeedsUnplacedRowsAndWritesTheReturnedPlacementBack() {
        List<String> log = Host.run("{\"data\": {" + WAITING + "," + BATCH + """
                 }, "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1},
                  {"click": "maininfo"},
                  {"selectRows": "dispbatchapprem", "rows": [1]}, {"click": "maininfo"},
                  {"selectRows": "dispbatchapprem", "rows": [0, 1]}, {"click": "maininfo"},
                  {"return": [{"waitdisp": 11, "postpattern": "1", "position": {"id": 71, "name": "Head"},
                               "adminorg": {"id": 31, "name": "Fin"}, "rpositionname": "kept", "remark": "x"}]},
                  {"operate": "save"}]}
                """);
        // With no selection, the operation is refused. Row 1 alone, whose rpositionname is Clerk,
        // gets a second tip. Rows 0 and 1 together succeed. The returned placement for waitdisp 11
        // lands on row 0: rpositionname takes "kept", apositionname joins admin org and position
        // names (Fin + Head = FinHead), and position becomes Head.
        assertEquals(List.of("tip: 请选择要执行的数据。", "operation maininfo: cancelled",
                "tip: 请选择“拟任职”的待发文人员进行信息维护。", "operation maininfo: cancelled",
                "operation maininfo: success", "value dispbatchapprem[0].rpositionname = kept",
                "value dispbatchapprem[0].apositionname = FinHead", "value dispbatchapprem[0].position = Head"),
                lines(log, "tip", "operation maininfo", "value dispbatchapprem[0].rpos", "value dispbatchapprem[0].apos",
                        "value dispbatchapprem[0].position"));
        assertTrue(lines(log, "show").get(0).startsWith("show soecadm_dispmaininfoview ADDNEW Modal params={waitdisp="));
        // Writing back row 0 must leave row 1 in the changed data.
        assertTrue(lines(log, "changed").get(0).contains("waitdisp=12"), "the bill keeps its other rows");
    }

    @Test
    void entryGuardsAndCloseIgnoreTheUnchangedFields() {
        List<String> log = Host.run("{\"data\": {" + BATCH + """
                 }, "steps": [{"open": "soecadm_dispbatchdirect", "status": "EDIT", "pk": 1},
                  {"selectRows": "dispbatchapprem", "rows": [0, 1]}, {"click": "deleteentry"},
                  {"selectRows": "dispbatchapprem", "rows": [1]}, {"click": "deleteentry"}, {"operate": "save"},
                  {"set": "personnames", "value": "Li"}, {"set": "remark", "value": "r"}, {"close": true},
                  {"open": "soecadm_dispbatchdirect"}, {"operate": "save"}]}
                """);
        // Deleting every row is refused so at least one remains, while deleting row 1 alone
        // succeeds. After editing personnames and remark, close reports only remark as unsaved. A
        // form opened without status or pk saves with skipCheckDataPermission.
        assertEquals(List.of("tip: 请至少保留一行数据。", "operation deleteentry: cancelled", "operation deleteentry: success",
                "operation save: success", "close soecadm_dispbatchdirect, unsaved: [remark]",
                "operation save {skipCheckDataPermission=true}: success"),
                lines(log, "tip", "operation deleteentry", "operation save", "close"));
        // The first save persisted batch 1 with row 11 only.
        String saved = lines(log, "saved soecadm_dispbatch {id=1").get(0);
        assertTrue(saved.contains("waitdisp=11") && !saved.contains("waitdisp=12"), saved);
    }
}
