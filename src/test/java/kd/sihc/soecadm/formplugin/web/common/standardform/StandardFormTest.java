/*
 * Covers standard-form (Word template) export from several places: the investigation list, the
 * motion pre-bill and its view, the democratic recommendation bill and its result card, the
 * head-picture form and the talk print. run writes a temporary docx whose single paragraph holds
 * placeholders and registers it as the file of three template rows. It then stores the bills and
 * runs the steps. Downloaded files are read back with text(), and CHOOSE answers the template
 * picker that the export opens.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import static host.Logs.downloaded;
import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import host.Host;

class StandardFormTest {

    /**
     * Selects the first template row in soecadm_selectbosprint and confirms. With the list's two
     * templates, the first row is the later-created one (82), so the picker returns
     * bosPrintIds=[82].
     */
    private static final String CHOOSE = """
            {"selectRows": "entryentity", "rows": [0], "on": "soecadm_selectbosprint"}, {"operate": "ok", "on": "soecadm_selectbosprint"}""";

    /** Records IR-1 (Li), IR-2 (Wang) and IR-3 (no authorised org) with two templates; motion MP-9 with one card; recommendation DR-6 whose
     *  result cards hold Zhao, and Li and Wang (stored as card 1). Each template's Word file prints its bill number and a name. */
    private static List<String> run(String items, String steps) throws Exception {
        // The placeholders print the bill number, the record's full name and the recommended
        // persons. A record therefore prints as "记录 IR-1 Li", and a bill without those fields
        // prints only "记录" and its number.
        Path docx = Files.createTempFile("std", ".docx");
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
            doc.createParagraph().createRun().setText("记录 ${billno} ${fullname}${rrecsubentry.rappremperson}");
            doc.write(out);
        }
        // The first %s takes items. %2$s repeats the temp file path for all three template files,
        // and %3$s takes the steps. Template 51 has no file row.
        return Host.run("""
                {"user": 7, "permissions": {"orgs": [31], "items": [%s]}, "data": {
                 "soecadm_invrecord": [{"id": 1, "billno": "IR-1", "fullname": "Li", "person": {"id": 601, "headsculpture": "pic/li.png"},
                   "operatestatus": "1", "authentry": [{"authorg": {"id": 31}}]},
                  {"id": 2, "billno": "IR-2", "fullname": "Wang", "person": {"id": 602}, "operatestatus": "1", "authentry": [{"authorg": {"id": 31}}]},
                  {"id": 3, "billno": "IR-3", "fullname": "Zhao", "operatestatus": "1"}],
                 "soecadm_motionpre": [{"id": 9, "billno": "MP-9", "motionstatus": "C", "motiontype": "1", "motionmethod": "1",
                   "soecadm_motionpjcard": [{"motiontypemode": "1", "adminorg": {"id": 31, "name": "Org31"}, "position": {"id": 41, "name": "Head"}}]}],
                 "soecadm_demrecpre": [{"id": 6, "billno": "DR-6", "soecadm_meetrecpjcard": [{"id": 1}], "soecadm_recrescard": [
                   {"rrecsubentry": [{"rappremperson": {"id": 303, "name": "Zhao"}}]},
                   {"rrecsubentry": [{"rappremperson": {"id": 301, "name": "Li"}}, {"rappremperson": {"id": 302, "name": "Wang"}}]}]}],
                 "soecs_appremperson": [{"id": 301, "name": "Li", "person": {"id": 601, "headsculpture": "pic/li.png"}}, {"id": 302, "name": "Wang"}],
                 "soecadm_demrescard": [{"id": 1, "rrecsubentry": [{"id": 11, "rappremperson": {"id": 301, "name": "Li"}},
                   {"id": 12, "rappremperson": {"id": 302, "name": "Wang"}}]}],
                 "soecadm_wordtpl": [{"id": 51, "name": "谈话表", "standardform": "soecadm_invrecord", "enable": "1", "bosprinttemplate": {"id": 81},
                   "createtime": "2026-12-01"}, {"id": 52, "name": "考察表", "standardform": "soecadm_invrecord", "enable": "1",
                   "bosprinttemplate": {"id": 82}, "createtime": "2026-12-05"},
                  {"id": 53, "name": "动议表", "standardform": "soecadm_motionpre", "enable": "1", "bosprinttemplate": {"id": 83}},
                  {"id": 54, "name": "推荐表", "standardform": "soecadm_demrecpre", "enable": "1", "bosprinttemplate": {"id": 84}}],
                 "soebs_wordfiletmp": [{"id": 92, "name": "考察表", "scenario": "STD_FORM", "bizid": 82, "file": "%2$s"},
                  {"id": 93, "name": "动议表", "scenario": "STD_FORM", "bizid": 83, "file": "%2$s"},
                  {"id": 94, "name": "推荐表", "scenario": "STD_FORM", "bizid": 84, "file": "%2$s"}]},
                 "steps": [%3$s]}
                """.formatted(items, docx, steps));
    }

    /**
     * Extracts all text of the downloaded docx and trims it. For the motion, this removes the
     * space left before the empty name placeholders, so "记录 MP-9 " becomes "记录 MP-9".
     */
    private static String text(String download) throws Exception {
        try (XWPFWordExtractor text = new XWPFWordExtractor(new XWPFDocument(downloaded(download)))) {
            return text.getText().trim();
        }
    }

    @Test
    void listExportsOneFilePerRecordFromTheChosenTemplate() throws Exception {
        // The picker lists one row per selected record, showing a picture only for the person who
        // has one. Templates are listed newest first: 考察表 (created 12-05) comes before 谈话表
        // (created 12-01).
        List<String> log = run("\"soecadm_invrecord/4=D3F9QGMJ/V\"", """
                {"open": "soecadm_invrecord_list"}, {"selectList": [1, 2]}, {"operate": "stdtplexport"}, %s""".formatted(CHOOSE));
        assertEquals(List.of("visible bar_stdtplexp: true", "value entryentity[0].picturefield = pic/li.png", "value entryentity[0].name = Li",
                "value entryentity[1].name = Wang", "value entryentity[0].wordtpl = 考察表", "value entryentity[1].wordtpl = 谈话表",
                "close soecadm_selectbosprint, returning {bosPrintIds=[82]}"),
                lines(log, "visible bar_stdtplexp", "value entryentity", "close soecadm_selectbosprint"));
        List<String> downloads = lines(log, "download");
        // One file is downloaded per selected record, each filled from that record.
        assertEquals(List.of("记录 IR-1 Li", "记录 IR-2 Wang"), List.of(text(downloads.get(0)), text(downloads.get(1))));
        // Selects record 3, which has no authority entry, first with record 1 and then alone. The
        // test checks which options the export operations carry: isperm, and
        // skipCheckDataPermission.
        log = run("\"soecadm_invrecord/4=D3F9QGMJ/V\"", """
                {"open": "soecadm_invrecord_list"}, {"selectList": [3, 1]}, {"operate": "stdtplexport"}, %1$s, {"selectList": [3]},
                {"operate": "stdtplexport"}, %1$s""".formatted(CHOOSE));
        assertEquals(List.of("operation stdtplexport {isperm=true}: success", "operation stdtplexport {skipCheckDataPermission=true}: success",
                "operation stdtplexport {isperm=true, skipCheckDataPermission=true}: success"), lines(log, "operation stdtplexport {"));
        // pkids 8 does not exist, so only record 1 fills row 0 of the head-picture form.
        log = run("", "{\"open\": \"soecadm_headpic\", \"params\": {\"standardFormId\": \"soecadm_invrecord\", \"pkids\": [8, 1]}}");
        assertEquals(List.of("value entryentity[0].picturefield = pic/li.png", "value entryentity[0].name = Li"), lines(log, "value entryentity"));
    }

    @Test
    void listAndChoiceRefuseTooManyRowsNoChoiceAndNoPermission() throws Exception {
        // Selects 21 records, one more than the limit in the tip, so the export is cancelled
        // before the picker opens.
        String ids = IntStream.rangeClosed(1, 21).mapToObj(String::valueOf).collect(Collectors.joining(","));
        List<String> log = Host.run("""
                {"data": {"soecadm_invrecord": [%s], "soecadm_wordtpl": [{"standardform": "soecadm_invrecord", "enable": "1"}]},
                 "steps": [{"open": "soecadm_invrecord_list"}, {"selectList": [%s]}, {"operate": "stdtplexport"}]}"""
                .formatted(ids.replaceAll("(\\d+)", "{\"id\": $1, \"operatestatus\": \"1\"}"), ids));
        assertEquals(List.of("tip: 最多可选择20条数据执行。", "operation stdtplexport: cancelled"), lines(log, "tip", "operation"));
        // Presses ok in the picker without choosing a template row. The same steps without the
        // item fail on permission instead.
        String open = "{\"open\": \"soecadm_invrecord_list\"}, {\"selectList\": [1]}, {\"operate\": \"stdtplexport\"}, {\"operate\": \"ok\", \"on\": \"soecadm_selectbosprint\"}";
        assertEquals(List.of("tip: 请选择要执行的数据。"), lines(run("\"soecadm_invrecord/4=D3F9QGMJ/V\"", open), "tip"));
        assertEquals(List.of("error: 无“soecadm_invrecord”的“制式文件导出”权限，请联系管理员。"), lines(run("", open), "error"));
    }

    @Test
    void preBillAndItsViewExportTheOpenMotion() throws Exception {
        // Exports the open motion from its edit form, sets motiontype to "2", then exports again
        // from the view form. The recommendation bill is opened at the end.
        List<String> log = run("\"soecadm_motionpre/4=D3F9QGMJ/V\"", """
                {"open": "soecadm_motionpre", "status": "EDIT", "pk": 9}, {"operate": "stdtplexport"}, %1$s,
                {"set": "motiontype", "value": "2", "on": "soecadm_motionpre"},
                {"open": "soecadm_motionpre_view", "params": {"billId": 9}}, {"operate": "stdtplexport"}, %1$s,
                {"open": "soecadm_demrecpre", "status": "EDIT", "pk": 6}""".formatted(CHOOSE));
        // The download path is built from the bill id, the bill number and the template name.
        // After motiontype changes to "2" the bar is hidden, while the view form and the
        // recommendation bill show it. Only the first seven lines are compared.
        assertEquals(List.of("visible bar_stdtplexp: true", "download: attachment/download.do?entity=soecadm_motionpre&path=/soebs/word/9/MP-9-动议表.docx",
                "visible bar_stdtplexp: false", "visible bar_stdtplexp: true", "visible bar_stdtplexp: true",
                "download: attachment/download.do?entity=soecadm_motionpre_view&path=/soebs/word/9/MP-9-动议表.docx", "visible bar_stdtplexp: true"),
                lines(log, "visible bar_stdtplexp", "download").subList(0, 7));
        assertEquals("记录 MP-9", text(lines(log, "download").get(0)));
    }

    @Test
    void recommendationExportsItsCardsPersonsAndACardEachSelectedPersonAfterItsChecks() throws Exception {
        // Opens the result card as a child of the recommendation bill. Without the item, the error
        // names the recommendation bill.
        String card = "{\"open\": \"soecadm_demrecpre\", \"status\": \"EDIT\", \"pk\": 6},"
                + " {\"open\": \"soecadm_demrescard\", \"status\": \"EDIT\", \"pk\": 1, \"parent\": \"soecadm_demrecpre\"}";
        assertEquals(List.of("error: 无“民主推荐”的“制式文件导出”权限，请联系管理员。"),
                lines(run("", card + ", {\"operate\": \"stdtplexport\"}"), "error"));
        String bill = "{\"open\": \"soecadm_demrecpre\", \"status\": \"EDIT\", \"pk\": 6}, ";
        // Exporting from the bill prints every recommended person across the result cards. Either
        // order of the two cards is accepted.
        List<String> log = run("\"soecadm_demrecpre/4=D3F9QGMJ/V\"", bill + "{\"operate\": \"stdtplexport\"}, " + CHOOSE);
        assertTrue(text(lines(log, "download").get(0)).matches("记录 DR-6 (Li、Wang、Zhao|Zhao、Li、Wang)"));
        // Rows 0 and 1 selected on the card form limit the bill's export to those two persons.
        log = run("\"soecadm_demrecpre/4=D3F9QGMJ/V\"", bill + """
                {"selectRows": "rrecsubentry", "rows": [0, 1], "on": "soecadm_demrescard"}, {"operate": "stdtplexport"}, %s""".formatted(CHOOSE));
        assertEquals("记录 DR-6 Li、Wang", text(lines(log, "download").get(0)));
        // Exporting from the card with nothing selected gives a tip. With rows selected, the
        // picker gets the subentry ids 11 and 12 as pkids and persons 301 and 302 as the previous
        // form's ids.
        log = run("\"soecadm_demrecpre/4=D3F9QGMJ/V\"", card + """
                , {"operate": "stdtplexport"}, {"selectRows": "rrecsubentry", "rows": [0, 1]}, {"operate": "stdtplexport"}, %s""".formatted(CHOOSE));
        assertEquals(List.of("visible bar_stdtplexp: true", "tip: 请选择要执行的数据。", "show soecadm_selectbosprint ADDNEW Modal params={standardFormId=soecadm_demrecpre,"
                + " pkids=[11, 12], pre_standardFormId=soecs_appremperson, pre_person_id=[301, 302]} callback=soecadm_selectbosprint",
                "value entryentity[0].picturefield = pic/li.png", "value entryentity[0].name = Li", "value entryentity[1].name = Wang"),
                lines(log.subList(log.indexOf("open soecadm_demrescard EDIT"), log.size()), "visible bar_stdtplexp", "tip", "show soecadm_selectbosprint",
                        "value entryentity[0].picturefield", "value entryentity[0].name", "value entryentity[1].name"));
        List<String> downloads = lines(log, "download");
        // One file is downloaded per selected person.
        assertEquals(List.of("记录 DR-6 Li", "记录 DR-6 Wang"), List.of(text(downloads.get(0)), text(downloads.get(1))));
    }

    @Test
    void talkPrintFillsTheLeadersAndTheMemberGrid() {
        // Two leaders are joined with 、 into invleaderstr. In the member grid, person 601's
        // primary active post prints as org name followed by position name, and person 602 has
        // only a non-primary relation, which prints as null.
        List<String> log = Host.run("""
                {"data": {"soecadm_invrecord": [{"id": 1, "billno": "IR-1",
                   "invleader": [{"fbasedataid": {"id": 601, "person": {"name": "Zhang"}}}, {"fbasedataid": {"id": 603, "person": {"name": "Zhao"}}}],
                   "invmember": [{"fbasedataid": {"id": 601, "person": {"name": "Zhang"}}}, {"fbasedataid": {"id": 602, "person": {"name": "Li"}}}]}],
                  "hrpi_empposorgrel": [{"person": {"id": 601}, "isprimary": "1", "businessstatus": "1", "adminorg": {"name": "Org31"},
                   "position": {"name": "Head"}}, {"person": {"id": 602}, "isprimary": "0", "businessstatus": "1"}]},
                 "steps": [{"print": "soecadm_invrecord_print", "pk": 1}]}""");
        // The member grid lists members in their stored order, one "name | post" cell pair per
        // member.
        assertEquals(List.of("custom data customdata: invleaderstr=Zhang、Zhao", "grid DynamicLayoutGrid: Zhang | Org31Head; Li | null"),
                lines(log, "custom data", "grid"));
    }
}
