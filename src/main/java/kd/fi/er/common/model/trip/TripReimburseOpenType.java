package kd.fi.er.common.model.trip;

/**
 * The two layouts of the trip reimbursement bill, with the PC form, the mobile form and the mobile
 * add-new menu entry of each. An unknown type opens the card layout.
 */
public enum TripReimburseOpenType {
    CARD("card", "er_tripreimbursebill", "er_tripreimbursebill_mob", "mbmenuitem_reimbursement"),
    GRID("grid", "er_tripreimbill_grid", "er_tripreim_grid_mb", "menu_tripreim_grid");

    private final String type;
    private final String formId;
    private final String mobFormId;
    private final String mobBtn;

    TripReimburseOpenType(String type, String formId, String mobFormId, String mobBtn) {
        this.type = type;
        this.formId = formId;
        this.mobFormId = mobFormId;
        this.mobBtn = mobBtn;
    }

    public String getFormId() {
        return formId;
    }

    public String getMobFormId() {
        return mobFormId;
    }

    public String getMobBtn() {
        return mobBtn;
    }

    public static TripReimburseOpenType getTripReimburseOpenType(String type) {
        for (TripReimburseOpenType openType : values()) {
            // Matches the code or the constant name, ignoring case, so "grid" and "GRID" both give
            // GRID. A null type matches nothing, because equalsIgnoreCase(null) is false.
            if (openType.type.equalsIgnoreCase(type) || openType.name().equalsIgnoreCase(type)) {
                return openType;
            }
        }
        // Unknown, empty and null input all open the card layout instead of failing.
        return CARD;
    }
}
