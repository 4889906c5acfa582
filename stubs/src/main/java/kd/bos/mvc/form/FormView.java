// Stand-in for the platform's form view: holds the show parameter, the model, the plug-ins and the controls,
// and prints every effect that a user would see through host.Host.log.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
            "kd.bos.form.field.", "kd.bos.list."};

    protected final JSONObject meta;
    protected final FormShowParameter showParameter;
    protected final IFormView parent;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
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

    @Override
    public void close() {
        Host.log("close " + showParameter.getFormId());
    }
}
