/*
 * Exercises the dispatch batch list and the waiting-person list through Host.run scenarios built
 * from shared JSON. BATCHES seeds six batches, and run wraps them with user 7 and a permission
 * object. WAITING is a complete host scenario whose %s slot takes the steps that follow opening
 * the host. Tests check row filtering, data-rule and right checks, row operations, and which form
 * and status each link opens.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DispListsTest {

    /**
     * Batch 1 alone is in dispbillstatus C. Batches 2 and 5 carry disablereason and stopreason,
     * and 3 and 4 are drafts created by users 7 and 8. Batches 3 and 6 have entry admin org 99,
     * and 5 belongs to org 6.
     */
    private static final String BATCHES = """
            "soebs_outparamconfig": [{"isoutmsgtmpl": true, "outmsgoa": true, "outmsgexam": false}],
            "soecadm_dispbatch": [
             {"id": 1, "billno": "FW-1", "org": {"id": 5}, "billstatus": "C", "dispbillstatus": "C", "isoutmsgtmpl": true,
              "outmsgoa": true, "dispbatchapprem": [{"adminorg": {"id": 31}}]},
             {"id": 2, "billno": "FW-2", "org": {"id": 5}, "billstatus": "C", "dispbillstatus": "E", "disablereason": "dup",
              "dispbatchapprem": [{"adminorg": {"id": 31}}]},
             {"id": 3, "billno": "FW-3", "org": {"id": 5}, "billstatus": "A", "dispbillstatus": "A", "creator": 7,
              "modifier": {"id": 7}, "dispbatchapprem": [{"adminorg": {"id": 99}}]},
             {"id": 4, "billno": "FW-4", "org": {"id": 5}, "billstatus": "A", "dispbillstatus": "A", "creator": 8,
              "modifier": {"id": 8}, "dispbatchapprem": [{"adminorg": {"id": 31}}]},
             {"id": 5, "billno": "FW-5", "org": {"id": 6}, "billstatus": "C", "dispbillstatus": "F", "stopreason": "late",
              "dispbatchapprem": [{"adminorg": {"id": 31}}]},
             {"id": 6, "billno": "FW-6", "org": {"id": 5}, "billstatus": "C", "dispbillstatus": "D",
              "dispbatchapprem": [{"adminorg": {"id": 99}}]}]
            """;

    /**
     * permissions is spliced in raw, so it must be JSON object members such as GRANTS.
     */
    private static List<String> run(String permissions, String steps) {
        return Host.run("{\"user\": 7, \"permissions\": {" + permissions + "}, \"data\": {" + BATCHES + "}, \"steps\": ["
                + steps + "]}");
    }

    /**
     * Grants org 5, one item on the OA batch form, and a data rule keeping batches with an entry
     * in admin org 31.
     */
    private static final String GRANTS = """
            "orgs": [5], "items": ["soecadm_dispbatchoa/47150e89000000ac"],
            "dataRules": {"soecadm_dispbatch": ["dispbatchapprem.adminorg", "in", [31]]}""";

    @Test
    void batchListShowsPermittedRowsWithReasonsAndItsConfiguredButtons() {
        // Only batches 1 to 3 are listed: 4 and 6 are not among the appremper ids, and 5 is in org
        // 6. Batch 3 appears although its entry is in admin org 99; its creator is the current
        // user 7.
        List<String> log = run(GRANTS, """
                {"open": "soecadm_dispbatchoa_list", "params": {"appremper": [1, 2, 3, 5], "org": 5, "isTrackDetails": true}}""");
        // subList(1, …) skips the first log line, and the rest must match exactly. Only batch 1
        // (status C) offers completedisp, and disablereason shows batch 2's "dup".
        assertEquals(List.of("visible tblclose: false", "visible tbl_close: false", "visible close: false",
                "visible syncoa: true", "visible tblsubmit: false", "visible tblcustomdiscard: false",
                "visible billstatus: false", "filters: dispbillstatus=[A, B, C, D, E, F], org.id=[5]",
                "columns: billno, billstatus, dispbillstatus, disablereason", "list soecadm_dispbatchoa: 3 rows",
                "row 1: billno=FW-1, billstatus=C, dispbillstatus=C, disablereason=, operationcol=[completedisp, viewattachment]",
                "row 2: billno=FW-2, billstatus=C, dispbillstatus=E, disablereason=dup, operationcol=[viewattachment]",
                "row 3: billno=FW-3, billstatus=A, dispbillstatus=A, disablereason=, operationcol=[viewattachment]"),
                log.subList(1, log.size()));
        // With every org and no data rule, five batches are listed, and batch 5 (status F) shows
        // its stopreason in the disablereason column.
        log = run("\"orgs\": \"all\"", "{\"open\": \"soecadm_dispbatchoa_list\"}");
        assertTrue(log.contains("row 5: billno=FW-5, billstatus=C, dispbillstatus=F, disablereason=late, "
                + "operationcol=[viewattachment]") && log.contains("list soecadm_dispbatchoa: 5 rows"), "no data rule");
    }

    @Test
    void openingABatchChecksRightsThenSetsStatusAndCaption() {
        List<String> log = run(GRANTS, """
                {"open": "soecadm_dispbatchoa_list"}, {"hyperlink": "billno", "row": 3}, {"hyperlink": "billno", "row": 6},
                {"hyperlink": "billno", "row": 5}""");
        // Batch 3 opens for editing with its bill number in the caption. Batch 6 (entry admin org
        // 99) and batch 5 (org 6) fail the data-rule check.
        assertEquals(List.of("show soecadm_dispbatchoa EDIT pk=3 MainNewTabPage caption=正式发文-FW-3",
                "error: 不能查看。您没有【soecadm_dispbatchoa】【查询】的数据规则权限，请联系管理员。",
                "error: 不能查看。您没有【soecadm_dispbatchoa】【查询】的数据规则权限，请联系管理员。"), lines(log, "show", "error"));
        // With all orgs but no permission item, even batch 1 is refused for lacking the query
        // right.
        log = run("\"orgs\": \"all\"", """
                {"open": "soecadm_dispbatchoa_list"}, {"hyperlink": "billno", "row": 1}""");
        assertEquals(List.of("error: 无soecadm_dispbatchoa的“查询”权限，请联系管理员。"), lines(log, "show", "error"));
    }

    @Test
    void rowOperationsOpenTheirDialogsAndRefresh() {
        List<String> log = run(GRANTS, """
                {"open": "soecadm_dispbatchoa_list"}, {"selectList": [1, 2], "focus": 2}, {"click": "viewattachment"},
                {"operate": "completedisp"}, {"return": {}}, {"selectList": [1, 2]}, {"click": "tblcustomdiscard"}""");
        // Without an appremper parameter, four batches are listed. The attachment and completion
        // dialogs get the focused batch 2 as paramDispBatchId, and [1] is batch 2's position among
        // the rows. completedisp logs stopped and opens its modal; returning closes it and reloads
        // the list. Discard opens the disable-reason dialog with both rows still selected.
        assertEquals(List.of("list soecadm_dispbatchoa: 4 rows", "operation viewattachment {skipCheckDataPermission=true}: success",
                "show soecadm_dispattachment ADDNEW Modal params={paramDispBatchId=2}", "selected rows billlistap: [1]",
                "operation completedisp {skipCheckDataPermission=true}: stopped",
                "show soecadm_completedisp ADDNEW Modal params={paramDispBatchId=2} callback=soecadm_completedisp",
                "close soecadm_completedisp", "list soecadm_dispbatchoa: 4 rows",
                "operation customdiscard {skipCheckDataPermission=true}: success",
                "show soecadm_disablereason ADDNEW Modal", "selected rows billlistap: [0, 1]"),
                lines(log, "operation v", "operation com", "operation cus", "show", "selected", "close", "list"));
    }

    @Test
    void beforeShowBillSetsCaptionAndStatusFromTheBatch() {
        List<String> log = run(GRANTS, """
                {"open": "soecadm_dispbatchoa_list"}, {"selectList": [3]}, {"hyperlink": "dispbillstatus", "row": 3}""");
        // Clicking the status cell opens batch 3 just as the bill number link does.
        assertTrue(log.contains("show soecadm_dispbatchoa EDIT pk=3 MainNewTabPage caption=正式发文-FW-3"), log.toString());
    }

    /**
     * Records 11 and 12 differ in isacrpersonnel and point to batches 9 and 8. Record 13 is in org
     * 6, 14 is in registration 200, and 15 has activitystatus 3.
     */
    private static final String WAITING = """
            {"user": 7, "permissions": {"items": ["soecadm_dispbatchnooa/QXX0003"]}, "data": {
             "soebs_outparamconfig": [{"isoutmsgtmpl": true, "outmsgoa": false, "outmsgexam": true}],
             "soecadm_dispbatch": [{"id": 9, "billstatus": "A", "dispbillstatus": "A", "isoutmsgtmpl": true, "outmsgexam": true,
               "modifier": {"id": 7}}, {"id": 8, "billstatus": "G", "dispbillstatus": "B", "isoutmsgtmpl": true,
               "outmsgexam": true, "modifier": {"id": 3}}, {"id": 7, "billstatus": "C", "dispbillstatus": "C", "modifier": {"id": 3}}],
             "soecadm_waitdisp": [
              {"id": 11, "appremregid": 100, "org": {"id": 5, "name": "HQ"}, "activitystatus": "0", "isacrpersonnel": "0",
               "appremper": {"id": 101, "person": {"name": "Li", "number": "P1"}}, "dispbatchid": 9, "dispbatchnumber": "FW-9"},
              {"id": 12, "appremregid": 100, "org": {"id": 5, "name": "HQ"}, "activitystatus": "1", "isacrpersonnel": "1",
               "appremper": {"id": 102, "person": {"name": "Han", "number": "P2"}}, "dispbatchid": 8, "dispbatchnumber": "FW-8"},
              {"id": 13, "appremregid": 100, "org": {"id": 6, "name": "Br"}, "activitystatus": "0", "isacrpersonnel": "0",
               "dispbatchid": 7, "dispbatchnumber": "FW-7"},
              {"id": 14, "appremregid": 200, "org": {"id": 5, "name": "HQ"}, "activitystatus": "0"},
              {"id": 15, "appremregid": 100, "org": {"id": 5, "name": "HQ"}, "activitystatus": "3"}]},
             "steps": [{"open": "soecadm_displist", "params": {"appremregid": 100, "org": 5}}, %s]}
            """;

    @Test
    void waitingListShowsTheRegistrationsRowsWithFixedPersonColumns() {
        List<String> log = Host.run(WAITING.formatted("{\"on\": \"soecadm_waitdisp_list\", \"click\": \"tblclose\"}"));
        // subList(6, 15) skips the first six lines. Only 11 and 12 pass the registration, org and
        // status filters, and the person name and number columns are fixed.
        assertEquals(List.of("visible tblapply: true", "visible inputdispresult: false",
                "filters: activitystatus=[0, 9, 1, 2], org.id=[5]",
                "columns: appremper.person.name (fixed), appremper.person.number (fixed), org, activitystatus, dispbatchnumber",
                "list soecadm_waitdisp: 2 rows",
                "row 11: appremper.person.name=Li, appremper.person.number=P1, org=HQ, activitystatus=0, dispbatchnumber=FW-9",
                "row 12: appremper.person.name=Han, appremper.person.number=P2, org=HQ, activitystatus=1, dispbatchnumber=FW-8",
                "close soecadm_displist", "close bos_list"), log.subList(6, 15));
    }

    @Test
    void applyNeedsOneOrgAndOneCadreRightThenOpensANewBatch() {
        List<String> log = Host.run(WAITING.formatted("""
                {"on": "soecadm_waitdisp_list", "selectList": [11, 12]}, {"on": "soecadm_waitdisp_list", "click": "tblapply"},
                {"on": "soecadm_waitdisp_list", "selectList": [11]}, {"on": "soecadm_waitdisp_list", "click": "tblapply"},
                {"open": "soecadm_waitdisp_list", "params": {"isoutmsgtmpl": false}}, {"selectList": [11, 13]},
                {"click": "tblapply"}, {"open": "soecadm_waitdisp_list"}, {"selectList": [11]}, {"click": "tblapply"}"""));
        // Records 11 and 12 differ in isacrpersonnel and are refused, while 11 alone opens a new
        // batch with isoutmsgtmpl true. In stand-alone lists, 11 and 13 differ in org and are
        // refused. A list opened without parameters passes isoutmsgtmpl null.
        assertEquals(List.of("tip: 仅相同“干部管理权”的待发文人员允许“applydispbatch”。", "operation applydispbatch: cancelled",
                "operation applydispbatch: success",
                "show soecadm_dispbatchnooa ADDNEW MainNewTabPage caption=新增拟制发文申请单 params={waitdisp=[11], "
                        + "isoutmsgtmpl=true, org=5}",
                "tip: 仅相同“人事管理组织”的待发文人员允许applydispbatch。", "operation applydispbatch: cancelled",
                "operation applydispbatch: success", "show soecadm_dispbatchnooa ADDNEW MainNewTabPage caption=新增拟制发文申请单 "
                        + "params={waitdisp=[11], isoutmsgtmpl=null, org=5}"),
                lines(log, "tip", "operation apply", "show soecadm_dispbatch"));
        // The new batch row keeps registration 100 and leaves appremid null.
        assertTrue(lines(log, "row dispbatchapprem").get(0).contains("waitdisp=11, appremid=null, appremregid=100"));
    }

    @Test
    void batchNumberLinkOpensTheBatchInTheComputedStatus() {
        List<String> log = Host.run(WAITING.formatted("""
                {"on": "soecadm_waitdisp_list", "hyperlink": "dispbatchnumber", "row": 12},
                {"on": "soecadm_waitdisp_list", "hyperlink": "dispbatchnumber", "row": 11},
                {"open": "soecadm_waitdisp_list"}, {"hyperlink": "dispbatchnumber", "row": 13}"""));
        // Record 12's batch 8 (status B, modified by user 3) is refused to user 7. Record 11's
        // batch 9 (A, modified by 7) opens for editing in the no-OA form. Record 13's batch 7 (C,
        // no template flags) opens read-only in the direct form; it is reached from a stand-alone
        // list because the host list drops org 6.
        assertEquals(List.of("tip: 拟制发文状态为暂存/待重新提交时，仅修改人是自己的单据允许查看、修改。",
                "show soecadm_dispbatchnooa EDIT pk=9 MainNewTabPage caption=拟制发文申请单-FW-9",
                "show soecadm_dispbatchdirect VIEW pk=7 MainNewTabPage caption=正式发文-FW-7"),
                lines(log, "tip", "show soecadm_dispbatch"));
    }
}
