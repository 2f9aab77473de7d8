// Stand-in for the host platform: an organisation field (base data bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp() {
        setBaseEntityId("bos_org");
    }
}
