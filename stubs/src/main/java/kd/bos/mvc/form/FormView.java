// Stand-in for the platform's form view: holds the show parameter, the model, the plug-ins and the controls,
// and prints every effect that a user would see through host.Host.log.
package kd.bos.mvc.form;

import java.util.ArrayList;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.hrmp.hies.entry.common.plugin.expt.EntryExporter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.context.RequestContext;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    /** The main page: the view at the root of this one's parents. */
    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.hr.metadata.edit.", "kd.bos.workflow.component."};

    protected final JSONObject meta;
    protected final FormShowParameter showParameter;
    protected final IFormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private Object returnData;
    /**
     * A plain map held by this view object; the platform's page cache lives in a shared cache
     * keyed by page id, so its values outlive any one view object.
     */
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(JSONObject meta, FormShowParameter showParameter, IFormView parent) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.parent = parent;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
        ((AbstractFormDataModel) model).setView(this);
    }

    /** Fires one event on every plug-in of the form, in the order of its metadata. */
    public void fire(Consumer<IFormPlugin> event) {
        plugins.forEach(event);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getString("entity") == null ? showParameter.getFormId() : meta.getString("entity");
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Same as getView here; the platform's version returns the view without creating its plug-ins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject types = meta.getJSONObject("controls");
        String type = types == null ? null : types.getString(key);
        Control control = new Control();
        for (String pkg : CONTROL_PACKAGES) {
            try {
                control = type == null ? control
                        : (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        control.setKey(key);
        control.setView(this);
        return control;
    }

    /**
     * Only prints; the platform's view shows or hides these controls on the client, and the enable
     * and notification calls below likewise only print here.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            Host.log("visible " + key + ": " + visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            Host.log("enable " + key + ": " + enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Host.log("enable " + key + "[" + row + "]: " + enable);
        }
    }

    @Override
    public void showTipNotification(String text) {
        Host.log("tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        Host.log("error: " + text);
    }

    @Override
    public void showSuccessNotification(String text) {
        Host.log("success: " + text);
    }

    @Override
    public void showMessage(String text) {
        Host.log("message: " + text);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.show(parameter, this);
    }

    /**
     * Only prints each message; the platform's view shows them to the user in a notification or
     * dialog.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        result.getAllErrorOrValidateInfo().forEach(e -> Host.log("operation message: " + e.getMessage()));
    }

    /**
     * Only prints the address; the platform's view makes the client download the file.
     */
    @Override
    public void download(String url) {
        Host.log("download: " + url);
    }

    /**
     * The options are ignored here; on the platform they choose the dialog's buttons.
     */
    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.log("confirm: " + text);
        Host.awaitConfirm(this, listener.getCallBackId());
    }

    @Override
    public void showMessage(String title, String text, MessageTypes type) {
        Host.log("message: " + title + ": " + text);
    }

    /**
     * Only prints; the platform's view applies the changed metadata to the control on the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Host.log("metadata " + key + ": " + Host.text(metadata));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Host.log("title: " + title.getLocaleValue());
    }

    /**
     * Does nothing here; the platform's view keeps the show parameter's changes in its cache so
     * that later requests see them.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * Only an entry of the data prints here; for any other key the platform's view refreshes that
     * field or control.
     */
    @Override
    public void updateView(String key) {
        // an entry grid is drawn again from the data
        if (model != null && model.getDataEntity(true).get(key) instanceof java.util.Collection) {
            Host.log("entry " + key + ": " + Host.text(model.getDataEntity(true).get(key)));
        }
    }

    /** The whole view is drawn again: its data is bound anew. */
    @Override
    public void updateView() {
        Host.bind(this);
    }

    /**
     * Does nothing here; the platform's view sends the given view's pending client actions along
     * with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes as the platform does: beforeClosed may cancel; unsaved changes and returned data are printed; the
     *  opener's plug-ins then get closedCallBack with the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            Host.log("close " + showParameter.getFormId() + ": cancelled");
            return;
        }
        // Unsaved changes are only printed; the platform asks the user before it closes a form
        // whose data has changed.
        java.util.Set<String> unsaved = model == null ? java.util.Set.of()
                : model.getDataEntity().getDataEntityState().getBizChangedProperties();
        Host.log("close " + showParameter.getFormId() + (unsaved.isEmpty() ? "" : ", unsaved: " + unsaved)
                + (returnData == null ? "" : ", returning " + Host.text(returnData)));
        Host.closed(showParameter, parent, returnData);
    }

    /** A user's click: on a control with click listeners, they get it; else it is a toolbar item click: item click
     *  listeners, then the item's operation. */
    public void click(String itemKey) {
        if (controls.containsKey(itemKey) && controls.get(itemKey).click()) {
            return;
        }
        JSONObject items = meta.getJSONObject("items");
        String opKey = items != null && items.containsKey(itemKey) ? items.getString(itemKey) : itemKey;
        List<ItemClickListener> listeners = itemClickListeners();
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, opKey);
        listeners.forEach(l -> l.itemClick(click));
        if (operations().containsKey(opKey)) {
            invokeOperation(opKey);
        }
    }

    private JSONObject operationSpec(String opKey) {
        Object op = operations().get(opKey);
        return op instanceof JSONObject ? (JSONObject) op : new JSONObject();
    }

    private JSONObject operations() {
        JSONObject ops = meta.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    /** Runs an operation in the platform's order: beforeDoOperation (which may cancel), the operation by its
     *  type in the form's metadata, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        Object op = operations().get(opKey);
        JSONObject spec = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
        String type = op instanceof JSONObject ? spec.getString("type") : op == null ? "donothing" : op.toString();
        FormOperate operate = "save".equals(type) ? new Save(opKey, type, opKey, option, selectedRows(), spec.getString("perm"))
                : "submit".equals(type) ? new Submit(opKey, type, opKey, option, selectedRows(), spec.getString("perm"))
                : new FormOperate(opKey, type, opKey, option, selectedRows(), spec.getString("perm"));
        if (spec.getBooleanValue("select") && (operate.getListSelectedData() == null || operate.getListSelectedData().isEmpty())) {
            Host.log("tip: 请选择要执行的数据。");
            return new OperationResult();
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Host.log("operation " + opKey + ": cancelled");
            return result;
        }
        // a "pop" operation stops on the server until its dialog has run: only with op_is_pop does it go on
        boolean popFirst = "pop".equals(type) && !option.containsVariable("op_is_pop");
        boolean permitted = spec.getString("perm") == null || PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), "soecadm", operationEntity(), spec.getString("perm"));
        if (!permitted) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("permission", null,
                    "无“" + opKey + "”的操作权限。"));
        } else if (!popFirst) {
            List<Object> pks = new ArrayList<>(successPkIds(operate));
            // Of the operation's checks, only this one status rule runs here; the platform also
            // runs the validators that the operation's metadata and plug-ins add.
            validate(spec.getJSONObject("validate"), pks, result);
            if (!pks.isEmpty() || result.getAllErrorOrValidateInfo().isEmpty()) {
                runOperationPlugins(spec, option);
                execute(type, opKey);
            }
            result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
            result.getSuccessPkIds().addAll(pks);
        }
        Host.log("operation " + opKey + (option.getVariables().isEmpty() ? "" : " " + Host.text(option.getVariables()))
                + (popFirst ? ": stopped" : result.isSuccess() ? ": success" : ": failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        if (result.isShowMessage()) {
            result.getAllErrorOrValidateInfo().forEach(e -> Host.log("operation message: " + e.getMessage()));
        }
        return result;
    }

    /** The operation's server plug-ins from its metadata ("opplugins") run on the form's data. */
    private void runOperationPlugins(JSONObject spec, OperateOption option) {
        if (spec.getJSONArray("opplugins") == null || model == null) {
            return;
        }
        for (Object name : spec.getJSONArray("opplugins")) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                // Only beginOperationTransaction runs, on the form's own data; the platform also
                // fires the plug-in's other events, such as onAddValidators and
                // afterExecuteOperationTransaction.
                plugin.setOption(option);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(new DynamicObject[] {model.getDataEntity()}));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The entity an operation works on: a list's bill form, or the form's own entity. */
    private String operationEntity() {
        return this instanceof IListView ? ((IListView) this).getBillFormId() : getEntityId();
    }

    /** An operation's status check from its metadata ({"field": f, "in": [...]}): the rows whose stored value is
     *  not listed fail with a message that names their number. */
    private void validate(JSONObject rule, List<Object> pks, OperationResult result) {
        if (rule == null) {
            return;
        }
        for (Object pk : new ArrayList<>(pks)) {
            DynamicObject row = Store.find(operationEntity(), new QFilter("id", "=", pk)).stream().findFirst().orElse(null);
            if (row == null || !rule.getJSONArray("in").contains(row.getString(rule.getString("field")))) {
                pks.remove(pk);
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo("validate", pk,
                        (row == null ? pk : row.getString("billno")) + "：数据状态不满足操作条件。"));
            }
        }
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The rows an operation succeeded on: the form's own data. */
    protected List<Object> successPkIds(FormOperate operate) {
        return model == null ? List.of() : List.of(model.getDataEntity().getPkValue());
    }

    /** The item click listeners of the form: those registered on its toolbars. */
    protected List<ItemClickListener> itemClickListeners() {
        List<ItemClickListener> listeners = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof Toolbar)
                .forEach(t -> listeners.addAll(((Toolbar) t).getItemClickListeners()));
        return listeners;
    }

    /** The operation's own work, by type: only the types that the forms use. */
    protected void execute(String type, String opKey) {
        DynamicObject data = model == null ? null : model.getDataEntity();
        switch (type) {
            case "submit":
                data.set("billstatus", "B");
                Store.save(getEntityId(), data);
                break;
            case "unsubmit":
                data.set("billstatus", "A");
                Store.save(getEntityId(), data);
                break;
            case "save":
                Store.save(getEntityId(), data);
                break;
            case "delete":
                Store.delete(getEntityId(), new QFilter("id", "=", data.getPkValue()));
                break;
            case "refresh":
                refresh();
                break;
            case "newentry":
                ((AbstractFormDataModel) model).batchCreateNewEntryRow(operationSpec(opKey).getString("entry"), 1);
                break;
            case "deleteentry":
                EntryGrid grid = getControl(operationSpec(opKey).getString("entry"));
                DynamicObjectCollection entry = model.getEntryEntity(grid.getKey());
                List<DynamicObject> gone = java.util.Arrays.stream(grid.getSelectRows()).mapToObj(entry::get).toList();
                entry.removeAll(gone);
                Host.log("deleted rows " + grid.getKey() + ": " + java.util.Arrays.toString(grid.getSelectRows()));
                grid.selectRows(new int[0]);
                break;
            case "exportentry":
                EntryExporter.export(meta.getJSONObject("exports").getJSONObject(opKey), getEntityId(), model);
                break;
            // Any other type, audit for one, changes nothing here; on the platform each type does
            // its own work.
            default:
                break;
        }
    }

    /** Called by the host once the form has opened and bound its data: the client selects the tabs that were
     *  activated. */
    public void opened() {
        controls.values().stream().filter(c -> c instanceof Tab).map(c -> (Tab) c).toList()
                .forEach(Tab::selectActivated);
    }

    /** Loads the data again from the store (a form without stored data keeps its own) and binds it. */
    protected void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        Host.log("refresh " + showParameter.getFormId() + " " + showParameter.getStatus());
        Store.find(getEntityId(), new QFilter("id", "=", pk)).stream().findFirst().ifPresent(data -> {
            Host.applyDefaults(meta, data);
            ((AbstractFormDataModel) model).setDataEntity(data);
            if (showParameter instanceof BillShowParameter) {
                ((BillShowParameter) showParameter).setPkId(pk);
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        });
        Host.bind(this);
    }
}
