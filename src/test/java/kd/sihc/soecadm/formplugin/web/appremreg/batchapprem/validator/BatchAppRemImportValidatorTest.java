/*
 * Runs the batch appointment and removal import through the Host harness and checks the message
 * the validator logs for each row. importRows builds one scenario with four employees, their cadre
 * files and a single current post, then imports the given rows; each test filters the log and
 * compares it. Rows use a shorthand in which {E<n> expands to an apprementry object for that
 * employee starting 2020-01-01. The extra fields of a row therefore land inside apprementry, and
 * the row must end with two closing braces.
 */
package kd.sihc.soecadm.formplugin.web.appremreg.batchapprem.validator;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class BatchAppRemImportValidatorTest {

    /** E1 a cadre of org 31 holding post C1/D1/P1, E2 resigned, E3 no cadre, E4 a cadre of org 32. */
    private static List<String> importRows(String config, String rows) {
        // The config text becomes the body of the soebs_outparamconfig array, so "" leaves it
        // empty. The regex matches only one digit after E: "{E9}}" becomes {"apprementry":
        // {"empnumber": "E9", "startdate": "2020-01-01"}}.
        return Host.run("""
                {"permissions": {"orgs": [31]}, "data": {"soebs_outparamconfig": [%s],
                 "hrpi_employee": [{"id": 501, "empnumber": "E1", "startdate": "2020-01-01"},
                  {"id": 502, "empnumber": "E2", "startdate": "2020-01-01", "resigned": true},
                  {"id": 503, "empnumber": "E3", "startdate": "2020-01-01"}, {"id": 504, "empnumber": "E4", "startdate": "2020-01-01"}],
                 "soecs_cadrefile": [{"employee": {"id": 501}, "org": {"id": 31}}, {"employee": {"id": 504}, "org": {"id": 32}}],
                 "hrpi_empposorgrel": [{"employee": {"id": 501}, "businessstatus": "1", "company": {"number": "C1"},
                  "adminorgvid": {"number": "D1"}, "positionvid": {"number": "P1"}, "postype": {"number": "T1"}, "isprimappoint": true}]},
                 "steps": [{"import": "soecadm_batchapprem", "rows": [%s]}]}
                """.formatted(config, rows.replaceAll("\\{E(\\d)", "{\"apprementry\": {\"empnumber\": \"E$1\", \"startdate\": \"2020-01-01\"")));
    }

    /**
     * Fields shared by the removal rows: type "2" on company C1, post type T1, main post. The text
     * ends in ", " so the row's own fields must follow it directly.
     */
    private static final String REMOVE = "\"appremtype\": \"2\", \"company\": {\"number\": \"C1\"}, \"postype\": {\"number\": \"T1\"},"
            + " \"ismainpost\": \"1\", \"rappointtype\": \"R\", ";

    @Test
    void eachRowNeedsAKnownWorkingEmployeeAndTheFieldsOfItsType() {
        // There are six data rows, logged as sheet rows 2 to 7 after the header: a matching
        // removal for E1, resigned E2, unknown E9, a slashed date, a missing employee number, and
        // an appointment for E3 that lacks most required fields.
        List<String> log = importRows("", """
                {E1, %s"adminorg": {"number": "D1"}, "position": {"number": "P1"}}}, {E2}}, {E9}},
                {"apprementry": {"empnumber": "E1", "startdate": "2020/01/01"}}, {"apprementry": {"startdate": "2020-01-01"}},
                {E3, "appremtype": "1", "appremmethod": "1", "apostpattern": "1"}}""".formatted(REMOVE));
        // Only the first row passes, and its log line carries an empty message.
        assertEquals(List.of("row log Sheet1 2-2: ", "row log Sheet1 3-3: 该任免人员已离职，请检查数据。",
                "row log Sheet1 4-4: 该任免人员不存在，请检查数据。", "row log Sheet1 5-5: “用工开始日期”时间转换异常，请检查数据。",
                "row log Sheet1 6-6: “工号”不能为空。",
                "row log Sheet1 7-7: “调动类型”、“公司.行政组织编码”、“部门.行政组织编码”、“任职类型”、“是否主任职”、“干部类别”、“拟任职任免类型”不能为空；\\n“岗位”不能为空。",
                "import soecadm_batchapprem: 1 of 6 rows pass"), lines(log, "row log", "import"));
    }

    @Test
    void removalsNeedACadreInScopeAndTheHeldPost() {
        // Each row fails removal for a different reason: E1 names department D2 although it holds
        // D1, E3 has no cadre file, and E4 is a cadre of org 32 while the user may only see org
        // 31.
        String rows = """
                {E1, %1$s"adminorg": {"number": "D2"}, "position": {"number": "P1"}}}, {E3, %1$s"adminorg": {"number": "D1"}}},
                {E4, %1$s"adminorg": {"number": "D1"}}}""".formatted(REMOVE);
        assertEquals(List.of("row log Sheet1 2-2: 拟免职信息与现任职信息不一致，请检查数据。", "row log Sheet1 3-3: 该任免人员非干部，无法免职，请检查数据。",
                "row log Sheet1 4-4: 该人员不在您的“干部管理范围”内，无法免职，请检查数据。"), lines(importRows("", rows), "row log"));
        // The same rows run again with isclosecadrefile set. The expected messages for the
        // non-cadre row and the out-of-scope row change.
        assertEquals(List.of("row log Sheet1 2-2: 拟免职信息与现任职信息不一致，请检查数据。", "row log Sheet1 3-3: 该人员非干部，无法免职，请检查数据。",
                "row log Sheet1 4-4: 拟免职信息不存在生效的任免经历，请核实数据。"), lines(importRows("{\"isclosecadrefile\": true}", rows), "row log"));
    }

    @Test
    void onePersonAndDateHoldsOneValueOfEachKind() {
        // The two rows share employee and date and differ only in positionchangetype. Both rows
        // get both duplicate messages, so the check marks every row of the group, not only the
        // later one.
        List<String> log = importRows("", """
                {E1, "appremtype": "1", "appremmethod": "0", "positionchangetype": "A", "cadrecategory": "K", "aappointtype": "X", "apprembatch": {"zh_CN": "B1"}}},
                {E1, "appremtype": "1", "appremmethod": "0", "positionchangetype": "B", "cadrecategory": "K", "aappointtype": "X", "apprembatch": {"zh_CN": "B1"}}}""");
        assertEquals(List.of("row log Sheet1 2-2: 只能有一条“基于干部类别任免”的任职记录，请检查数据。；\\n只能有一个“调动类型”，请核实数据。",
                "row log Sheet1 3-3: 只能有一条“基于干部类别任免”的任职记录，请检查数据。；\\n只能有一个“调动类型”，请核实数据。"), lines(log, "row log"));
    }
}
