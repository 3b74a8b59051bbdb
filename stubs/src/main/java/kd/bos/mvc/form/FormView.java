// Stand-in for the host platform's form view, without a screen: opens a form from its metadata,
// runs its plug-ins, records what it shows for the host side to read, and lets the host side
// answer a confirm and run form operations.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {
    private final MainEntityType type;
    private final FormShowParameter formShowParameter;
    private final List<AbstractFormPlugin> plugins;
    private final DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private ConfirmCallBackListener openConfirm;

    private FormView(MainEntityType type) {
        this.type = type;
        this.formShowParameter = new FormShowParameter(type.getName(), type.getAppId());
        this.plugins = type.createPlugins(null);
        this.model = new DataModel(type, plugins);
        plugins.forEach(plugin -> plugin.setView(this));
    }

    /** host side: opens the form with this id */
    public static FormView open(String formId) {
        FormView view = new FormView(EntityMetadataCache.getDataEntityType(formId));
        EventObject e = new EventObject(view);
        view.plugins.forEach(plugin -> plugin.registerListener(e));
        view.plugins.forEach(plugin -> plugin.beforeBindData(e));
        view.plugins.forEach(plugin -> plugin.afterBindData(e));
        return view;
    }

    public String getEntityId() {
        return type.getName();
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            DynamicProperty property = type.findProperty(k);
            if (property != null && DynamicObjectType.isEntry(property)) {
                return new EntryGrid(k);
            }
            return property != null && property.getRefEntity() != null ? new BasedataEdit(property, type.getAppId()) : null;
        });
    }

    /** host side: what the form showed, each line "tip", "success", "message" or "confirm", then the text */
    public List<String> getShown() {
        return shown;
    }

    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    public void showMessage(String message, String detail, MessageTypes type) {
        shown.add("message: " + message + detail);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        shown.add("confirm: " + message + detail);
        openConfirm = listener;
    }

    /** host side: the user answers the open confirm */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = openConfirm;
        openConfirm = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** a headless view has no cells to redraw; the host side reads the model */
    public void updateView(String key) {
    }

    public void updateView(String key, int rowIndex) {
    }

    /** host side: the user runs a form operation; false when a plug-in cancelled it */
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey) {
        });
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        OperationResult result = new OperationResult(true);
        plugins.forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
        return result;
    }
}
