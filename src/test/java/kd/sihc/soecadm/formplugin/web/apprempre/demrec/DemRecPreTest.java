package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DemRecPreTest {

    /** Recommendation 1 (pending, two cards of motion MP-5) and 2 (done, by cadre category, Li recommended);
     *  card 1 holds Li (in a running process) and Wang, card 2 nobody. */
    private static List<String> run(String steps) {
        return Host.run("""
                {"user": 7, "permissions": {"items": ["soecadm_demrecpre/4715a0df000000ac"]}, "data": {
                 "soecadm_motionpre": [{"id": 5, "billno": "MP-5"}],
                 "soecadm_orgprocess": [{"employee": {"id": 501}, "processstatus": "1", "processname": "动议", "description": "MP-5"}],
                 "soecadm_demrecpre": [
                  {"id": 1, "billno": "DR-1", "demrecstatus": "A", "motionbillno": "MP-5", "motionmethod": "1", "soecadm_recrescard": [
                    {"rmotiontypemode": "1", "radminorg": {"id": 31, "name": "Org31"}, "rposition": {"id": 41, "name": "Head"}},
                    {"rmotiontypemode": "3", "radminorg": {"id": 32, "name": "Org32"}, "rjob": {"id": 44, "name": "Clerk"}}]},
                  {"id": 2, "billno": "DR-2", "demrecstatus": "B", "motionbillno": "MP-9", "motionmethod": "0", "soecadm_recrescard": [
                    {"rcadrecategory": {"id": 61, "name": "K1"}, "radminorg": {"id": 31}, "rposition": {"id": 41, "name": "Head"},
                     "rrecsubentry": [{"rappremperson": {"employee": {"id": 501, "name": "Li"}}, "conclusion": "1"},
                      {"rappremperson": {"employee": {"id": 502, "name": "Wang"}}, "conclusion": "0"}]}]}],
                 "soecadm_demrescard": [{"id": 1, "rrecsubentry": [{"rappremperson": {"id": 1, "employee": {"id": 501, "name": "Li"}}},
                   {"rappremperson": {"id": 2, "employee": {"id": 502, "name": "Wang"}}}]}, {"id": 2}]},
                 "steps": [%s]}
                """.formatted(steps));
    }

    @Test
    void listShowsMotionObjectsAndOpensBillsAndMotions() {
        List<String> log = run("""
                {"open": "soecadm_demrecpre_list"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 2},
                {"hyperlink": "motionbillno", "row": 1}, {"hyperlink": "motionbillno", "row": 2}""");
        assertEquals(List.of("row 1: billno=DR-1, demrecstatus=A, motionbillno=MP-5, motionpj=Org31Head，Org32Clerk",
                "row 2: billno=DR-2, demrecstatus=B, motionbillno=MP-9, motionpj=K1",
                "show soecadm_demrecpre EDIT pk=1 MainNewTabPage caption=民主推荐-DR-1", "show soecadm_demrecpre VIEW pk=2 MainNewTabPage caption=民主推荐-DR-2",
                "show soecadm_motionpre_view VIEW MainNewTabPage caption=动议-MP-5 params={billId=5}", "error: 数据已不存在，请刷新页面。"),
                lines(log, "row ", "show soecadm_demrecpre ", "show soecadm_motionpre_view", "error"));
    }

    @Test
    void enterNeedsOnePendingRowAndCompletingPushesTheRecommendedDown() {
        List<String> log = run("""
                {"open": "soecadm_demrecpre_list"}, {"operate": "enter"}, {"selectList": [1, 2]}, {"operate": "enter"},
                {"selectList": [2]}, {"operate": "enter"}, {"selectList": [1]}, {"operate": "enter"},
                {"selectList": [1, 2]}, {"operate": "btn_compl"}""");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 只能选择一条数据“enter”。", "tip: 仅待处理的单据允许enter。",
                "show soecadm_demrecpre EDIT pk=1 MainNewTabPage caption=民主推荐-DR-1",
                "saved soecadm_appremreg {demrecpre=2, employee=Li, appremtype=1, appremstatus=A, aentryentity=[{aorg=31, aposition=Head,"
                + " astposition=null, ajob=null}], id=3000000009}", "operation refresh: success"),
                lines(log, "tip", "show soecadm_demrecpre ", "saved soecadm_appremreg", "operation refresh"));
    }

    @Test
    void resultCardShowsProcessesFoldsAndLocksFromTheRecord() {
        List<String> log = run("""
                {"open": "soecadm_demrescard", "status": "EDIT", "pk": 1, "params": {"openfromrec": "1"}}, {"operate": "risprocess"},
                {"click": "btn_up"}, {"operate": "resbatchfill"}, {"open": "soecadm_demrescard", "status": "EDIT", "pk": 2},
                {"operate": "resbatchfill"}""");
        assertEquals(List.of("visible risprocess: true", "visible btn_down: false", "enable conclusion[0]: false", "enable conclusion[1]: false",
                "visible resbatchfill: false", "row rrecsubentry[0] operationprocess=[risprocess]", "row rrecsubentry[1] operationprocess=[]",
                "show soecadm_processingtip ADDNEW Modal params={processInfo=动议：MP-5}", "visible btn_down: true",
                "show soecadm_batchfill ADDNEW Modal params={entrykey=rrecsubentry}", "visible risprocess: false", "visible btn_down: false",
                "tip: 请先添加免职人选。"),
                lines(log, "visible risprocess", "visible btn_down", "enable", "visible resbatchfill", "row rrecsubentry", "show", "tip"));
    }
}
