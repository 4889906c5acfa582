// Stand-in for the other module's template preview (form soebs_tempreview): the editor "emailrichtext" shows the
// given rich text, or the "soebs_tempmanage" template's content with its ${key} placeholders filled from the
// custom params; a line with ${appreminfo.key} placeholders is repeated for each person row.
package kd.sihc.soebs.formplugin.web.tempmanage;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TempReviewPlugin extends AbstractFormPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(appreminfo\\.)?([^}]+)}");

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DynamicObject tpl = new HRBaseServiceHelper("soebs_tempmanage").loadSingle(params.get("partemmanage"));
        String text = params.get("richtext") != null ? params.get("richtext").toString()
                : tpl == null ? "" : tpl.getString("content").lines().map(line -> fillLine(line, params))
                        .collect(Collectors.joining("\n"));
        RichTextEditor editor = getControl("emailrichtext");
        editor.setText(text);
    }

    @SuppressWarnings("unchecked")
    private static String fillLine(String line, Map<String, Object> params) {
        if (!line.contains("${appreminfo.")) {
            return fill(line, params);
        }
        return ((List<Map<String, Object>>) params.get("appreminfo")).stream().map(row -> fill(line, row))
                .collect(Collectors.joining("\n"));
    }

    private static String fill(String line, Map<String, Object> values) {
        Matcher m = PLACEHOLDER.matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = values.get(m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        return m.appendTail(out).toString();
    }
}
