// Stand-in for the other module's Word generation: a template is a "soebs_wordfiletmp" row (scenario, bizid,
// file: a .docx on this machine) whose ${key} placeholders are filled with Apache POI and stored through the
// platform's file service.
package kd.sihc.soebs.business.domain.word.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soebs.common.WordDownParam;
import kd.sihc.soebs.business.domain.tempmanage.WordFileTmpRepository;
import kd.sihc.soebs.business.domain.word.bo.DownLoadResultBO;
import kd.sihc.soebs.business.domain.word.bo.DownLoadWordBO;
import kd.sihc.soebs.common.enums.BizScenarioEnum;
import kd.sihc.soebs.common.enums.DownLoadResultEnum;

public class DownLoadWordDomainServiceImpl implements kd.sihc.soebs.business.domain.word.DownLoadWordDomainService {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /** The Word template of a business template, with the placeholder keys its file holds; null when none. */
    public Pair<Long, List<String>> queryTpl(BizScenarioEnum scenario, Long bizId) {
        DynamicObject tpl = Store.find("soebs_wordfiletmp", new QFilter("scenario", "=", scenario.name()),
                new QFilter("bizid", "=", bizId)).stream().findFirst().orElse(null);
        if (tpl == null) {
            return null;
        }
        try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(Path.of(tpl.getString("file"))))) {
            Set<String> keys = new LinkedHashSet<>();
            paragraphs(doc).forEach(p -> {
                Matcher m = PLACEHOLDER.matcher(p.getText());
                while (m.find()) {
                    keys.add(m.group(1));
                }
            });
            return Pair.of(tpl.getLong("id"), new ArrayList<>(keys));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Map<String, Object>> downLoadFile(List<DownLoadWordBO> requests) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (DownLoadWordBO request : requests) {
            Map<String, Object> result = new HashMap<>();
            DynamicObject tpl = WordFileTmpRepository.getInstance().loadSingle(request.getWordTplId());
            try (InputStream in = Files.newInputStream(Path.of(tpl.getString("file")));
                 XWPFDocument doc = new XWPFDocument(in)) {
                Map<String, WordDownParam> params = request.getParams().stream()
                        .collect(Collectors.toMap(WordDownParam::getKey, p -> p, (a, b) -> b));
                paragraphs(doc).forEach(p -> fill(p, params));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                doc.write(out);
                String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(request.getFileName(),
                        "/soebs/word/" + request.getBizPkId() + "/" + request.getFileName(),
                        new ByteArrayInputStream(out.toByteArray())));
                result.put("code", DownLoadResultEnum.SUCCESS.getCode());
                result.put("errMsg", "");
                result.put("data", new DownLoadResultBO(path, out.size()));
            } catch (IOException e) {
                result.put("code", DownLoadResultEnum.FAIL.getCode());
                result.put("errMsg", e.getMessage());
                result.put("data", null);
            }
            results.add(result);
        }
        return results;
    }

    private static Stream<XWPFParagraph> paragraphs(XWPFDocument doc) {
        return Stream.concat(doc.getParagraphs().stream(), doc.getTables().stream()
                .flatMap(t -> t.getRows().stream()).flatMap(r -> r.getTableCells().stream())
                .flatMap(c -> c.getParagraphs().stream()));
    }

    /** Rewrites a paragraph holding placeholders as one run, in the font of the first value it takes. */
    private static void fill(XWPFParagraph paragraph, Map<String, WordDownParam> params) {
        String text = paragraph.getText();
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        WordDownParam font = null;
        while (m.find()) {
            WordDownParam param = params.get(m.group(1));
            font = font == null ? param : font;
            m.appendReplacement(filled, Matcher.quoteReplacement(param == null ? m.group() : param.getValue()));
        }
        if (filled.length() == 0) {
            return;
        }
        m.appendTail(filled);
        while (!paragraph.getRuns().isEmpty()) {
            paragraph.removeRun(0);
        }
        XWPFRun run = paragraph.createRun();
        run.setText(filled.toString());
        if (font != null && font.getFontFamily() != null) {
            run.setFontFamily(font.getFontFamily());
            run.setFontSize(font.getFontSize());
            run.setBold(font.isBold());
        }
    }
}
