/*
 * Tests the record tab host, the record preview page and the Word export against one data set.
 * That data holds registrations, records, two tab groups of activities, runtime activity states,
 * dispatch rows and an approval record. run joins permissions, extra data and steps into one host
 * run, and lines keeps the asserted kinds in log order. Opening a record shows the first group and
 * its first activity, and clicking a group or activity swaps the page in activitypagebox. Preview
 * tests follow the chosen print template through the iframe, submit and export.
 */
package kd.sihc.soecadm.formplugin.web.appremrec;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.fileservice.FileServiceFactory;

class AppRemRecTest {

    /** Registration 1 (in progress, from motion MP-5 with recommendation DR-6), 2 (terminated) and 3 (dispatch running,
     *  no batch yet); records 11 (draft), 12 (submitted, template TPL2) and 13 (of 3); tab groups 前置 (motion, recommendation, other) and 任免 (dispatch: running,
     *  publicity: not running, talk: not in the flow). */
    private static List<String> run(String permissions, String extraData, String steps) {
        // extraData is placed before the first fixed key of the data object, so it must be empty
        // or end with a comma.
        return Host.run("""
                {"user": 7, "permissions": {%s}, "data": {%s
                 "soebs_outparamconfig": [{"recexam": true}],
                 "bos_printtemplate": [{"id": 81, "number": "TPL1", "name": "模板一", "entity": "soecadm_appremrec"},
                  {"id": 82, "number": "TPL2", "name": "模板二", "entity": "soecadm_appremrec"}],
                 "soecadm_rectab": [
                  {"seq": 1, "trackname": "前置", "activityentry": [{"tabname": "动议", "number": "tabone_motion_pre", "activitypage": "soecadm_motionpre"},
                    {"tabname": "推荐", "number": "tabone_demrec_pre", "activitypage": "soecadm_demrecpre"}, {"tabname": "其他", "number": "tabone_other"}]},
                  {"seq": 2, "trackname": "任免", "activityentry": [{"tabname": "发文", "number": "tabtwo_displist", "activityid": 301},
                    {"tabname": "公示", "number": "tabtwo_publist", "activitypage": "soecadm_pubbat", "activityid": 302},
                    {"tabname": "谈话", "number": "tabtwo_talk", "activitypage": "soecadm_talk", "activityid": 303}]}],
                 "soecadm_motionpre": [{"id": 5, "billno": "MP-5"}], "soecadm_demrecpre": [{"id": 6, "billno": "DR-6", "motionbillno": "MP-5"}],
                 "soecadm_appremreg": [{"id": 1, "appremstatus": "B", "motionpre": {"id": 5}}, {"id": 2, "validstatus": "2"}, {"id": 3, "appremstatus": "B"}],
                 "soecadm_appremrec": [{"id": 11, "billno": "REC-11", "billstatus": "A", "appremregid": 1, "cadre": {"id": 1, "name": "Li"}},
                  {"id": 12, "billno": "REC-12", "billstatus": "B", "printtemplateid": "TPL2", "appremregid": 2}, {"id": 13, "appremregid": 3}],
                 "soecadm_runtimeactivity": [{"bizid": 1, "activityid": 301, "isprocessnode": "1", "isinnodeafter": "0", "isexampleexist": "1",
                   "delstatus": "1", "activitystatus": "1"}, {"bizid": 1, "activityid": 302, "isprocessnode": "1", "isinnodeafter": "0",
                   "isexampleexist": "1", "delstatus": "1", "activitystatus": "0"}, {"bizid": 3, "activityid": 301, "isprocessnode": "1", "isinnodeafter": "0",
                   "isexampleexist": "1", "delstatus": "1", "activitystatus": "1"}],
                 "soecadm_waitdisp": [{"appremregid": 1, "dispbatchid": 21}, {"appremregid": 3}], "soecadm_dispbatch": [{"id": 21, "isoutmsgtmpl": true, "outmsgoa": false}],
                 "wf_approvalrecord": [{"businesskey": "12", "activityname": "审批", "opinion": "同意"}]},
                 "steps": [%s]}
                """.formatted(permissions, extraData, steps));
    }

    private static final String GRANTS = "\"items\": [\"soecadm_appremrec/4715a0df000000ac\", \"soecadm_appremrec/3MU2K63F5P5Q\","
            + " \"soecadm_appremrec/4O+KLU90K5IE\"]";

    @Test
    void tabHostListsGroupsAndOpensEachTabsPage() {
        // Opening record 11 labels both groups and opens the first activity, which embeds motion 5
        // in EDIT. The recommendation is found as DR-6 through its motion bill number MP-5. The
        // other tab has no page, so it shows nodata. A click on group 1 relabels the three slots
        // and opens its dispatch at once, because activity 301 runs for registration 1 and its
        // batch is 21. Publicity, with activitystatus 0, shows flex_nodata. Talk, with no runtime
        // row, shows flex_nohj.
        List<String> log = run(GRANTS, "", """
                {"open": "soecadm_appremrec", "status": "VIEW", "pk": 11}, {"click": "flexactive1"}, {"click": "flexactive2"},
                {"click": "flexgroup1"}, {"click": "flexactive1"}, {"click": "flexactive2"}""");
        assertEquals(List.of("label grouplabelap0: 前置", "label grouplabelap1: 任免", "label activelabel0: 动议", "label activelabel1: 推荐",
                "label activelabel2: 其他",
                "show soecadm_motionpre EDIT pk=5 InContainer in activitypagebox params={openfromrec=soecadm_appremrec, appremregid=1, already_open_edit_page=null}",
                "show soecadm_demrecpre EDIT pk=6 InContainer in activitypagebox params={openfromrec=soecadm_appremrec, appremregid=1, already_open_edit_page=null}",
                "show soecadm_nodata ADDNEW InContainer in activitypagebox", "label activelabel0: 发文", "label activelabel1: 公示", "label activelabel2: 谈话",
                "show soecadm_rec_dispnooa ADDNEW pk=21 InContainer in activitypagebox params={openfromrec=soecadm_appremrec, already_open_edit_page=null}",
                "visible flex_nodata: true", "show soecadm_nodata ADDNEW InContainer in activitypagebox", "visible flex_nohj: true",
                "show soecadm_nodata ADDNEW InContainer in activitypagebox"),
                lines(log, "label group", "label active", "show soecadm_", "visible flex_nodata: true", "visible flex_nohj: true"));
        // Both prefixes are equally long, so substring(20) drops them: group 1's last metadata
        // after its click must match group 0's second.
        List<String> group0 = lines(log, "metadata flexgroup0: "), group1 = lines(log, "metadata flexgroup1: ");
        assertEquals(group0.get(1).substring(20), group1.get(group1.size() - 1).substring(20));
        // A record with no tab groups only hides the first group, with no labels or pages.
        log = Host.run("""
                {"data": {"soecadm_appremrec": [{"id": 11}]}, "steps": [{"open": "soecadm_appremrec", "status": "VIEW", "pk": 11}]}""");
        assertEquals(List.of("visible flexgroup0: false"), lines(log, "visible flexgroup0", "label group", "show"), "no tab groups");
        // Registration 3 runs its dispatch, but its waiting row has no batch id, so the dispatch
        // tab shows flex_nohj and nodata.
        log = run(GRANTS, "", "{\"open\": \"soecadm_appremrec\", \"status\": \"VIEW\", \"pk\": 13}, {\"click\": \"flexgroup1\"}");
        assertEquals(List.of("visible flex_nohj: true", "show soecadm_nodata ADDNEW InContainer in activitypagebox"),
                lines(log.subList(log.indexOf("label activelabel0: 发文"), log.size()), "show", "visible flex_nohj: true"), "no batch yet");
    }

    @Test
    void previewFollowsTheTemplateAndSubmitsAfterAskingWhileTheRegistrationRuns() {
        // The iframe URL carries the template number and the record id. The template lookup offers
        // only the two templates of this entity, and picking 82 reloads the preview with TPL2.
        // Registration 1 is still in progress (status B), so submit asks first. After Yes, the
        // record turns to status B with TPL2 and the submit button hides. A second submit is
        // refused because only drafts may be submitted.
        List<String> log = run(GRANTS, "", """
                {"open": "soecadm_appremrecpreview", "params": {"id": 11, "printtplid": "TPL1", "appremregid": 1}},
                {"click": "bar_edit"}, {"f7": "printtemplate"}, {"set": "printtemplate", "value": 82}, {"click": "bar_submit"}, {"confirm": "Yes"},
                {"click": "bar_submit"}""");
        assertEquals(List.of("iframe iframeap: print/preview.do?template=TPL1&pks=11", "iframe iframeap: print/preview.do?template=TPL1&pks=11",
                "visible bar_submit: true", "visible bar_exportdocx: true",
                "show soecadm_appremrec EDIT pk=11 MainNewTabPage", "show bos_listf7 list bos_printtemplate ADDNEW Modal caption=纪实表模板 filter=[id in [81, 82]]",
                "iframe iframeap: print/preview.do?template=TPL2&pks=11", "confirm: 任免登记还未完成，确定要提交审批吗？", "success: 提交审批成功。",
                "visible bar_submit: false", "visible bar_exportdocx: true", "tip: 仅单据状态为暂存/待重新提交的单据允许提交。",
                "changed soecadm_appremrec {id=11, billno=REC-11, billstatus=B, appremregid=1, cadre=Li, printtemplateid=TPL2}"),
                lines(log, "iframe", "visible bar_submit", "visible bar_exportdocx", "show soecadm_appremrec ", "show bos", "confirm", "success",
                        "tip", "changed"));
    }

    @Test
    void toolbarFollowsConfigurationPermissionsAndMessageCenterAndRefusesTerminated() {
        // Without grants, the first preview ends with edit, submit, export and the template field
        // hidden; the last visibility line for each control is its state. Record 12 shows its
        // approval record. Its registration 2 has validstatus 2, so edit is refused as terminated.
        // The flow chart opens with businesskey 12.
        List<String> log = run("", "", """
                {"open": "soecadm_appremrecpreview", "params": {"id": 11, "printtplid": "TPL1", "type": "applyed"}},
                {"open": "soecadm_appremrecpreview", "params": {"id": 12, "appremregid": 2}}, {"click": "bar_edit"}, {"click": "bar_viewflowchart"}""");
        assertEquals(List.of("visible bar_edit: true", "visible bar_submit: true", "visible bar_edit: false", "visible bar_submit: false",
                "visible bar_exportdocx: false", "visible printtemplate: false", "visible bar_edit: false", "visible bar_submit: false",
                "approval records approvalrecordap: 审批 [同意]", "visible bar_edit: false", "visible bar_submit: false", "visible bar_edit: false",
                "visible bar_submit: false",
                "visible bar_exportdocx: false", "tip: 任免登记已终止，无法修改。", "show wf_flowchart ADDNEW Modal params={businesskey=12}"),
                lines(log, "visible bar_edit", "visible bar_submit", "visible bar_exportdocx", "visible printtemplate",
                        "approval records approvalrecordap: 审", "tip", "show"));
    }

    @Test
    void exportWritesTheRecordIntoItsWordTemplate() throws Exception {
        // A one-paragraph document with the ${billno} and ${cadre} placeholders is written to a
        // temp file and registered below as the Word template of print template 81.
        Path docx = Files.createTempFile("rec", ".docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("纪实 ${billno} ${cadre}");
            doc.write(out);
        }
        String word = "\"soebs_wordfiletmp\": [{\"id\": 91, \"scenario\": \"APPOINTMENT_RECORD\", \"bizid\": 81, \"file\": \"" + docx + "\"}],";
        List<String> log = run(GRANTS, word, """
                {"open": "soecadm_appremrecpreview", "params": {"id": 11, "printtplid": "TPL1"}}, {"click": "bar_exportdocx"},
                {"set": "printtemplate", "value": 82}, {"click": "bar_exportdocx"}""");
        // Export through TPL1 stores the file under the record's id and bill number. TPL2 (id 82)
        // has no Word template, so its export errors.
        assertEquals(List.of("download: attachment/download.do?entity=soecadm_appremrec&path=/soebs/word/11/REC-11.docx",
                "error: 未找到符合条件的“文件模板”，无法“exportdocx”。"), lines(log, "download", "error"));
        // The stored file is read back through the attachment service. The placeholders are
        // replaced by the bill number and the cadre name, and the extractor ends the paragraph
        // with a newline.
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(
                FileServiceFactory.getAttachmentFileService().getInputStream("/soebs/word/11/REC-11.docx")))) {
            assertEquals("纪实 REC-11 Li\n", text.getText());
        }
        // The same export without GRANTS is refused with a permission error before any file is
        // written.
        assertEquals(List.of("error: 无“干部选拔任用工作纪实表”的“exportdocx”的权限，请联系管理员。"),
                lines(run("", word, "{\"open\": \"soecadm_appremrecpreview\", \"params\": {\"id\": 11, \"printtplid\": \"TPL1\"}}, {\"click\": \"bar_exportdocx\"}"),
                        "error"));
    }
}
