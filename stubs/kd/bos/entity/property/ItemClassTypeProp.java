// Stand-in for the host platform: the drop-down that picks the base-data type of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
