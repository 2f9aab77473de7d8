// Stand-in for the host platform: a write-back is about to read the target bill; a plug-in adds the target fields it needs.
package kd.bos.entity.botp.plugin.args;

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
