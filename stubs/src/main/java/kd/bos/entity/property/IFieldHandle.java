// Stand-in for the host platform: a property that can become a template column.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isImportable();

    boolean isExportable();
}
