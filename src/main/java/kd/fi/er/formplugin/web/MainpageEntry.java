/*
 * Fills a mobile bill's entry grid with the people returned by TripReportUtil and lets the user
 * open chats with them. afterCreateNewData copies each map of the ordered list into one grid row
 * and writes the head count into label_count. It then shows either the grid and button or the
 * empty-state flex and image, depending on whether the list has entries. A click on buttonap joins
 * the useropenid of every grid row into one group chat request. A row double-click sends only that
 * row's useropenid; both paths pass a parameter map to YzjContextMenuClickPlugin's createAndChat
 * call bound to this view.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.fi.er.formplugin.util.TripReportUtil;

import org.apache.commons.lang.StringUtils;

public class MainpageEntry extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Key of the entry grid shared by the row-click registration, the fill in afterCreateNewData
     * and both chat helpers.
     */
    protected final static String ENTRY_NAME = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Both registrations are needed for click and entryRowDoubleClick to be called at all.
        this.addClickListeners(new String[]{"buttonap"});
        EntryGrid entry = this.getControl(ENTRY_NAME);
        entry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // reqSize drives both the caption count and the number of grid rows, e.g. three maps give
        // the count 3 and rows 0 to 2.
        List<Map<String, String>> orderedList = new TripReportUtil().getOrderedList(false);
        int reqSize = orderedList.size();
        this.<Label>getControl("label_count").setText(String.format(ResManager.loadKDString("%s人", "MainpageEntry_0", "fi-er-formplugin"), reqSize));
        if (reqSize > 0) {
            IDataModel thisModel = this.getModel();
            // Old rows are cleared first so the grid holds exactly reqSize rows whose indexes
            // match the list positions used by setValue below.
            thisModel.deleteEntryData(ENTRY_NAME);
            thisModel.batchCreateNewEntryRow(ENTRY_NAME, reqSize);
            for (int i = 0; i < reqSize; i++) {
                // Name, position and city come from keys with a textfield_ prefix while the model
                // fields lack it; a key absent from a map yields null and leaves that field empty.
                thisModel.setValue("picturefield", orderedList.get(i).get("picturefield"), i);
                thisModel.setValue("name", orderedList.get(i).get("textfield_name"), i);
                thisModel.setValue("position", orderedList.get(i).get("textfield_position"), i);
                thisModel.setValue("dept", orderedList.get(i).get("dept"), i);
                thisModel.setValue("city", orderedList.get(i).get("textfield_city"), i);
                thisModel.setValue("useropenid", orderedList.get(i).get("useropenid"), i);
            }
            // With no people, the grid and chat button are hidden, so the group chat can only be
            // started when rows exist.
            this.getView().setVisible(true, new String[]{ENTRY_NAME, "buttonap"});
            this.getView().setVisible(false, new String[]{"flex_quesheng", "image_quesheng"});
        } else {
            this.getView().setVisible(false, new String[]{ENTRY_NAME, "buttonap"});
            this.getView().setVisible(true, new String[]{"flex_quesheng", "image_quesheng"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only buttonap is handled; clicks on any other registered control fall through the
        // default branch.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "buttonap":
                chatYZJ();
                break;
            default:
                break;
        }

    }

    private void chatYZJ() {
        YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
        yzj.setView(this.getView());
        Map<String, Object> mData = new HashMap<>();
        // openId carries the comma-joined ids from getOpenIds; userName and draft are localized
        // texts for the group chat and chattype selects the chat mode.
        mData.put("openId", getOpenIds());
        mData.put("userName", ResManager.loadKDString("一键慰问群", "MainpageEntry_1", "fi-er-formplugin"));
        mData.put("draft", ResManager.loadKDString("同志们辛苦了", "MainpageEntry_2", "fi-er-formplugin"));
        mData.put("chattype", "chat_pc");
        yzj.yzjInterface("createAndChat", mData);
    }

    private String getOpenIds() {
        DynamicObjectCollection reqInfos = getModel().getEntryEntity(ENTRY_NAME);
        // The set drops duplicates and does not keep row order, so rows a, b, a give "a,b" or
        // "b,a".
        Set<String> userOpenIdSet = reqInfos.stream().map(d -> d.getString("useropenid"))
                .collect(Collectors.toSet());
        // An empty grid gives null rather than an empty string.
        String result = null;
        if (!userOpenIdSet.isEmpty()) {
          result = StringUtils.join(userOpenIdSet, ",");
        }
        return result;
    }


    @Override
    public void entryRowDoubleClick(RowClickEvent event) {
        int index = event.getRow();
        // The double-clicked row index selects the row entity whose openid opens a one-to-one
        // chat.
        DynamicObject currentRowData = this.getModel().getEntryRowEntity(ENTRY_NAME, index);
        String useropenid = currentRowData.getString("useropenid");
        singleChatYZJ(useropenid);
    }

    private void singleChatYZJ(String OpenId) {
        YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
        yzj.setView(this.getView());
        Map<String, Object> mData = new HashMap<>();
        mData.put("openId", OpenId);
        // The single chat sends an empty userName and no draft text.
        mData.put("userName", "");
        mData.put("chattype", "chat_pc");
        yzj.yzjInterface("createAndChat", mData);
    }

}
