package kd.sihc.soecadm.formplugin.web.disp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Host;

class DispBatchFormsTest {

    @Test
    void approvalToolbarFollowsStatusAndBillStatus() {
        List<String> log = Host.run("""
                {"data": {"soecadm_dispbatch": [
                  {"id": 1, "billstatus": "B", "outmsgexam": true},
                  {"id": 2, "billstatus": "G", "outmsgexam": false}]},
                 "steps": [
                  {"open": "soecadm_dispbatchnooa", "status": "ADDNEW"},
                  {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 1},
                  {"open": "soecadm_dispbatchnooa", "status": "VIEW", "pk": 2},
                  {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 2},
                  {"open": "soecadm_dispbatchnooa", "status": "EDIT", "pk": 1}]}
                """);
        assertEquals(List.of("open soecadm_dispbatchnooa ADDNEW", "visible bar_unsubmit: false",
                "visible approvalflex: false", "visible staginglb: false",
                "open soecadm_dispbatchnooa VIEW", "visible bar_unsubmit: false", "visible bar_unsubmit: true",
                "visible staginglb: true",
                "open soecadm_dispbatchnooa VIEW", "visible bar_unsubmit: false", "visible bar_unsubmit: false",
                "visible staginglb: true",
                "open soecadm_dispbatchnooa EDIT", "visible bar_unsubmit: false", "visible approvalflex: true",
                "visible staginglb: true",
                "open soecadm_dispbatchnooa EDIT", "visible bar_unsubmit: false", "visible approvalflex: false",
                "visible staginglb: true"), log);
    }

    @Test
    void attachmentFormShowsTheBatchAttachmentsOfItsForm() throws IOException {
        List<String> log = Host.run(Files.readString(Path.of("src/test/resources/scenarios/dispattachment.json")));
        assertEquals(List.of("open soecadm_dispattachment VIEW",
                "attachments attachmentpanelapn: draft.docx", "attachments attachmentpanelap: notice.pdf",
                "open soecadm_dispattachment VIEW",
                "visible attachmentpanelapn: false", "attachments attachmentpanelap: order.pdf",
                "open soecadm_dispattachment VIEW",
                "attachments attachmentpanelapn: ", "attachments attachmentpanelap: a.pdf, b.pdf",
                "open soecadm_dispattachment VIEW",
                "open soecadm_dispattachment VIEW"), log);
    }
}
