// Stand-in for the host platform: the source fields to read are known; a plug-in adds the fields it needs.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        if (fieldKey != null && !srcFields.contains(fieldKey)) {
            srcFields.add(fieldKey);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
