// Stand-in for the host platform: a write-back is about to read a source bill; a plug-in adds the source fields it needs.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.entity.MainEntityType;

public class BeforeReadSourceBillEventArgs {

    private final MainEntityType srcMainType;
    private final List<String> fieldKeys;

    public BeforeReadSourceBillEventArgs(MainEntityType srcMainType, List<String> fieldKeys) {
        this.srcMainType = srcMainType;
        this.fieldKeys = fieldKeys;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
