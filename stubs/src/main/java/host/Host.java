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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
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
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Map<String, JSONObject> METAS = new HashMap<>();
    private static final List<Object[]> SHOWN = new ArrayList<>();
    private static int pages;
    private static boolean echo;
    private static FormView current;
    private static Object[] confirm;
    private static JSONObject scenario;

    static {
        // POI logs through Log4j's API: its simple logger, without the warning that no implementation is present
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        echo = true;
        run(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8));
    }

    /** Plays a scenario and returns the lines it printed. */
    public static List<String> run(String scenario) {
        LOG.clear();
        VIEWS.clear();
        SHOWN.clear();
        Store.reset();
        CacheFactory.getCommonCacheFactory().clear();
        pages = 0;
        JSONObject s = JSON.parseObject(scenario, Feature.OrderedField);
        Host.scenario = s;
        // The current user is the scenario's "user" entry, or a fixed 10 when the scenario has
        // none, unlike the platform, where the request carries the signed-in user.
        RequestContext.get().setCurrUserId(s.containsKey("user") ? s.getLongValue("user") : 10L);
        Store.fill(s.getJSONObject("data"));
        for (Object step : s.getJSONArray("steps")) {
            play((JSONObject) step);
        }
        Store.changes().forEach(Host::log);
        return new ArrayList<>(LOG);
    }

    private static void play(JSONObject step) {
        FormView view = step.containsKey("on") ? find(step.getString("on")) : current;
        if (step.containsKey("open")) {
            String formId = step.getString("open");
            FormShowParameter p = "form".equals(kind(formId)) ? new FormShowParameter()
                    : "list".equals(kind(formId)) ? new ListShowParameter() : new BaseShowParameter();
            if (p instanceof ListShowParameter) {
                ((ListShowParameter) p).setBillFormId(meta(formId).getString("billFormId"));
            }
            if (!formId.endsWith("_list")) {
                p.setFormId(formId);
            }
            // A form opened by a step without "status" opens as ADDNEW, and the status text must
            // match an OperationStatus constant exactly or valueOf throws.
            p.setStatus(OperationStatus.valueOf(step.getOrDefault("status", "ADDNEW").toString()));
            if (p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(Store.value("pk", step.get("pk"), null));
            }
            JSONObject params = step.getJSONObject("params");
            if (params != null) {
                params.forEach((k, v) -> p.setCustomParam(k, v instanceof JSONObject && ((JSONObject) v).containsKey("base64")
                        ? kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(plain(((JSONObject) v).get("base64")))
                        : Store.value(k, v, null)));
            }
            JSONObject cache = step.getJSONObject("cache");
            log("open " + formId + " " + p.getStatus());
            current = open(p, step.containsKey("parent") ? find(step.getString("parent")) : null, cache);
        } else if (step.containsKey("set")) {
            Object value = Store.value(step.getString("set"), step.get("value"), null);
            if (step.containsKey("row")) {
                focusRow(view, step.getString("set"), step.getIntValue("row"));
                view.getModel().setValue(step.getString("set"), value, step.getIntValue("row"));
            } else {
                view.getModel().setValue(step.getString("set"), value);
            }
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("operate")) {
            view.invokeOperation(step.getString("operate"));
        } else if (step.containsKey("selectRows")) {
            EntryGrid grid = view.getControl(step.getString("selectRows"));
            grid.selectRows(step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
        } else if (step.containsKey("selectList")) {
            List<Object> pks = step.getJSONArray("selectList").stream().map(pk -> Store.value("id", pk, null))
                    .collect(Collectors.toList());
            ((ListView) view).select(pks, Store.value("id", step.get("focus"), null));
        } else if (step.containsKey("hyperlink")) {
            ((ListView) view).hyperlink(step.getString("hyperlink"), Store.value("id", step.get("row"), null));
        } else if (step.containsKey("cell")) {
            EntryGrid grid = view.getControl(step.getString("cell"));
            grid.cellClick(step.getString("field"), step.getIntValue("row"));
        } else if (step.containsKey("upload")) {
            AttachmentPanel panel = view.getControl(step.getString("upload"));
            panel.upload(step.getString("name"), step.getString("content"));
        } else if (step.containsKey("print")) {
            Printer.print(step.getString("print"), Store.value("pk", step.get("pk"), null));
        } else if (step.containsKey("import")) {
            Importer.run(step.getString("import"), step.getJSONArray("rows"));
        } else if (step.containsKey("remove")) {
            AttachmentPanel panel = view.getControl(step.getString("remove"));
            panel.remove(step.getString("name"));
        } else if (step.containsKey("tab")) {
            Tab tab = view.getControl(step.getString("tab"));
            tab.select(step.getString("key"));
        } else if (step.containsKey("pick")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            step.getJSONArray("pick").forEach(pk -> rows.add(new ListSelectedRow(Store.value("id", pk, null))));
            closeChild(rows);
        } else if (step.containsKey("return")) {
            closeChild(Store.value("return", step.get("return"), null));
        } else if (step.containsKey("confirm")) {
            FormView asking = (FormView) confirm[0];
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(asking, (String) confirm[1],
                    MessageBoxResult.valueOf(step.getString("confirm")));
            asking.fire(pl -> pl.confirmCallBack(e));
        } else if (step.containsKey("f7")) {
            String field = step.getString("f7");
            if (step.containsKey("row")) {
                focusRow(view, field, step.getIntValue("row"));
            }
            ListShowParameter p = ShowFormHelper.createShowListForm(
                    view.getMeta().getJSONObject("refs").getString(field), false, 2);
            BasedataEdit edit = view.getControl(field);
            if (edit.beforeF7Select(p)) {
                show(p, view);
                SHOWN.get(SHOWN.size() - 1)[2] = field;
            }
        } else if (step.containsKey("close")) {
            view.close();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The open form with this metadata id (a list: "<billFormId>_list") that was opened last. */
    private static FormView find(String id) {
        FormView found = null;
        for (FormView view : VIEWS.values()) {
            if (id.equals(view.getFormId()) || view instanceof ListView && id.equals(((ListView) view).getBillFormId() + "_list")) {
                found = view;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open form " + id);
        }
        return found;
    }

    /** The user works in a row of the entry that holds the field. */
    private static void focusRow(FormView view, String field, int row) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        model.setEntryCurrentRowIndex(model.entryNameOf(field), row);
    }

    /** The last form shown closes, returning the data to its opener. */
    private static void closeChild(Object returnData) {
        Object[] shown = SHOWN.remove(SHOWN.size() - 1);
        FormShowParameter p = (FormShowParameter) shown[0];
        if (shown[2] != null) {
            log("close " + p.getFormId());
            // Only the primary key of the first picked row reaches the opener, set straight into
            // the field that the F7 step named, so a pick of several rows fills the field with one
            // value.
            Object picked = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            ((FormView) shown[1]).getModel().setValue((String) shown[2], picked);
            return;
        }
        FormView child = VIEWS.get(p.getPageId());
        if (child != null) {
            child.returnDataToParent(returnData);
            child.close();
        } else {
            log("close " + p.getFormId());
            closed(p, (FormView) shown[1], returnData);
        }
    }

    /** A confirm shown: the scenario's next "confirm" step answers it. */
    public static void awaitConfirm(FormView view, String callBackId) {
        // One confirm is pending at a time: a second confirm shown before the scenario's next
        // "confirm" step replaces the first, and the answer comes from that step rather than from
        // a message box a user clicks.
        confirm = new Object[] {view, callBackId};
    }

    /** A child form closed: the opener's plug-ins get closedCallBack when it was shown with a callback. */
    public static void closed(FormShowParameter p, IFormView parent, Object returnData) {
        VIEWS.values().removeIf(view -> view.getFormShowParameter() == p);
        if (parent != null && p.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, p.getCloseCallBack().getActionId(), returnData);
            ((FormView) parent).fire(pl -> pl.closedCallBack(e));
        }
    }

    /** The form opened last by an "open" step: for code that a scenario cannot reach, such as a plug-in mixin. */
    public static FormView current() {
        return current;
    }

    /** What the runner has printed so far in this scenario. */
    public static List<String> log() {
        return new ArrayList<>(LOG);
    }

    /** The plug-ins (or validators) that the metadata names under the key, each made anew. */
    @SuppressWarnings("unchecked")
    static <T> List<T> plugins(JSONObject meta, String key) {
        List<T> plugins = new ArrayList<>();
        for (Object name : meta.getJSONArray(key)) {
            try {
                plugins.add((T) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** JSON as plain lists, maps and longs, as a caller hands them in serialized ({"base64": value} params). */
    private static Object plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            ((JSONObject) json).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (json instanceof List) {
            return ((List<?>) json).stream().map(Host::plain).collect(Collectors.toCollection(ArrayList::new));
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    /** The scenario being played, for the stand-ins that it feeds (permissions, configuration, ...). */
    public static JSONObject scenario() {
        return scenario;
    }

    public static String newPageId() {
        return "page" + ++pages;
    }

    public static void log(String text) {
        String line = text.replace("\r", "\\r").replace("\n", "\\n");
        LOG.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    /** The form's metadata, or null when the form has none; a "base" form's metadata lies under its own. */
    public static JSONObject meta(String formId) {
        if (!METAS.containsKey(formId)) {
            try (InputStream in = Host.class.getResourceAsStream("/form/" + formId + ".json")) {
                JSONObject meta = in == null ? null
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                if (meta != null && meta.containsKey("base")) {
                    JSONObject merged = new JSONObject(true);
                    merged.putAll(meta(meta.getString("base")));
                    merged.putAll(meta);
                    meta = merged;
                }
                METAS.put(formId, meta);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return METAS.get(formId);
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
        String list = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        log("show " + p.getFormId() + (list == null ? "" : " list " + list) + " " + p.getStatus()
                + (pk == null ? "" : " pk=" + pk) + " " + p.getOpenStyle().getShowType()
                + (p.getOpenStyle().getTargetKey() == null ? "" : " in " + p.getOpenStyle().getTargetKey())
                + (p.getCaption() == null ? "" : " caption=" + p.getCaption())
                + (p.getCustomParams().isEmpty() ? "" : " params=" + text(p.getCustomParams()))
                + (list == null || ((ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty() ? ""
                        : " filter=" + ((ListShowParameter) p).getListFilterParameter().getQFilters())
                + (p.getCloseCallBack() == null ? "" : " callback=" + p.getCloseCallBack().getActionId()));
        SHOWN.add(new Object[] {p, parent, null});
        // A shown form whose metadata resource is absent is only printed and kept on the shown
        // stack, so none of its plug-ins run, unlike the platform, which opens every form it is
        // asked to show.
        if (meta(metaId(p)) != null) {
            open(p, parent);
        }
    }

    /** The fields that the data lacks take their default values from the form's metadata, and the typed fields
     *  hold values of their type. */
    public static void applyDefaults(JSONObject meta, DynamicObject data) {
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> {
                if (!data.containsProperty(k)) {
                    data.set(k, Store.value(k, v, data));
                }
            });
        }
        JSONObject types = meta.getJSONObject("types");
        if (types != null) {
            types.keySet().forEach(k -> data.set(k, typed(meta, k, data.get(k))));
        }
    }

    /** A value as a field of the metadata's "types" holds it: "int" (null or "" is 0), "date" ("" is null),
     *  "locale" (a text is the value of the current language), "mulbasedata" (rows; null is none). */
    public static Object typed(JSONObject meta, String field, Object value) {
        JSONObject types = meta.getJSONObject("types");
        String type = types == null ? null : types.getString(field);
        if ("int".equals(type)) {
            return value instanceof Number ? ((Number) value).intValue()
                    : value == null || "".equals(value) ? 0 : Integer.parseInt(value.toString());
        }
        if ("date".equals(type) && !(value instanceof Date)) {
            return value == null || "".equals(value) ? null : Store.value(field, value, null);
        }
        if ("locale".equals(type) && !(value instanceof OrmLocaleValue)) {
            return new OrmLocaleValue(value == null ? "" : value.toString());
        }
        if ("mulbasedata".equals(type) && !(value instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    new DynamicObjectType(field), null);
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(r -> rows.add((DynamicObject) r));
            }
            return rows;
        }
        return value;
    }

    /** A list opens with its own list form's metadata, or else that of its bill form's list, "<billFormId>_list". */
    private static String metaId(FormShowParameter p) {
        JSONObject own = meta(p.getFormId());
        return p instanceof ListShowParameter && (own == null || !"list".equals(own.getString("kind")))
                ? ((ListShowParameter) p).getBillFormId() + "_list" : p.getFormId();
    }

    /** Opens a form as the platform does: its plug-ins get the lifecycle events in their order. */
    public static FormView open(FormShowParameter p, FormView parent) {
        return open(p, parent, null);
    }

    /** Opens a form, its page cache holding what an earlier part of the user's work left there (may be null). */
    public static FormView open(FormShowParameter p, FormView parent, JSONObject cache) {
        JSONObject meta = meta(metaId(p));
        String kind = kind(metaId(p));
        p.setParentPageId(parent == null ? null : parent.getPageId());
        p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view = "list".equals(kind) ? new ListView(meta, p, parent)
                : "bill".equals(kind) ? new BillView(meta, p, parent) : new FormView(meta, p, parent);
        VIEWS.put(p.getPageId(), view);
        if (cache != null) {
            cache.forEach((k, v) -> view.getPageCache().put(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        }
        for (IFormPlugin plugin : Host.<IFormPlugin>plugins(meta, "plugins")) {
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        EventObject e = new EventObject(view);
        view.fire(IFormPlugin::initialize);
        view.fire(pl -> pl.registerListener(e));
        String caption = p.getCaption();
        boolean hasRight = p instanceof BillShowParameter && ((BillShowParameter) p).isHasRight();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(pl -> pl.preOpenForm(pre));
        if (!java.util.Objects.equals(caption, p.getCaption())) {
            log("caption: " + p.getCaption());
        }
        if (p instanceof BillShowParameter && !hasRight && ((BillShowParameter) p).isHasRight()) {
            log("right granted: " + p.getFormId());
        }
        // A cancelled open still returns the view and leaves it among the open views, so a later
        // "on" step can find it, unlike the platform, where a form whose open was cancelled never
        // appears.
        if (pre.isCancel()) {
            log("cancelled open " + p.getFormId());
            return view;
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject data = pk == null ? null
                : Store.find(view.getEntityId(), new QFilter("id", "=", pk)).stream().findFirst().orElse(null);
        boolean isNew = data == null;
        if (isNew) {
            // A bill whose pk matches no stored row, or that has no pk, opens as new data with id
            // 0 and gets afterCreateNewData rather than afterLoadData.
            data = new DynamicObject(new DynamicObjectType(Store.table(view.getEntityId())));
            data.set("id", 0L);
        }
        applyDefaults(meta, data);
        view.setModel(new BillModel(data));
        EventObject created = new EventObject(view.getModel());
        view.fire(isNew ? pl -> pl.afterCreateNewData(created) : pl -> pl.afterLoadData(e));
        bind(view);
        // Clearing the changed properties after binding means the defaults and the values that
        // plug-ins set while opening do not count as the user's edits.
        data.getDataEntityState().getBizChangedProperties().clear();
        view.opened();
        return view;
    }

    /** Binds the view's data, as on opening and when the whole view is drawn again: the plug-ins get beforeBindData
     *  and afterBindData, and the grids' operation columns are drawn from the rows. */
    public static void bind(FormView view) {
        EventObject e = new EventObject(view);
        view.fire(pl -> pl.beforeBindData(e));
        view.fire(pl -> pl.afterBindData(e));
        JSONObject operationColumns = view.getMeta().getJSONObject("operationColumns");
        if (operationColumns != null) {
            operationColumns.forEach((grid, columns) -> {
                Map<String, List<String>> items = new LinkedHashMap<>();
                ((JSONObject) columns).forEach((column, keys) -> items.put(column, ((JSONArray) keys).toJavaList(String.class)));
                ((EntryGrid) view.getControl(grid)).packageOperationColumns(items);
            });
        }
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
        String text = String.valueOf(v);
        return text.length() > 120 ? text.substring(0, 20) + "...(" + text.length() + " chars)" : text;
    }
}
