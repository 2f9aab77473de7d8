/*
 * Drives the mobile card form of the asset reimbursement bill. It empties the asset entry on a new
 * bill and again whenever assettype changes. It refreshes the asset total label after data binding
 * and after that change.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 *
 * 对公报账单-资产报账单（移动端卡片类）
 *
 *
 */
public class PublicReimAssetBillEditMobilePlugin extends AbsPublicReimAssetBillEdit {

    /**
     * 新建页面打开时，清空资产信息分录
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Any rows created for the new bill are removed, so asset entry starts empty.
        getModel().deleteEntryData("assetentry");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAssetLabel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("assettype".equals(e.getProperty().getName())) {
            // Rows entered under the old asset type are discarded, and the total is recomputed.
            getModel().deleteEntryData("assetentry");
            setAssetLabel();
        }
    }

    /**
     * 设置头部合计信息
     */
    private void setAssetLabel() {
        // The label is updated only on layouts that contain it. It shows the sum of
        // assetcurrexpenseamount in the bill currency.
        if (this.getControl("label_asset_amount") != null) {
            // 资产信息
            CommonViewControlUtil.setAmountToLabel(getModel(), this.getView(), "assetentry",
                    "assetcurrexpenseamount", "label_asset_amount", (DynamicObject)getModel().getValue("currency"));
        }
    }

}
