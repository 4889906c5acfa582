/*
 * Replays scripted user actions against the evaluation bill form, its list and the host page that
 * embeds the list, and checks the log lines each script produces. Every test goes through run,
 * which loads one fixed dataset: an org, a stored anonymous configuration, two registered persons
 * and three evaluation bills. It splices a fragment into bill 1 and adds the step list, and
 * Host.run applies the steps in order and returns the log. Tests then compare log slices by
 * position or filter them by prefix with Logs.lines.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DemEvalTest {

    /** An anonymous configuration, evaluation 1 (anonymous mode, two external evaluators, two accounts) and the two
     *  persons of registration 100, the second evaluated in evaluation 2. */
    private static List<String> run(String bill, String steps) {
        // The fragment lands inside bill 1's object after its fixed fields, so it must begin with
        // a key and end without a comma. Steps are joined into the steps array as comma-separated
        // objects. Bill 1 is modified by user 7, the running user, while bills 2 and 3 belong to
        // user 3, which the list tests depend on.
        return Host.run("""
                {"user": 7, "permissions": {"items": ["soecadm_demeval/4715a0df000000ac"]}, "data": {
                 "bos_org": [{"id": 5, "name": "HQ"}],
                 "soecadm_anonconfig": [{"enable": "1", "accountletter": "ny", "accountnumdigit": 3, "pwdletter": true,
                  "pwdspecialsymbol": false, "pwdnumdigit": 6, "anonmode": "10", "nologinsetting": "1", "wordlength": 200,
                  "displayversion": "1"}],
                 "soecadm_demevalper": [{"id": 40, "appremregid": 100, "name": "Wu"}, {"id": 41, "appremregid": 100, "demevalid": 2, "name": "Li"}],
                 "soecadm_demeval": [{"id": 1, "billno": "MZ-1", "name": {"zh_CN": "Review"}, "org": {"id": 5}, "modifier": {"id": 7},
                  "evaltask": {"id": 77},
                  "evaltaskstatus": "2", "realorcryptonym": "2", "setexternaleval": "1", "anonmode": "1",
                  "mulpersonfield": [{"fbasedataid": {"id": 301}}], "anonentry": [{"accountanon": "ny001"}, {"accountanon": "ny002"}],
                  %s},
                  {"id": 2, "billno": "MZ-2", "evaltaskstatus": "2", "modifier": {"id": 3}, "evaltask": {"id": 88}},
                  {"id": 3, "billno": "MZ-3", "evaltaskstatus": "1", "modifier": {"id": 3}}]},
                 "steps": [%s]}
                """.formatted(bill, steps));
    }

    /**
     * Two external evaluators plus the one person in mulpersonfield make three, matching the limit
     * of 3, so save accepts this fragment. A limit of 4 with one outsider is refused, and the two
     * stored accounts fall short of 3 for bar_initdemeval.
     */
    private static final String TWO_OUTSIDERS = """
            "evaluatornummax": 3, "extevaluatorentity": [{"name": "Zhao", "telephone": "13800000000"},
             {"name": "Qian", "telephone": "13900000000"}]""";

    @Test
    void newEvaluationTakesCaptionPanelsAndTheStoredAnonymousRules() {
        // The first open has no pk and runs in ADDNEW mode, so the caption, empty time labels and
        // values copied from the stored anonymous configuration fill the first 22 entries. The
        // second open shows bill 1 itself.
        List<String> log = run(TWO_OUTSIDERS, """
                {"open": "soecadm_demeval"}, {"open": "soecadm_demeval", "status": "EDIT", "pk": 1}""");
        assertEquals(List.of("open soecadm_demeval ADDNEW", "caption: 新增民主测评", "label createtimelabel: ",
                "label modifytimelabel: ", "visible flexpanelap: false", "visible evaluator: true",
                "visible deleteevalp: true", "visible setinner: true", "visible addevalp: false",
                "metadata advconap: {text=被测评对象与评价者}", "visible extevaluatorap: false", "visible staginglb: false",
                "value accountletter = ny", "value accountnumdigit = 3", "value pwdletter = true",
                "value pwdspecialsymbol = false", "value pwdnumdigit = 6", "value nologinsetting = 1", "value anonmode = 1",
                "value wordlength = 200", "value displayversion = 1", "open soecadm_demeval EDIT"), log.subList(0, 22));
        // Entries 22 and 23 are skipped. Bill 1 has external evaluation on, so its edit view shows
        // the panels the new form hid and hides the inner-evaluator buttons.
        assertEquals(List.of("visible flexpanelap: true", "visible evaluator: false", "visible setinner: false",
                "visible deleteevalp: false", "visible addevalp: false", "metadata advconap: {text=被测评对象}",
                "visible extevaluatorap: true", "visible staginglb: true"), log.subList(24, log.size()));
    }

    @Test
    void templatePickerIsLimitedToTheOrgsEvaluationTemplates() {
        List<String> log = run(TWO_OUTSIDERS, """
                {"open": "soecadm_demeval", "status": "EDIT", "pk": 1}, {"f7": "evaltemp"}""");
        // The org filter takes 5 from bill 1's org; the scenario ids and category come from the
        // form, not the dataset.
        assertEquals(List.of("show bos_listf7 list soeem_evaltemp ADDNEW Modal filter=[evalscen.fbasedataid.id in "
                + "[1010, 1020] AND (evalobjcat = 1) AND (useorg.id = 5)]"), lines(log, "show"));
    }

    @Test
    void checksBeforeOperationsRefuseWithTheirTips() {
        String open = "{\"open\": \"soecadm_demeval\", \"status\": \"EDIT\", \"pk\": 1}";
        // A limit of 0 stops generateaccount, and having no external evaluators stops bar_view, so
        // each gives its own tip.
        List<String> log = run("\"evaluatornummax\": 0", open + ", {\"operate\": \"generateaccount\"}, {\"operate\": \"bar_view\"}");
        assertEquals(List.of("tip: 请按要求填写“评价者人数上限”。", "tip: 请添加“外部评价者”。"), lines(log, "tip"));
        // A single invalid phone on row 1 is reported as a tip.
        log = run("\"evaluatornummax\": 3, \"extevaluatorentity\": [{\"name\": \"Zhao\", \"telephone\": \"138\"}]",
                open + ", {\"operate\": \"save\"}");
        assertEquals(List.of("tip: 第1行：“手机号码”格式不正确。"), lines(log, "tip", "message"));
        // With more than one problem, every row error is collected and joined with an escaped CRLF
        // into one failure message instead of a tip. Row 1 here has both a missing name and a bad
        // phone.
        log = run("\"evaluatornummax\": 3, \"extevaluatorentity\": [{\"telephone\": \"138\"}, {\"name\": \"Q\"}]",
                open + ", {\"operate\": \"save\"}");
        assertEquals(List.of("message: 操作失败: 第1行：请填写“姓名”。\\r\\n第1行：“手机号码”格式不正确。\\r\\n第2行：请填写“手机号码”。"),
                lines(log, "tip", "message"));
        log = run("\"evaluatornummax\": 4, \"extevaluatorentity\": [{\"name\": \"Zhao\", \"telephone\": \"13800000000\"}]",
                open + ", {\"operate\": \"save\"}");
        assertEquals(List.of("tip: 评价者范围总数与评价者人数上限不一致。"), lines(log, "tip"));
        // Save passes, but the two stored accounts differ from the limit of 3, so bar_initdemeval
        // is cancelled. Clearing the name then cancels the export.
        log = run(TWO_OUTSIDERS, open + ", {\"operate\": \"save\"}, {\"operate\": \"bar_initdemeval\"}, "
                + "{\"set\": \"name\", \"value\": \"\"}, {\"operate\": \"export_entrydata_hr\"}");
        assertEquals(List.of("operation save: success", "tip: 已生成的账号总数与评价者人数上限不一致。",
                "operation bar_initdemeval: cancelled", "tip: 请按要求填写“名称”。", "operation export_entrydata_hr: cancelled"),
                lines(log, "tip", "operation"));
    }

    @Test
    void generatedAccountsFollowTheStoredRules() {
        // With anonentry emptied, generateaccount creates as many accounts as the limit, 3, and
        // each logs an account line and a password line, so 6 lines.
        List<String> log = run(TWO_OUTSIDERS + ", \"anonentry\": []", """
                {"open": "soecadm_demeval", "status": "EDIT", "pk": 1}, {"operate": "generateaccount"}""");
        List<String> accounts = lines(log, "value anonentry");
        assertEquals(6, accounts.size(), log.toString());
        // Accounts are the letters plus a 3-digit counter, giving ny001 to ny003. Each password
        // has 8 alphanumeric characters and the assertion expects 6 plus the digit count of i; for
        // i = 0 that is 7 digits, leaving one letter.
        for (int i = 0; i < 3; i++) {
            assertEquals("value anonentry[" + i + "].accountanon = ny00" + (i + 1), accounts.get(2 * i));
            assertTrue(accounts.get(2 * i + 1).matches("value anonentry\\[" + i + "]\\.passwordanon = [0-9A-Za-z]{8}")
                    && accounts.get(2 * i + 1).replaceAll("\\D", "").length() == 6 + String.valueOf(i).length(), accounts.get(2 * i + 1));
        }
    }

    @Test
    void modeSwitchesAskFirst() {
        // Changing anonmode applies at once. Switching external evaluation off, or switching to
        // real names, asks first, and Cancel writes the old value back. Yes on the name switch
        // clears the limit, the inner persons and the external flag.
        List<String> log = run(TWO_OUTSIDERS, """
                {"open": "soecadm_demeval", "status": "EDIT", "pk": 1}, {"set": "anonmode", "value": "2"},
                {"set": "setexternaleval", "value": "0"}, {"confirm": "Cancel"},
                {"set": "realorcryptonym", "value": "1"}, {"confirm": "Cancel"},
                {"set": "realorcryptonym", "value": "1"}, {"confirm": "Yes"}, {"operate": "save"}""");
        assertEquals(List.of("value anonmode = 2", "value setexternaleval = 0",
                "confirm: 切换不需要外部评价者后，将清空“外部评价者”信息，确定要切换吗？", "value setexternaleval = 1",
                "value realorcryptonym = 1", "confirm: 切换实名后，将清空“匿名评价配置”信息，确定要切换吗？",
                "value realorcryptonym = 2", "value realorcryptonym = 1", "confirm: 切换实名后，将清空“匿名评价配置”信息，确定要切换吗？",
                "value evaluatornummax = 0", "value mulpersonfield = []", "value setexternaleval = 0"),
                lines(log, "value", "confirm"));
        // The first changed line records what save stored; both entry lists must be empty there.
        String saved = lines(log, "changed").get(0);
        assertTrue(saved.contains("anonentry=[]") && saved.contains("extevaluatorentity=[]"), saved);
    }

    @Test
    void accountExportNamesTheFileRenumbersColumnsAndTakesPasswordsFromThePage() {
        List<String> log = run(TWO_OUTSIDERS + ", \"anonentry\": []", """
                {"open": "soecadm_demeval", "status": "EDIT", "pk": 1}, {"operate": "generateaccount"}, {"operate": "save"},
                {"operate": "export_entrydata_hr"}""");
        // The export name uses the local date as yyyyMMdd, so the test builds it the same way at
        // run time.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        List<String> export = lines(log, "export");
        assertEquals("export Review_匿名账号_" + today + ".xlsx: 0 账号, 1 密码", export.get(0));
        // The exported password is read from the value the page showed, proving the export takes
        // the page's values.
        String firstPassword = lines(log, "value anonentry[0].passwordanon").get(0).replaceFirst(".* = ", "");
        assertEquals("export row: ny001, " + firstPassword, export.get(1));
        // A header line and one row per generated account make four export lines.
        assertEquals(4, export.size());
    }

    @Test
    void evaluationHostEmbedsItsListsWithTheHostsParamsAndClosesWithThem() {
        // The host opens on the person tab with its list embedded, and the host's params are
        // passed on to it. Switching twice to the evaluation tab embeds that list first and then
        // refreshes it. Only bill 2 is listed, the one evaluation tied to registration 100.
        // Clicking tblclose in the embedded list closes the host as well as the list.
        List<String> log = run(TWO_OUTSIDERS, """
                {"open": "soecadm_demevalall", "params": {"appremregid": 100, "org": 5, "isTrackDetails": true}},
                {"tab": "tabap", "key": "tab_demeval"}, {"tab": "tabap", "key": "tab_demeval"},
                {"on": "soecadm_demeval_list", "click": "tblclose"}""");
        assertEquals(List.of("active tab tabap: tab_demevalper",
                "show bos_list list soecadm_demevalper ADDNEW InContainer in tab_demevalper params={appremregid=100, org=5, "
                        + "isTrackDetails=true, isFromFlow=null}", "filters: org.id=[5], activitystatus=[0, 1, 2, 3]",
                "show bos_list list soecadm_demeval ADDNEW InContainer in tab_demeval params={appremregid=100, org=5, "
                        + "isTrackDetails=true, isFromFlow=null}",
                "visible tblclose: false", "visible tbl_close: false", "visible close: false",
                "filters: org.number=[5], evaltaskstatus=[1, 2, 3, 4]", "list soecadm_demeval: 1 rows",
                "row 2: billno=MZ-2, name=, evaltaskstatus=2", "list soecadm_demeval: 1 rows",
                "row 2: billno=MZ-2, name=, evaltaskstatus=2", "operation refresh: success",
                "close soecadm_demevalall", "close bos_list"),
                lines(log, "active", "show bos", "visible t", "visible close", "filters: org", "list soecadm_demeval:",
                        "row 2", "operation refresh", "close"));
    }

    @Test
    void evaluationListHidesOthersDraftsAndOpensByStatus() {
        // Bill 3 is a draft (status 1) of another modifier and is left out, giving 2 rows. Rows 1
        // and 2 open the track list with their task ids; row 9 does not exist and gives the
        // deleted-task error.
        List<String> log = run(TWO_OUTSIDERS, """
                {"open": "soecadm_demeval_list"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 2},
                {"hyperlink": "billno", "row": 3}, {"hyperlink": "billno", "row": 9}""");
        assertEquals(List.of("list soecadm_demeval: 2 rows", "row 1: billno=MZ-1, name=Review, evaltaskstatus=2",
                "row 2: billno=MZ-2, name=, evaltaskstatus=2",
                "show soecadm_evaltracklist ADDNEW MainNewTabPage caption=民主测评-MZ-1 params={taskid=77}",
                "show soecadm_evaltracklist ADDNEW MainNewTabPage caption=民主测评-MZ-2 params={taskid=88}",
                "tip: 测评任务状态为暂存时，仅修改人是自己的单据允许查看和修改。", "error: “测评任务”已被删除，请刷新页面。"),
                lines(log, "list", "row", "show", "tip", "error"));
        // The replace puts a second evaltaskstatus of 1 into bill 1. As a draft whose modifier is
        // the running user, it opens for editing instead of the track list.
        log = run(TWO_OUTSIDERS.replace("\"evaluatornummax\"", "\"evaltaskstatus\": \"1\", \"evaluatornummax\""), """
                {"open": "soecadm_demeval_list"}, {"hyperlink": "billno", "row": 1}""");
        assertEquals(List.of("show soecadm_demeval EDIT pk=1 MainNewTabPage caption=民主测评-MZ-1"), lines(log, "show"));
    }
}
