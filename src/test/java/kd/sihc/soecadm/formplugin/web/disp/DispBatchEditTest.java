/*
 * Drives the dispatch batch form through scripted steps and checks its page states, generated text
 * and attachments. run writes a fresh Word template with placeholders into a temporary folder and
 * points template 61's file record at it. It then loads a dataset of configuration, trial records
 * and four batches in different statuses, and returns the replayed log joined into one string.
 * Tests split that string on newlines and filter it with Logs.lines. Logs.visibility turns it into
 * one visibility map per opened form, in open order, and Logs.only picks chosen keys from such a
 * map.
 */
package kd.sihc.soecadm.formplugin.web.disp;

import static host.Logs.lines;
import static host.Logs.only;
import static host.Logs.visibility;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import kd.bos.fileservice.FileServiceFactory;

class DispBatchEditTest {

    /**
     * The folder is shared by every test, and each call to run rewrites tpl.docx in it.
     */
    @TempDir
    static Path dir;

    /** Configuration, a template with its Word file, trial rows and batch 1 (draft, two persons). */
    private static String run(String steps) throws IOException {
        Path docx = dir.resolve("tpl.docx");
        // The first paragraph holds the title placeholder and the second the number and
        // signing-unit placeholders. The attachment test reads these back as the title text and as
        // number / org.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("${发文标题}");
            doc.createParagraph().createRun().setText("${dispbatchnumber} / ${落款单位}");
            doc.write(out);
        }
        // Permission covers org 31 only, which becomes the template picker's admorg filter.
        // Batches 1 and 4 each have one trial record, batch 3 uses OA, and batch 4 has exam
        // messaging off.
        return String.join("\n", Host.run("""
                {"permissions": {"orgs": [31]}, "data": {
                 "soebs_outparamconfig": [{"isoutmsgtmpl": true, "outmsgoa": false, "outmsgexam": true}],
                 "soebs_tempmanage": [{"id": 61, "name": "Notice", "content": "${dispbatchtitle}\\n${appreminfo.fullname}: ${appreminfo.aorg}"}],
                 "soebs_wordfiletmp": [{"id": 81, "scenario": "ISSUE_DOCUMENT", "bizid": 61, "file": "%s"}],
                 "soecadm_dispsuspend": [{"dispbatchid": 1, "appremper": {"id": 101, "name": "Li"}, "postpattern": "1"},
                  {"dispbatchid": 4, "appremper": {"id": 102, "name": "Han"}}],
                 "soecs_appremperson": [{"id": 101, "name": "Li"}, {"id": 102, "name": "Han"}],
                 "soecadm_dispbatch": [{"id": 1, "billno": "FW-007", "billstatus": "A", "dispbillstatus": "A", "outmsgexam": true,
                   "outmsgoa": false, "isoutmsgtmpl": true, "dispbatchtitle": {"zh_CN": "Order"}, "dispbatchnumber": {"zh_CN": "No.7"},
                   "dispbatchorg": {"zh_CN": "HQ"}, "dispbatchapprem": [
                   {"appremper": {"id": 101, "name": "Li"}, "apositionname": "FinHead", "adminorg": {"id": 31, "name": "Fin"}},
                   {"appremper": {"id": 102, "name": "Han"}, "adminorg": {"id": 32, "name": "Ops"}}]},
                  {"id": 2, "billstatus": "C", "dispbillstatus": "C", "outmsgexam": true, "isoutmsgtmpl": true},
                  {"id": 3, "billstatus": "G", "dispbillstatus": "B", "outmsgexam": true, "isoutmsgtmpl": true, "outmsgoa": true},
                  {"id": 4, "billstatus": "C", "dispbillstatus": "D", "outmsgexam": false, "isoutmsgtmpl": true}]},
                 "steps": [%s]}
                """.formatted(docx, steps)));
    }

    @Test
    void pageModeFollowsStatusAndConfiguration() throws IOException {
        // The forms opened are a new bill, batch 2 in VIEW, batch 3 in EDIT and batch 4 in VIEW,
        // giving four visibility maps in that order.
        String log = run("""
                {"open": "soecadm_dispbatchnooa"}, {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 2},
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 3},
                {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 4}""");
        assertTrue(log.contains("value outmsgexam = true\nvalue outmsgoa = false\n"), log);
        assertTrue(log.contains("title: 新增拟发文申请单"));
        List<Map<String, String>> states = visibility(List.of(log.split("\n")));
        // Expected values follow this key order. "null" means the key was never logged for that
        // open.
        String[] keys = {"bar_save", "bar_del", "bar_discard", "completedisp", "syncoa", "dispatchattatchmentflex"};
        assertEquals(List.of("true", "false", "false", "false", "false", "false"),
                List.copyOf(only(states.get(0), keys).values()));
        // Batch 2 (status C) shows only completedisp among these keys.
        assertEquals(List.of("false", "false", "false", "true", "null", "false"),
                List.copyOf(only(states.get(1), keys).values()));
        // Batch 3 has OA enabled, so syncoa appears alongside save and discard.
        assertEquals(List.of("true", "false", "true", "false", "true", "false"),
                List.copyOf(only(states.get(2), keys).values()));
        // Batch 4 shows the attachment area and nothing else from the list.
        assertEquals(List.of("false", "false", "false", "false", "null", "true"),
                List.copyOf(only(states.get(3), keys).values()));
        assertTrue(log.contains("mustinput dispbattemplateview: true"));
    }

    @Test
    void trialEntryIsRebuiltFromTheTrialRecordsOnEveryLoad() throws IOException {
        // The rows at index 1 and 2 show that batch 1's load holds its own trial record, with its
        // post pattern, and batch 4's load holds its record. So the entry is refilled per batch
        // from soecadm_dispsuspend.
        String log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}, {"operate": "save"},
                {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 4}""");
        List<String> rows = lines(List.of(log.split("\n")), "row dispbatchsuspend");
        assertEquals(3, rows.size(), log);
        assertTrue(rows.get(1).startsWith("row dispbatchsuspend[0] = ") && rows.get(1).contains("apprempersu=Li")
                && rows.get(1).contains("postpatternsu=1"), rows.get(1));
        assertTrue(rows.get(2).contains("apprempersu=Han"), rows.get(2));
        List<Map<String, String>> states = visibility(List.of(log.split("\n")));
        assertEquals("false", states.get(0).get("advconap"));
        assertEquals("true", states.get(1).get("advconap"));
    }

    @Test
    void templatePickerPreviewAndDispatchText() throws IOException {
        // Picking template 61 shows the refresh button and loads the preview. Setting the date
        // copies it into each person's planeffectdate. createdispfile renders the template per
        // person: the first person has aorg Fin, while the second is type 2 with only rorg set, so
        // the second person's aorg renders empty.
        String log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}, {"f7": "dispbattemplate"}, {"pick": [61]},
                {"set": "dispbatchdate", "value": "2024-06-01"}, {"click": "createdispfile"},
                {"set": "dispbattemplate", "value": null}""");
        assertTrue(log.contains("show bos_listf7 list soebs_tempmanage ADDNEW Modal filter=[admorg in [31]]"), log);
        assertTrue(log.contains("value dispbattemplate = Notice\nvisible createdispfile: true\n"
                + "visible dispatchpreviewfileflex: true\nshow soebs_tempreview ADDNEW InContainer in dispatchpreviewfileflex"));
        assertTrue(log.contains("value dispbatchapprem[0].planeffectdate = 2024-06-01\n"
                + "value dispbatchapprem[1].planeffectdate = 2024-06-01"));
        assertTrue(log.contains("richtext emailrichtext: Order\\nLi: Fin\\nHan: \n"
                + "value disptxt_tag = Order\\nLi: Fin\\nHan: "), log);
        // Clearing the template empties the text and hides the button, but the preview reloads
        // once more with the full parameters.
        assertTrue(log.endsWith("value dispbattemplate = null\nvalue disptxt_tag = \nvisible createdispfile: false\n"
                + "visible dispatchpreviewfileflex: true\nshow soebs_tempreview ADDNEW InContainer in dispatchpreviewfileflex "
                + "params={isedit=1, dispbatchtitle=Order, parusescene=outmessage, dispbatchorg=HQ, dispbatchnumber=No.7, "
                + "dispbatchdate=2024-06-01, appreminfo=[{postype=1010, cadrecategory=, jobgrade=, acteffdate=2024-06-01, "
                + "acompany=, probationaryperiod=, fullnumber=, aposition=null, fullname=Li, joblevel=, appremtype=1, aorg=Fin}, "
                + "{postype=0, cadrecategory=, jobgrade=, acteffdate=2024-06-01, probationaryperiod=, rcompany=, rorg=Ops, "
                + "rposition=, fullnumber=, fullname=Han, joblevel=, appremtype=2}], partemmanage=0}\n"
                + "richtext emailrichtext: \nvalue dispbattemplateview = null"), log);
    }

    @Test
    void submitAsksWhenTheBillChangedSinceThePreview() throws IOException {
        // Changing the date after the preview makes submit ask. Each answer is preceded by the
        // person names, sorted as Han,Li.
        String log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}, {"f7": "dispbattemplate"}, {"pick": [61]},
                {"set": "dispbatchdate", "value": "2024-06-01"},
                {"click": "bar_submit"}, {"confirm": "No"}, {"click": "bar_submit"}, {"confirm": "Yes"}""");
        List<String> shown = lines(List.of(log.split("\n")), "confirm", "operation submit", "value personnames");
        assertEquals(List.of("confirm: 检测到基本信息/任免信息发生变化，若不点击发文模板的“刷新”按钮，则无法生成最新的拟发文信息，确定提交吗？",
                "value personnames = Han,Li", "operation submit: cancelled"), shown.subList(0, 3));
        // A second No repeats the same confirm, names and cancel, so nothing is remembered between
        // tries.
        assertEquals(shown.subList(0, 3), shown.subList(3, 6));
        assertEquals(List.of("value personnames = Han,Li", "operation submit: success"), shown.subList(6, 8));
        assertTrue(log.contains("value outmsgexam = true\nvalue isexistsworkflow = true\nvalue outmsgoa = false"));
    }

    @Test
    void savedDispatchTextBecomesPdfAndWordAttachments() throws IOException {
        // Save turns the rendered text into a PDF (uid 1) and a Word file (uid word1), named after
        // the title with an 8-digit date and 007 from bill number FW-007. Unsubmit deletes both,
        // so the filter finds four lines.
        String log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}, {"f7": "dispbattemplate"}, {"pick": [61]},
                {"operate": "save"}, {"operate": "unsubmit"}""");
        List<String> saved = lines(List.of(log.split("\n")), "saved bos_attachment", "deleted bos_attachment");
        assertTrue(saved.get(0).matches("saved bos_attachment \\{formid=soecadm_dispbatchnooa, pkid=1, attachmentpanel="
                + "attachmentpanelapn, uid=1, name=Order-\\d{8}-007.pdf, url=(\\S+), .*"), saved.get(0));
        assertTrue(saved.get(1).matches(".*uid=word1, name=Order-\\d{8}-007.docx, url=(\\S+), .*"), saved.get(1));
        assertEquals(4, saved.size(), "unsubmit removes both");
        // The url is cut out of the saved line and opened through the attachment file service; the
        // first four bytes must be the PDF signature.
        String pdf = saved.get(0).replaceAll(".*url=([^,]+),.*", "$1");
        try (InputStream in = Files.newInputStream(FileServiceFactory.getAttachmentFileService().file(pdf))) {
            assertEquals("%PDF", new String(in.readNBytes(4)));
        }
        String word = saved.get(1).replaceAll(".*url=([^,]+),.*", "$1");
        try (XWPFDocument doc = new XWPFDocument(FileServiceFactory.getAttachmentFileService().getInputStream(word))) {
            assertEquals(List.of("Order", "No.7 / HQ"), doc.getParagraphs().stream().map(XWPFParagraph::getText).toList());
            // Placeholders are replaced in the Word copy, and the title run is expected at size
            // 22.
            assertEquals(22, doc.getParagraphs().get(0).getRuns().get(0).getFontSizeAsDouble());
        }

        // Saving again after clearing the template deletes both earlier attachments and adds none.
        log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}, {"f7": "dispbattemplate"}, {"pick": [61]},
                {"operate": "save"}, {"set": "dispbattemplate", "value": null}, {"operate": "save"}""");
        // Only the log after the last bill save is searched, so the first save's lines are not
        // counted.
        assertEquals(2, lines(List.of(log.substring(log.lastIndexOf("saved soecadm")).split("\n")),
                "deleted bos_attachment").size(), "no template, no files");
    }

    @Test
    void lifecycleOperationsOpenTheirFormsAndSwitchStatus() throws IOException {
        // Batch 4 is refused completedisp even after its status field is set to C on the page. For
        // batch 2 the operation opens a modal with the batch id, and the returned value closes it
        // and refreshes the bill. Batch 3 goes through discard with a reason form, save and
        // delete, and the form closes after delete.
        String log = run("""
                {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 4}, {"set": "dispbillstatus", "value": "C"},
                {"operate": "completedisp"},
                {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 2}, {"operate": "completedisp"},
                {"return": {"done": true}},
                {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 3}, {"click": "bar_discard"},
                {"operate": "customdiscard"}, {"operate": "save"}, {"operate": "delete"}""");
        assertEquals(List.of("tip: 仅拟发文状态为待发文的单据允许completedisp。", "operation completedisp: cancelled",
                "show soecadm_completedisp ADDNEW Modal params={paramDispBatchId=2} callback=soecadm_completedisp",
                "operation completedisp: cancelled",
                "close soecadm_completedisp", "refresh soecadm_dispbatchnooa VIEW",
                "show soecadm_disablereason ADDNEW Modal", "operation discard {skipCheckDataPermission=true}: success",
                "operation customdiscard {skipCheckDataPermission=true}: success", "show soecadm_disablereason ADDNEW Modal",
                "refresh soecadm_dispbatchnooa EDIT", "operation save {skipCheckDataPermission=true}: success",
                "refresh soecadm_dispbatchnooa EDIT", "deleted soecadm_dispbatch 3",
                "operation delete {skipCheckDataPermission=true}: success", "success: 删除成功。", "close soecadm_dispbatchnooa"),
                lines(List.of(log.split("\n")), "operation completedisp", "operation discard", "operation customdiscard",
                        "operation save", "operation delete", "show soecadm_", "close", "refresh", "deleted soecadm", "success",
                        "tip"));
    }
}
