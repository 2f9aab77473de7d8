// Stand-in for the host platform: an operation is about to read its bills; a plug-in adds the fields it needs.
package kd.bos.entity.plugin.args;

import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
