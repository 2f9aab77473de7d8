// Stand-in for the host platform.
package kd.bos.form.field;

/** A user field; may list the users of sub-organisations too. */
public class UserEdit extends BasedataEdit {
    public void setIsIncludeAllSub(boolean includeAllSub) {
        putProperty("includeAllSub", includeAllSub);
    }
}
