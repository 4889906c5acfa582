// The host runner: a stand-in for the platform host. It reads a scenario (JSON), fills the store, opens forms
// from their metadata (src/main/resources/form/<formId>.json) so that their plug-ins run, plays the user's
// steps and prints what the user would see, then the store rows that changed.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static final Map<String, JSONObject> METAS = new HashMap<>();
    private static int pages;

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8)).forEach(System.out::println);
    }

    /** Plays a scenario and returns the lines it printed. */
    public static List<String> run(String scenario) {
        LOG.clear();
        VIEWS.clear();
        Store.reset();
        pages = 0;
        JSONObject s = JSON.parseObject(scenario, Feature.OrderedField);
        Store.fill(s.getJSONObject("data"));
        for (Object step : s.getJSONArray("steps")) {
            play((JSONObject) step);
        }
        Store.changes().forEach(Host::log);
        return new ArrayList<>(LOG);
    }

    private static void play(JSONObject step) {
        if (step.containsKey("open")) {
            String formId = step.getString("open");
            FormShowParameter p = "form".equals(kind(formId)) ? new FormShowParameter() : new BillShowParameter();
            p.setFormId(formId);
            p.setStatus(OperationStatus.valueOf(step.getOrDefault("status", "ADDNEW").toString()));
            if (p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(Store.value("pk", step.get("pk"), null));
            }
            JSONObject params = step.getJSONObject("params");
            if (params != null) {
                params.forEach((k, v) -> p.setCustomParam(k, Store.value(k, v, null)));
            }
            log("open " + formId + " " + p.getStatus());
            open(p, null);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    public static void log(String line) {
        LOG.add(line);
    }

    /** The form's metadata, or null when the form has none. */
    public static JSONObject meta(String formId) {
        return METAS.computeIfAbsent(formId, id -> {
            try (InputStream in = Host.class.getResourceAsStream("/form/" + id + ".json")) {
                return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String kind(String formId) {
        JSONObject meta = meta(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        return meta.getString("kind");
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** A form shown by a plug-in: printed, and opened when its metadata exists. */
    public static void show(FormShowParameter p, FormView parent) {
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        log("show " + p.getFormId() + " " + p.getStatus() + (pk == null ? "" : " pk=" + pk)
                + (p.getCustomParams().isEmpty() ? "" : " params=" + text(p.getCustomParams())));
        if (meta(p.getFormId()) != null) {
            open(p, parent);
        }
    }

    /** Opens a form as the platform does: its plug-ins get the lifecycle events in their order. */
    public static FormView open(FormShowParameter p, FormView parent) {
        JSONObject meta = meta(p.getFormId());
        String kind = kind(p.getFormId());
        if (p.getPageId() == null) {
            p.setPageId("page" + ++pages);
        }
        p.setParentPageId(parent == null ? null : parent.getPageId());
        p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view = "list".equals(kind) ? new ListView(meta, p, parent)
                : "bill".equals(kind) ? new BillView(meta, p, parent) : new FormView(meta, p, parent);
        VIEWS.put(p.getPageId(), view);
        for (Object name : meta.getJSONArray("plugins")) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(view);
        view.fire(IFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(pl -> pl.preOpenForm(pre));
        if (pre.isCancel()) {
            log("cancelled open " + p.getFormId());
            return view;
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject data = pk == null ? null
                : Store.find(view.getEntityId(), new QFilter("id", "=", pk)).stream().findFirst().orElse(null);
        boolean isNew = data == null;
        if (isNew) {
            data = new DynamicObject(new DynamicObjectType(Store.table(view.getEntityId())));
            data.set("id", 0L);
            JSONObject defaults = meta.getJSONObject("defaults");
            if (defaults != null) {
                DynamicObject target = data;
                defaults.forEach((k, v) -> target.set(k, Store.value(k, v, target)));
            }
        }
        view.setModel(new BillModel(data));
        view.fire(isNew ? pl -> pl.afterCreateNewData(e) : pl -> pl.afterLoadData(e));
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        return view;
    }

    /** A reference as the log prints it: by name, or by id. */
    public static String ref(DynamicObject d) {
        return d.containsProperty("name") ? d.getString("name") : String.valueOf(d.getPkValue());
    }

    /** A value as the log prints it: dates by day, the references in a data object by name or id. */
    public static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObject) {
            return "{" + ((DynamicObject) v).values().entrySet().stream()
                    .map(en -> en.getKey() + "=" + (en.getValue() instanceof DynamicObject
                            ? ref((DynamicObject) en.getValue()) : text(en.getValue())))
                    .collect(Collectors.joining(", ")) + "}";
        }
        if (v instanceof Collection) {
            return "[" + ((Collection<?>) v).stream().map(Host::text).collect(Collectors.joining(", ")) + "]";
        }
        if (v instanceof Map) {
            return "{" + ((Map<?, ?>) v).entrySet().stream().map(en -> en.getKey() + "=" + text(en.getValue()))
                    .collect(Collectors.joining(", ")) + "}";
        }
        return String.valueOf(v);
    }
}
