// Stand-in for the host platform: marks a property that is a field a user edits (plain or base-data field).
package kd.bos.entity.property;

public interface IFieldHandle {
}
