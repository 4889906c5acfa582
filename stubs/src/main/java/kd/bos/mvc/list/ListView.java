// Stand-in for the platform's list view: it shows the store's rows of its bill form that pass the plug-ins'
// filters, its show parameter's list filter and the user's data rule, formatted by the plug-ins (metadata:
// "columns", "operationColumn" items, "filters"); rows are selected, linked and operated on by scenario steps.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focus;
    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    public ListView(JSONObject meta, FormShowParameter showParameter, IFormView parent) {
        super(meta, showParameter, parent);
    }

    @Override
    public String getBillFormId() {
        return meta.getString("billFormId");
    }

    private void fireList(Consumer<IListPlugin> event) {
        plugins.stream().filter(p -> p instanceof IListPlugin).map(p -> (IListPlugin) p).forEach(event);
    }

    private List<String> keys(String name) {
        return meta.getJSONArray(name) == null ? List.of() : meta.getJSONArray(name).toJavaList(String.class);
    }

    /** The filter panel and columns are built, then the rows load. */
    @Override
    public void opened() {
        super.opened();
        List<FilterColumn> common = keys("filters").stream().map(FilterColumn::new).collect(Collectors.toList());
        List<FilterColumn> scheme = keys("filters").stream().map(FilterColumn::new).collect(Collectors.toList());
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(common, scheme);
        fireList(p -> p.filterContainerInit(filterArgs));
        common.forEach(c -> controlFilters.setFilter(c.getFieldName(), c.getDefaultValues()));
        Host.log("filters: " + common.stream().map(c -> c.getFieldName()
                + (c.getDefaultValues().isEmpty() ? "" : "=" + c.getDefaultValues())).collect(Collectors.joining(", ")));
        List<ListColumn> columns = keys("columns").stream().map(ListColumn::new).collect(Collectors.toList());
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        Host.log("columns: " + columns.stream().map(c -> c.getListFieldKey() + (c.isFixed() ? " (fixed)" : ""))
                .collect(Collectors.joining(", ")));
        load();
    }

    /** The rows that pass the filters, each printed with its formatted columns. */
    private void load() {
        SetFilterEvent filters = new SetFilterEvent(this);
        QFilter dataRule = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "soecadm",
                getBillFormId(), "47150e89000000ac");
        if (dataRule != null) {
            filters.getDataPermQFilters().add(dataRule);
        }
        fireList(p -> p.setFilter(filters));
        List<QFilter> all = new ArrayList<>(filters.getQFilters());
        all.addAll(filters.getCustomQFilters());
        all.addAll(filters.getDataPermQFilters());
        if (showParameter instanceof ListShowParameter) {
            all.addAll(((ListShowParameter) showParameter).getListFilterParameter().getQFilters());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setRows(getBillFormId(), Store.find(getBillFormId(), all.toArray(new QFilter[0])));
        // The platform's list fetches its rows one page at a time, but this stub asks the provider
        // for every row that passes the filters at once, so the plug-ins' package events see the
        // whole result in a single page.
        rows = provider.getData(0, Integer.MAX_VALUE);
        DynamicObjectCollection page = new DynamicObjectCollection(new DynamicObjectType(getBillFormId()), null);
        page.addAll(rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(page);
        fireList(p -> p.beforePackageData(before));
        Host.log("list " + getBillFormId() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (String key : keys("columns")) {
                Object value = row.get(key);
                PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key), row,
                        value instanceof DynamicObject ? Host.ref((DynamicObject) value) : value == null ? "" : Host.text(value));
                fireList(p -> p.packageData(cell));
                cells.add(key + "=" + cell.getFormatValue());
            }
            if (!keys("operationColumn").isEmpty()) {
                List<OperationColItem> items = keys("operationColumn").stream().map(OperationColItem::new)
                        .collect(Collectors.toList());
                PackageDataEvent cell = new PackageDataEvent(new ListOperationColumnDesc("operationcol"), row, items);
                fireList(p -> p.packageData(cell));
                cells.add("operationcol=" + items.stream().filter(OperationColItem::isVisible)
                        .map(OperationColItem::getOperationKey).collect(Collectors.toList()));
            }
            Host.log("row " + row.getPkValue() + ": " + String.join(", ", cells));
        }
    }

    /** The user selects rows (by id) of the list; the focus row is given or the first. */
    public void select(List<Object> pks, Object focusPk) {
        selected = new ListSelectedRowCollection();
        allRows().stream().filter(r -> pks.contains(r.getPrimaryKeyValue())).forEach(selected::add);
        focus = focusPk != null ? focusPk : pks.isEmpty() ? null : pks.get(0);
    }

    /** The rows the list shows, each with its row key. */
    public ListSelectedRowCollection allRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject org = row.getDynamicObject("org");
            all.add(new ListSelectedRow(row.getPkValue(), i, org == null ? null : (Long) org.getPkValue(),
                    row.getString("billno"), row.getString("billstatus")));
        }
        return all;
    }

    /** The user clicks the link of a cell: the plug-ins first; if none cancels, the bill opens. */
    public void hyperlink(String fieldName, Object pk) {
        focus = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.VIEW);
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(parameter);
            fireList(p -> p.beforeShowBill(event));
            showForm(parameter);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.stream().filter(r -> Objects.equals(r.getPrimaryKeyValue(), focus)).findFirst().orElse(null);
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    @Override
    protected List<Object> successPkIds(FormOperate operate) {
        return List.of(operate.getListSelectedData().getPrimaryKeyValues());
    }

    /** A list's toolbar clicks reach all its plug-ins. */
    @Override
    protected List<ItemClickListener> itemClickListeners() {
        return plugins.stream().filter(p -> p instanceof ItemClickListener).map(p -> (ItemClickListener) p)
                .collect(Collectors.toList());
    }

    @Override
    protected void execute(String type, String opKey) {
        if ("refresh".equals(type)) {
            load();
        } else if ("close".equals(type)) {
            close();
        }
    }
}
