// Stand-in for the host platform's main entity type: a bill, basedata or form, read from
// metadata, with its app, its plug-ins and the plug-ins of its operations.
package kd.bos.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Map<String, Object> metadata;

    public MainEntityType(String name, Map<String, Object> metadata) {
        super(name);
        this.metadata = metadata;
    }

    public String getAppId() {
        return (String) metadata.get("app");
    }

    /** new instances of the form's plug-ins (operation null) or of an operation's plug-ins */
    @SuppressWarnings("unchecked")
    public <T> List<T> createPlugins(String operation) {
        Object names = operation == null ? metadata.get("plugins")
                : ((Map<String, Object>) metadata.getOrDefault("operations", Collections.emptyMap())).get(operation);
        return EntityMetadataCache.newInstances((List<String>) names);
    }

    @Override
    public String toString() {
        return getName();
    }
}
