/*
 * Drives the democratic recommendation list, bill and result cards through the host runner with
 * one fixed data set, then compares the filtered log lines against expected ones. run inserts the
 * test's steps into the JSON fixture. Each test keeps only the lines whose prefixes it checks, so
 * other log output does not affect the comparison.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import static host.Logs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DemRecPreTest {

    /** Recommendation 1 (pending, two cards of motion MP-5: Zhao, and Li in a running process with Wang) and 2 (done, by
     *  cadre category, Li recommended; its second card holds nobody). */
    private static List<String> run(String steps) {
        // Besides the two bills, the fixture grants user 7 one permission item and records a
        // running process for employee 501, named 动议 with description MP-5, which the card test's
        // processing tip shows.
        return Host.run("""
                {"user": 7, "permissions": {"items": ["soecadm_demrecpre/4715a0df000000ac"]}, "data": {
                 "soecadm_motionpre": [{"id": 5, "billno": "MP-5"}],
                 "soecadm_orgprocess": [{"employee": {"id": 501}, "processstatus": "1", "processname": "动议", "description": "MP-5"}],
                 "soecadm_demrecpre": [
                  {"id": 1, "billno": "DR-1", "demrecstatus": "A", "motionbillno": "MP-5", "motionmethod": "1", "soecadm_recrescard": [
                    {"rmotiontypemode": "3", "radminorg": {"id": 32, "name": "Org32"}, "rjob": {"id": 44, "name": "Clerk"},
                     "rrecsubentry": [{"rappremperson": {"id": 3, "name": "Zhao", "employee": {"id": 503}}, "conclusion": "1"}]},
                    {"rmotiontypemode": "1", "radminorg": {"id": 31, "name": "Org31"}, "rposition": {"id": 41, "name": "Head"},
                     "rrecsubentry": [{"rappremperson": {"id": 1, "name": "Li", "employee": {"id": 501}}},
                      {"rappremperson": {"id": 2, "name": "Wang", "employee": {"id": 502}}}]}]},
                  {"id": 2, "billno": "DR-2", "demrecstatus": "B", "motionbillno": "MP-9", "motionmethod": "0", "soecadm_recrescard": [
                    {"rcadrecategory": {"id": 61, "name": "K1"}, "radminorg": {"id": 31}, "rposition": {"id": 41, "name": "Head"},
                     "rrecsubentry": [{"rappremperson": {"employee": {"id": 501, "name": "Li"}}, "conclusion": "1"},
                      {"rappremperson": {"employee": {"id": 502, "name": "Wang"}}, "conclusion": "0"}]}, {}]}]},
                 "steps": [%s]}
                """.formatted(steps));
    }

    @Test
    void listShowsMotionObjectsAndOpensBillsAndMotions() {
        // Opens both bills and both motions from the list hyperlinks.
        List<String> log = run("""
                {"open": "soecadm_demrecpre_list"}, {"hyperlink": "billno", "row": 1}, {"hyperlink": "billno", "row": 2},
                {"hyperlink": "motionbillno", "row": 1}, {"hyperlink": "motionbillno", "row": 2}""");
        // motionpj for bill 1 joins each card's org and object names with a full-width comma,
        // while bill 2 shows only the cadre category. Pending bill 1 opens in EDIT and done bill 2
        // in VIEW. MP-9 exists in no fixture row, so its link ends in the error.
        assertEquals(List.of("row 1: billno=DR-1, demrecstatus=A, motionbillno=MP-5, motionpj=Org32Clerk，Org31Head",
                "row 2: billno=DR-2, demrecstatus=B, motionbillno=MP-9, motionpj=K1",
                "show soecadm_demrecpre EDIT pk=1 MainNewTabPage caption=民主推荐-DR-1", "show soecadm_demrecpre VIEW pk=2 MainNewTabPage caption=民主推荐-DR-2",
                "show soecadm_motionpre_view VIEW MainNewTabPage caption=动议-MP-5 params={billId=5}", "error: 数据已不存在，请刷新页面。"),
                lines(log, "row 1", "row 2", "show soecadm_demrecpre ", "show soecadm_motionpre_view", "error"));
    }

    @Test
    void enterNeedsOnePendingRowAndCompletingPushesTheRecommendedDown() {
        // The enter attempts test one rule each: nothing selected, two rows selected, then the
        // done bill alone; only bill 1 alone opens.
        List<String> log = run("""
                {"open": "soecadm_demrecpre_list"}, {"operate": "enter"}, {"selectList": [1, 2]}, {"operate": "enter"},
                {"selectList": [2]}, {"operate": "enter"}, {"selectList": [1]}, {"operate": "enter"},
                {"selectList": [1, 2]}, {"operate": "btn_compl"}""");
        // Completing with both rows selected saves exactly one appointment registration: bill 2's
        // conclusion-"1" person on org 31 and position Head. The conclusion-"0" person is not
        // pushed, and the list then refreshes.
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 只能选择一条数据“enter”。", "tip: 仅待处理的单据允许enter。",
                "show soecadm_demrecpre EDIT pk=1 MainNewTabPage caption=民主推荐-DR-1",
                "saved soecadm_appremreg {demrecpre=2, employee=Li, appremtype=1, appremstatus=A, aentryentity=[{aorg=31, aposition=Head,"
                + " astposition=null, ajob=null}], id=3000000014}", "operation refresh: success"),
                lines(log, "tip", "show soecadm_demrecpre ", "saved soecadm_appremreg", "operation refresh"));
    }

    @Test
    void billShowsItsResultCardsWhichShowProcessesFoldAndLockFromTheRecord() {
        // Opens bill 1 with openfromrec "1" and works on its cards, then opens bill 2 in VIEW,
        // then a new bill.
        List<String> log = run("""
                {"open": "soecadm_demrecpre", "status": "EDIT", "pk": 1, "params": {"openfromrec": "1"}},
                {"operate": "risprocess", "on": "soecadm_demrescard"}, {"click": "btn_up", "on": "soecadm_demrescard"},
                {"operate": "resbatchfill", "on": "soecadm_demrescard"}, {"open": "soecadm_demrecpre", "status": "VIEW", "pk": 2},
                {"operate": "resbatchfill", "on": "soecadm_demrescard"}, {"open": "soecadm_demrecpre"}""");
        // %2$d reuses the index for both the container suffix and the index parameter; (EDIT, 0,
        // Org32Clerk, 1) gives dynpjflexpanelap0 with index=0, cardname=Org32Clerk, openfromrec=1.
        String card = "show soecadm_demrescard %s InContainer in dynpjflexpanelap%d params={index=%2$d, cardname=%s, openfromrec=%s}";
        // When opened from the record, every card hides resbatchfill and disables conclusion on
        // each row. Bill 2's cards open with empty names and one row per person.
        assertEquals(List.of(card.formatted("EDIT", 0, "Org32Clerk", 1), "visible resbatchfill: false",
                card.formatted("EDIT", 1, "Org31Head", 1), "visible resbatchfill: false",
                "row rrecsubentry[0] = {id=3000000011, seq=1, rappremperson=Zhao, conclusion=1, risprocess=null}", "enable conclusion[0]: false",
                "visible resbatchfill: false", "row rrecsubentry[0] = {id=3000000012, seq=1, rappremperson=Li, conclusion=null, risprocess=null}",
                "row rrecsubentry[1] = {id=3000000013, seq=2, rappremperson=Wang, conclusion=null, risprocess=null}",
                "enable conclusion[0]: false", "enable conclusion[1]: false", "visible resbatchfill: false",
                "row rrecsubentry[0] operationprocess=[risprocess]",
                "show soecadm_processingtip ADDNEW Modal params={processInfo=动议：MP-5}", "visible btn_down: true",
                "show soecadm_batchfill ADDNEW Modal params={entrykey=rrecsubentry}", card.formatted("VIEW", 0, "", null),
                card.formatted("VIEW", 1, "", null), "row rrecsubentry[0] = {id=3000000014, seq=1, rappremperson=0, conclusion=1, risprocess=null}",
                "row rrecsubentry[1] = {id=3000000015, seq=2, rappremperson=0, conclusion=0, risprocess=null}",
                "row rrecsubentry[0] operationprocess=[risprocess]", "tip: 请先添加免职人选。"),
                lines(log, "show", "row rrecsubentry[0] =", "row rrecsubentry[1] =", "row rrecsubentry[0] operationprocess=[r", "enable",
                        "visible resbatchfill", "visible btn_down: true", "tip"));
    }
}
