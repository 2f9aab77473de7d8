// Stand-in for the host platform: a user field (base data bos_user).
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    private int f7Style;

    public UserProp() {
        setBaseEntityId("bos_user");
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
