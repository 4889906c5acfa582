// Stand-in for the platform's data model: holds the form's data object, loaded from the store or new. Setting a
// value prints it, resolves an id given for a reference field (the form metadata's "refs": field to entity) and,
// outside beginInit/endInit, fires propertyChanged on the form's plug-ins when the value changed.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Values the platform keeps for one model's life (e.g. "isChangingMainOrg" while the main org changes);
     *  nothing on this host changes a main org. */
    private final Map<String, Object> contextVariables = new HashMap<>();

    public Object getContextVariable(String key) {
        return contextVariables.get(key);
    }

    protected DynamicObject dataEntity;
    private FormView view;
    private boolean initializing;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void setView(FormView view) {
        this.view = view;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDataEntityType() {
        return dataEntity.getDynamicObjectType();
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return entryOf(name).get(rowIndex).get(name);
    }

    /** A field of an entry that the metadata declares is set in the entry's current row. */
    @Override
    public void setValue(String name, Object value) {
        String entry = dataEntity.containsProperty(name) ? null : declaredEntryOf(name);
        if (entry != null) {
            setValue(name, value, getEntryCurrentRowIndex(entry));
        } else {
            set(dataEntity, name, value, 0, name);
        }
    }

    private String declaredEntryOf(String field) {
        JSONObject entries = view.getMeta().getJSONObject("entries");
        return entries == null ? null : entries.keySet().stream().filter(e -> entries.getJSONArray(e).contains(field))
                .findFirst().orElse(null);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObjectCollection entry = entryOf(name);
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds " + name);
        }
        set(entry.get(rowIndex), name, value, rowIndex,
                entry.getDynamicObjectType().getName() + "[" + rowIndex + "]." + name);
    }

    private void set(DynamicObject target, String name, Object value, int rowIndex, String label) {
        Object old = target.get(name);
        Object resolved = old instanceof OrmLocaleValue && value instanceof String
                ? new OrmLocaleValue((String) value) : Host.typed(view.getMeta(), name, resolve(name, value));
        target.set(name, resolved);
        dataEntity.getDataEntityState().setBizChanged(name, true);
        Host.log("value " + label + " = " + (resolved instanceof DynamicObject ? Host.ref((DynamicObject) resolved)
                : Host.text(resolved)));
        if (!initializing && !Objects.equals(old, resolved)) {
            IDataEntityProperty property = () -> name;
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(rowIndex, target, old, resolved)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /** An id (or a data object) given for a reference field becomes the referenced row, as the platform loads
     *  base data. */
    private Object resolve(String name, Object value) {
        JSONObject refs = view.getMeta().getJSONObject("refs");
        if (refs != null && refs.containsKey(name) && value instanceof DynamicObject) {
            Object id = ((DynamicObject) value).getPkValue();
            return Store.find(refs.getString(name), new QFilter("id", "=", id)).stream().findFirst().orElse((DynamicObject) value);
        }
        if (refs != null && refs.containsKey(name) && "".equals(value)) {
            return null;
        }
        if (refs == null || !refs.containsKey(name) || !(value instanceof Number)) {
            return value;
        }
        if (((Number) value).longValue() == 0L) {
            return null;
        }
        String entity = refs.getString(name);
        return Store.find(entity, new QFilter("id", "=", value)).stream().findFirst().orElseGet(() -> {
            DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
            ref.set("id", ((Number) value).longValue());
            return ref;
        });
    }

    /** The name of the entry that holds an entry field. */
    public String entryNameOf(String field) {
        DynamicObjectCollection entry = entryOf(field);
        return entry == null ? null : entry.getDynamicObjectType().getName();
    }

    /** The entry that holds an entry field: the one the metadata's "entries" lists it under, else the one whose rows
     *  have it, else the first entry. */
    private DynamicObjectCollection entryOf(String field) {
        String declared = declaredEntryOf(field);
        if (declared != null) {
            return getEntryEntity(declared);
        }
        DynamicObjectCollection first = null;
        for (Object v : dataEntity.values().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                DynamicObjectCollection entry = (DynamicObjectCollection) v;
                if (entry.getDynamicObjectType().hasProperty(field)) {
                    return entry;
                }
                first = first == null ? entry : first;
            }
        }
        return first;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    /** The row the user works in (a scenario step that names a row). */
    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        Host.log("entry " + entryName + " cleared");
    }

    @Override
    public void setDataChanged(boolean changed) {
        if (!changed) {
            dataEntity.getDataEntityState().getBizChangedProperties().clear();
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        TableValueSetter emptyRows = new TableValueSetter();
        for (int i = 0; i < count; i++) {
            emptyRows.addRow();
        }
        return batchCreateNewEntryRow(entryName, emptyRows);
    }

    /** Appends the setter's rows to the entry, with their seq, and prints each one. */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection entry = getEntryEntity(entryName);
        int[] indexes = new int[setter.getCount()];
        for (int r = 0; r < indexes.length; r++) {
            DynamicObject row = entry.addNew();
            row.set("id", Store.newId());
            row.set("seq", (long) entry.size());
            for (String field : setter.getFields()) {
                row.set(field, resolve(field, setter.getValue(field, r)));
            }
            indexes[r] = entry.size() - 1;
            Host.log("row " + entryName + "[" + indexes[r] + "] = " + Host.text(row));
        }
        return indexes;
    }
}
