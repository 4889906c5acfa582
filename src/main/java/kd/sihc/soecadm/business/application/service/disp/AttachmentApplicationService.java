/*
 * Turns a bill's rich text into a PDF and attaches it to the bill under the bill id as uid, so
 * each new upload replaces the earlier generated file. uploadFile gets the bytes from toPdf,
 * stores them in the attachment file service, then swaps the bill's attachment record.
 */
package kd.sihc.soecadm.business.application.service.disp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 发文附件应用服务
 */
public class AttachmentApplicationService {

    private static final FileService FILE_SERVICE = FileServiceFactory.getAttachmentFileService();

    /**
     * 把富文本生成PDF，作为单据的附件（uid为单据id，替换之前生成的）
     */
    public void uploadFile(String richText, String fileName, String entityId, String pkId, String attachKey)
            throws IOException, DocumentException {
        byte[] pdf = toPdf(richText);
        // The file is stored under /soecadm/entity/pk/file name, and the returned path becomes the
        // attachment url.
        String path = FILE_SERVICE.upload(new FileItem(fileName,
                "/soecadm/" + entityId + "/" + pkId + "/" + fileName, new ByteArrayInputStream(pdf)));
        // This runs only after the upload, so if toPdf or upload throws, the old attachment stays.
        // Removing uid pkId clears the PDF from an earlier call, because every call uses the same
        // uid.
        AttachmentServiceHelper.remove(entityId, pkId, pkId);
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", pkId);
        attachment.put("name", fileName);
        attachment.put("url", path);
        attachment.put("size", (long) pdf.length);
        AttachmentServiceHelper.upload(entityId, pkId, attachKey, List.of(attachment));
    }

    /**
     * 富文本按段落写入PDF，标签去掉
     */
    private byte[] toPdf(String richText) throws IOException, DocumentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        // Every paragraph uses this non-embedded Chinese CMap font at 12 points.
        Font font = new Font(BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED), 12);
        // Break tags (br, </p>, </div>, in any case) become newlines and all other tags are
        // dropped. Entities are then decoded with &amp; last, so &amp;lt; ends as the literal text
        // &lt;. Null gives an empty string, which still yields one empty paragraph.
        String text = richText == null ? "" : richText.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n")
                .replaceAll("<[^>]+>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
        for (String line : text.split("\n")) {
            document.add(new Paragraph(line, font));
        }
        // close finishes the PDF into the byte stream; reading the bytes before it would give an
        // incomplete file.
        document.close();
        return out.toByteArray();
    }
}
