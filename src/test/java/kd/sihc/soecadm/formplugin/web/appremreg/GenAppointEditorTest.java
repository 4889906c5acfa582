/*
 * Checks approval-form exports and previews from the registration list and the bill. run sets the
 * permissions and a scenario of one person record, four registrations and three stored forms: 11
 * and 12 are versions 0 and 1 for bill 2, and 13 is a person-level form for person 601. lrmx
 * parses a downloaded .lrmx into compact strings, and Word files are read through Apache POI. The
 * tests cover selection limits, merged list export, single-bill .lrmx and .docx export, missing
 * bills and previews.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import static host.Logs.downloaded;
import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import host.Host;

class GenAppointEditorTest {

    /**
     * Grants five operations on the approval form view; exportappointwordlist is not among them.
     */
    private static final String GRANTS = "\"items\": [\"soebs_appediformview/exportappoint\", \"soebs_appediformview/previewappointlist\","
            + " \"soebs_appediformview/exportappointdet\", \"soebs_appediformview/exportappointword\", \"soebs_appediformview/previewappoint\"]";

    /** Registration 1 (an employee with a person-level edited form), 2 (finished, with original and bill versions)
     *  3 (an outside person, nothing stored) and 4 (finished, only 1's person-level form); 1 and 3 may be exported. */
    private static List<String> run(String permissions, String steps) {
        // Bill 1 maps to person 601, which has full profile data. Bill 2's person 602 has only
        // stored forms, and bill 3 is an outside person with just a name and an ID card.
        return Host.run("""
                {"permissions": {%s}, "data": {
                 "hrpi_person": [{"id": 601, "name": "Li", "idcard": "110101199003071233", "gender": {"id": 1, "name": "男"},
                   "birthday": "1990-03-07", "nation": {"id": 2, "name": "汉族"}, "resume": "2012 A",
                   "nativeplace": "江苏南京", "birthplace": "南京", "specialty": "财务", "fulltimedu": "本科"}],
                 "soecadm_appremreg": [
                  {"id": 1, "billno": "RM-1", "appremstatus": "B", "validstatus": "0", "employee": {"id": 501, "person": {"id": 601}},
                   "appremper": {"id": 1, "name": "Li"},
                   "ientryentity": [{"iorg": {"id": 31, "name": "Org31"}, "iposition": {"id": 41, "name": "Head"}}],
                   "aentryentity": [{"aorg": {"id": 32, "name": "Org32"}, "ajob": {"id": 42, "name": "Chief"}}]},
                  {"id": 2, "billno": "RM-2", "appremstatus": "A", "validstatus": "1", "employee": {"id": 502, "person": {"id": 602}}},
                  {"id": 3, "billno": "RM-3", "appremstatus": "C", "persource": "1", "outpername": "Zhao", "idcard": "X"},
                  {"id": 4, "billno": "RM-4", "appremstatus": "C", "validstatus": "1", "employee": {"id": 501, "person": {"id": 601}}}],
                 "soebs_appediform": [
                  {"id": 11, "billid": 2, "personid": 602, "datavertype": "0", "username": "Wang", "curposition": "Old post"},
                  {"id": 12, "billid": 2, "personid": 602, "datavertype": "1", "resource": "1", "isedit": "1", "username": "Wang2"},
                  {"id": 13, "personid": 601, "datavertype": "1", "resource": "0", "isedit": "1", "username": "Old",
                   "heacondition": "good", "modfieldjson": "heacondition"}]},
                 "steps": [%s]}
                """.formatted(permissions, steps));
    }

    /** Each Person element of the downloaded .lrmx, as "XingMing|field value|...". */
    private static List<String> lrmx(List<String> log, String... fields) throws Exception {
        // Reads the first download in the log, so an export step must have run before this is
        // called.
        String url = lines(log, "download: ").get(0);
        try (InputStream in = downloaded(url)) {
            // Parses the whole file with the JDK's default DOM builder and collects the Person
            // elements in document order.
            NodeList persons = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Person");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < persons.getLength(); i++) {
                Element person = (Element) persons.item(i);
                // Each field reads the text of the first element with that tag under the person,
                // and fields are joined with "|". An empty tag gives an empty segment, as in
                // "Wang||Old post||".
                out.add(java.util.Arrays.stream(fields).map(f -> person.getElementsByTagName(f).item(0).getTextContent())
                        .collect(Collectors.joining("|")));
            }
            return out;
        }
    }

    @Test
    void selectionIsLimited() {
        // Builds 101 ids, one more than the limit of 100.
        String ids = IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(","));
        // A bare scenario of id-only registrations: both exports over all 101 are cancelled,
        // preview with two rows is cancelled, and preview with none gives only a tip.
        List<String> log = Host.run("""
                {"data": {"soecadm_appremreg": [%s]}, "steps": [{"open": "soecadm_appremreg_list"}, {"selectList": [%s]},
                 {"operate": "exportappoint"}, {"operate": "exportappointwordlist"}, {"selectList": [1, 2]}, {"operate": "previewappointlist"},
                 {"selectList": []}, {"operate": "previewappointlist"}]}"""
                .formatted(ids.replaceAll("(\\d+)", "{\"id\": $1}"), ids));
        assertEquals(List.of("tip: 最多可选择100条数据执行。", "operation exportappoint: cancelled", "tip: 最多可选择100条数据执行。",
                "operation exportappointwordlist: cancelled", "tip: 只能选择一条数据查看任免审批表。", "operation previewappointlist: cancelled", "tip: 请选择要执行的数据。"),
                lines(log, "tip", "operation"));
    }

    @Test
    void listExportMergesTheStoredFormsEvenOnPartialSuccess() throws Exception {
        List<String> log = run(GRANTS, """
                {"open": "soecadm_appremreg_list"}, {"selectList": [1, 2, 3]}, {"operate": "exportappoint"}""");
        // Bill 1 merges the profile, form 13's health value "good" and its i and a entry rows.
        // Bill 2 comes from form 11, and bill 3 uses only its own name and ID card.
        assertEquals(List.of("Li|good|Org31Head|Org32Chief|110101199003071233", "Wang||Old post||", "Zhao||||X"),
                lrmx(log, "XingMing", "JianKangZhuangKuang", "XianRenZhiWu", "NiRenZhiWu", "ShenFenZheng"));
        log = run(GRANTS, """
                {"open": "soecadm_appremreg_list"}, {"selectList": [4]}, {"operate": "exportappoint"}""");
        // Finished bill 4 gets no health value from form 13.
        assertEquals(List.of("Li|"), lrmx(log, "XingMing", "JianKangZhuangKuang"));
        // Without grants there is no download, only an error that counts one registration.
        log = run("", """
                {"open": "soecadm_appremreg_list"}, {"selectList": [1]}, {"operate": "exportappoint"}""");
        assertEquals(List.of("error: 无“exportappoint”的操作权限，不能处理1条任免登记。"), lines(log, "error", "download"));
    }

    @Test
    void billExportsItsOwnFormAndTellsWhenTheBillIsGone() throws Exception {
        // Bill 1 exports an .lrmx and then a .docx; the .docx is the second download.
        List<String> log = run(GRANTS, """
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 1}, {"operate": "exportappointdet"}, {"operate": "exportappointword"}""");
        // Birth month 199003 is taken from birthday 1990-03-07.
        assertEquals(List.of("Li|199003|汉族|2012 A|江苏南京|南京|财务|本科"), lrmx(log, "XingMing", "ChuShengNianYue", "MinZu", "JianLi",
                "JiGuan", "ChuShengDi", "ShuXiZhuanYeYouHeZhuanChang", "QuanRiZhiJiaoYu_XueLi"));
        try (XWPFDocument doc = new XWPFDocument(downloaded(lines(log, "download: ").get(1)));
             XWPFWordExtractor text = new XWPFWordExtractor(doc)) {
            // The Word text holds each tag name and its value separated by a tab.
            assertTrue(text.getText().contains("JiGuan\t江苏南京") && text.getText().contains("QuanRiZhiJiaoYu_XueLi\t本科"), text.getText());
        }
        log = run(GRANTS, """
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 3}, {"operate": "exportappointword"}""");
        String url = lines(log, "download: ").get(0);
        try (XWPFDocument doc = new XWPFDocument(downloaded(url));
             XWPFWordExtractor text = new XWPFWordExtractor(doc)) {
            assertTrue(text.getText().contains("XingMing\tZhao"), text.getText());
        }
        // Bill 9 does not exist, so each export gives its own tip naming the file suffix and
        // downloads nothing.
        log = run(GRANTS, """
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 9}, {"operate": "exportappointdet"}, {"operate": "exportappointword"}""");
        assertEquals(List.of("tip: 任免登记已不存在，无法导出后缀为“.lrmx”的文件。", "tip: 任免登记已不存在，无法导出后缀为“.docx”的文件。"),
                lines(log, "tip", "download"));
    }

    @Test
    void previewOpensTheApprovalFormWithTheRecordOrThePersons() {
        List<String> log = run(GRANTS, """
                {"open": "soecadm_appremreg_list"}, {"selectList": [3]}, {"operate": "previewappointlist"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 2}, {"operate": "previewappoint"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 9}, {"operate": "previewappoint"},
                {"open": "soecadm_appremreg", "status": "EDIT", "pk": 4}, {"operate": "previewappoint"}""");
        // Bill 3 opens the extended view with personid 0 and a person list. Bill 2 opens form 12
        // by pk. Bill 9 gives a tip, and bill 4 opens with a person list. Long person lists are
        // logged cut short, with their full length in brackets.
        assertEquals(List.of("show soebs_appediformviewext ADDNEW MainNewTabPage params={fileId=3, id=3, formId=soebs_appediformview,"
                + " personid=0, employeeid=0, resource=1, billid=3, username=, is_finish_appremreg=0, param_personlist=[{\"billId\":3,\"chuShe...(172 chars)}",
                "show soebs_appediformview ADDNEW pk=12 MainNewTabPage params={id=2, fileId=2, formId=soebs_appediformview, personid=602,"
                + " employeeid=502, resource=1, billid=2, username=, is_finish_appremreg=1}",
                "tip: 任免登记已不存在，无法查看任免审批表。", "show soebs_appediformview ADDNEW MainNewTabPage params={id=4, fileId=4,"
                + " formId=soebs_appediformview, personid=601, employeeid=501, resource=1, billid=4, username=, is_finish_appremreg=1,"
                + " param_personlist=[{\"billId\":4,\"canJia...(665 chars)}"), lines(log, "show soebs", "tip"));
    }
}
