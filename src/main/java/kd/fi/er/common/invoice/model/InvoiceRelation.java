/*
 * Records one expense detail or invoice entry, seen from the main view, with the entry ids on the
 * other side and how many items link on each side.
 */
package kd.fi.er.common.invoice.model;

import java.util.HashSet;
import java.util.Set;

import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * 一条费用明细（或一张发票）与另一方的关系
 */
public class InvoiceRelation {

    private final RelationMainView mainView;
    private final Long mainViewId;
    /**
     * Starts empty and is filled through its getter after construction; each id is held once.
     */
    private final Set<Long> otherViewIds = new HashSet<>();
    /**
     * Stays null until setRelationEnum is called.
     */
    private ItemInvoiceRelationEnum relationEnum;

    public InvoiceRelation(RelationMainView mainView, Long mainViewId) {
        this.mainView = mainView;
        this.mainViewId = mainViewId;
    }

    public RelationMainView getMainView() {
        return mainView;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    /** 另一方（发票或费用明细）的分录 id */
    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    public ItemInvoiceRelationEnum getRelationEnum() {
        return relationEnum;
    }

    public void setRelationEnum(ItemInvoiceRelationEnum relationEnum) {
        this.relationEnum = relationEnum;
    }
}
