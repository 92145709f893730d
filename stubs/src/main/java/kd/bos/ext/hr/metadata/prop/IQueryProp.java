// Stand-in for the host platform: marks HR person-lookup base-data fields (no field of the stand-in metadata is one).
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {

    String getBaseEntityId();
}
