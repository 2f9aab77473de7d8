package kd.fi.er.formplugin.mobile;

import java.util.List;

/**
 * One tab of a mobile bill list: its control key, the bill statuses it lists and its caption.
 */
public class MobileListStateInfo {

    private final String tabNum;
    private final List<String> stateList;
    private final MultiLang tabName;

    public MobileListStateInfo(String tabNum, List<String> stateList, MultiLang tabName) {
        this.tabNum = tabNum;
        // The list is stored as given, not copied, so the caller's later changes show in this tab.
        this.stateList = stateList;
        this.tabName = tabName;
    }

    public String getTabNum() {
        return tabNum;
    }

    public List<String> getStateList() {
        return stateList;
    }

    public String getTabName() {
        // A tab built without a caption shows an empty one.
        return tabName == null ? "" : tabName.getValue();
    }
}
