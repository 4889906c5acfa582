// Stand-in for the platform's entity property: a name, since the data objects are schemaless.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
