// Stand-in for the host platform: the design-time description of a field's column in an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    @Override
    protected String getType() {
        return "entryfieldap";
    }
}
