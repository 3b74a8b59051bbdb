// Stand-in for the host platform's property API: a field's key and its display name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getDisplayName();
}
