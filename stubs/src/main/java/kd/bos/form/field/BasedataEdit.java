// Stand-in for the host platform's basedata field with its F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataEdit extends Control {
    private final DynamicProperty property;
    private final String appId;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(DynamicProperty property, String appId) {
        super(property.getName());
        this.property = property;
        this.appId = appId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** host side: the user opens the F7 list; null when a listener cancelled, else the records it lists */
    public List<DynamicObject> click() {
        ListShowParameter parameter = new ListShowParameter(property.getRefEntity(), appId);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        QFilter[] filters = parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return Arrays.asList(BusinessDataServiceHelper.load(property.getRefEntity(), "id", filters));
    }
}
