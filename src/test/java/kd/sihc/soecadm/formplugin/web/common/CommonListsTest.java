/*
 * Covers two lists. The first is the investigation record list, with calculated SLA days, opening
 * a bill from its number link and skipping the data check. The second is the waiting-dispatch
 * list, with exporting merged approval forms and previewing one. activities and waiting each build
 * a scenario and run the steps passed in. Exported files are read back through Logs.downloaded
 * from the download lines.
 */
package kd.sihc.soecadm.formplugin.web.common;

import static host.Logs.downloaded;
import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

import host.Host;

class CommonListsTest {

    /** Investigation records 1 (done in 4 days), 3 (not operated), 4 (org 32) and 5 (running, no authorised org). */
    private static List<String> activities(String items, String steps) {
        // Record 5 was created three days before today and is still running, so its sladays is 3.
        // Record 1 was created on 2026-12-01 and modified on 2026-12-05, which gives 4.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [31], "items": [%s], "dataRules": {"soecadm_invrecord": ["authentry.authorg", "in", [31]]}},
                 "data": {"soecadm_invrecord": [
                  {"id": 1, "billno": "IR-1", "operatestatus": "1", "activitystatus": "1", "createtime": "2026-12-01", "modifytime": "2026-12-05",
                   "org": {"id": 31}, "authentry": [{"authorg": {"id": 31}}]},
                  {"id": 3, "billno": "IR-3", "operatestatus": "0", "org": {"id": 31}, "authentry": [{"authorg": {"id": 31}}]},
                  {"id": 4, "billno": "IR-4", "operatestatus": "1", "org": {"id": 32}, "authentry": [{"authorg": {"id": 32}}], "perpositionentity": [{"adminorg": 0}]},
                  {"id": 5, "billno": "IR-5", "operatestatus": "1", "activitystatus": "0", "createtime": "%s", "org": {"id": 31}, "authentry": [],
                   "perpositionentity": [{"adminorg": 0}]}]},
                 "steps": [%s]}
                """.formatted(items, LocalDate.now().minusDays(3), steps));
    }

    @Test
    void activityListFiltersCalculatesAndOpensBills() {
        // The link on record 1 (done) opens in VIEW and on record 5 (running) in EDIT. Record 4
        // belongs to org 32, outside the data rule, so its link gives an error instead of a form.
        List<String> log = activities("\"soecadm_invrecord/47150e89000000ac\"", """
                {"open": "soecadm_invrecord_list", "params": {"isTrackDetails": true}}, {"hyperlink": "billno", "row": 1},
                {"hyperlink": "billno", "row": 5}, {"hyperlink": "billno", "row": 4}""");
        // Record 4 has no activitystatus, so both calculated cells stay empty. Record 3 (not
        // operated) has no row at all.
        assertEquals(List.of("visible tblclose: false", "columns: billno (fixed), activitystatus, sladays", "row 1: billno=IR-1, activitystatus=1, sladays=4",
                "row 4: billno=IR-4, activitystatus=, sladays=", "row 5: billno=IR-5, activitystatus=0, sladays=3",
                "show soecadm_invrecord VIEW pk=1 MainNewTabPage", "show soecadm_invrecord EDIT pk=5 MainNewTabPage",
                "error: 不能查看。您没有【soecadm_invrecord】【查询】的数据规则权限，请联系管理员。"),
                lines(log, "visible tblclose", "columns", "row ", "show", "error"));
        // Without the permission item, even the first link is refused.
        assertEquals(List.of("error: 无soecadm_invrecord的“查询”权限，请联系管理员。"),
                lines(activities("", "{\"open\": \"soecadm_invrecord_list\"}, {\"hyperlink\": \"billno\", \"row\": 1}"), "error"));
    }

    @Test
    void billsWithoutAnAuthorisedOrgSkipTheDataCheckExceptOnAdjustReturnData() {
        // Only the selection made up solely of record 5, whose authority entry is empty, adds
        // skipCheckDataPermission to refresh. Selecting record 5 together with record 4 does not.
        // adjustreturndata never gets the option, even with record 5 selected.
        List<String> log = activities("", """
                {"open": "soecadm_invrecord_list"}, {"selectList": [1]}, {"operate": "refresh"}, {"selectList": [4, 5]}, {"operate": "refresh"},
                {"selectList": [5]}, {"operate": "refresh"}, {"operate": "adjustreturndata"}""");
        assertEquals(List.of("operation refresh: success", "operation refresh: success", "operation refresh {skipCheckDataPermission=true}: success",
                "operation adjustreturndata: success"),
                lines(log, "operation"));
    }

    /** Waiting-dispatch rows 71 (registration 1, Li) and 72 (registration 3, finished, of an outside person). */
    private static List<String> waiting(String permissions, String steps) {
        // Registration 1 reaches person 601 through its employee, and person 601 has an edited
        // approval form. Registration 3 is an outside person (persource "1") with validstatus "2".
        return Host.run("""
                {"permissions": {%s}, "data": {"soebs_outparamconfig": [{"outmsgexam": false, "isoutmsgtmpl": false}],
                 "hrpi_person": [{"id": 601, "name": "Li", "idcard": "110101199003071233"}],
                 "soecadm_appremreg": [{"id": 1, "validstatus": "0", "employee": {"id": 501, "person": {"id": 601}}},
                  {"id": 3, "validstatus": "2", "persource": "1", "outpername": "Zhao", "idcard": "X"}],
                 "soebs_appediform": [{"id": 13, "personid": 601, "datavertype": "1", "resource": "0", "isedit": "1", "heacondition": "good",
                   "modfieldjson": "heacondition"}],
                 "soecadm_waitdisp": [{"id": 71, "appremregid": 1, "appremper": {"name": "Li"}}, {"id": 72, "appremregid": 3, "appremper": {"name": "Zhao"}}]},
                 "steps": [{"open": "soecadm_waitdisp_list"}, %s]}
                """.formatted(permissions, steps));
    }

    private static final String GRANTS = "\"items\": [\"soebs_appediformview/exportappoint\", \"soebs_appediformview/previewappointlist\"]";

    @Test
    void waitingListExportsMergedApprovalFormsAndPreviewsOne() throws Exception {
        // Exports both rows as XML and as Word, previews with two rows selected (refused), then
        // previews row 72 alone.
        List<String> log = waiting(GRANTS, """
                {"selectList": [71, 72]}, {"operate": "exportappoint"}, {"operate": "exportappointwordlist"}, {"operate": "previewappointlist"},
                {"selectList": [72]}, {"operate": "previewappointlist"}""");
        List<String> downloads = lines(log, "download: ");
        // The first download is XML. The test takes the grandparent of the first
        // JianKangZhuangKuang element and collects every XingMing under it. It expects the edited
        // value from the approval form and both names in selection order.
        try (InputStream in = downloaded(downloads.get(0))) {
            NodeList health = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("JianKangZhuangKuang");
            NodeList names = ((org.w3c.dom.Element) health.item(0).getParentNode().getParentNode()).getElementsByTagName("XingMing");
            assertEquals("good|Li,Zhao", health.item(0).getTextContent() + "|" + IntStream.range(0, names.getLength())
                    .mapToObj(i -> names.item(i).getTextContent()).collect(Collectors.joining(",")));
        }
        // The second download is the Word list, whose text must hold the XingMing label followed
        // by a tab and the outside person's name.
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(downloaded(downloads.get(1))))) {
            assertTrue(text.getText().contains("XingMing\tZhao"));
        }
        // Preview needs exactly one row. For the outside person it passes personid and employeeid
        // 0, resource 1, and the registration id as id and billid.
        assertEquals(List.of("tip: 只能选择一条数据查看任免审批表。", "show soebs_appediformviewext ADDNEW MainNewTabPage params={username=Zhao, fileId=72,"
                + " id=3, formId=soebs_appediformview, personid=0, employeeid=0, resource=1, billid=3}"), lines(log, "tip", "show"));
        // Without the items, the export error counts the two selected registrations.
        assertEquals(List.of("error: 无“exportappoint”的操作权限，不能处理2条任免登记。"),
                lines(waiting("", "{\"selectList\": [71, 72]}, {\"operate\": \"exportappoint\"}"), "error"));
    }
}
