// Stand-in for the host platform: a data entity type, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
