// Stand-in for the host platform: one link of a write-back: the target entity key (bill or entry) and the source entity key it links to.
package kd.bos.entity.botp;

public class LinkSetItemElement {

    private final String parentEntityKey;
    private final String sourceEntityKey;

    public LinkSetItemElement(String parentEntityKey, String sourceEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.sourceEntityKey = sourceEntityKey;
    }

    /** The key of the target bill's entity (the bill itself or an entry) whose rows are linked. */
    public String getParentEntityKey() {
        return parentEntityKey;
    }

    /** The key of the source bill's entity (the bill itself or an entry) the rows come from. */
    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    @Override
    public String toString() {
        return parentEntityKey + " <- " + sourceEntityKey;
    }
}
