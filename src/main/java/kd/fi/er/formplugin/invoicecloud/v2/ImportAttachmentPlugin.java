/*
 * Keeps a bill's invoice-cloud buttons in step with its cost company and routes toolbar clicks to
 * the invoice-cloud pages. On a new bill, on bind, and when the cost company changes,
 * setInvoiceCloudEnable looks up the company's invoice-cloud setting and writes it to the enable
 * field, if the bill has one. That field's value then shows or hides the select, view, delete and
 * view-attachment items. itemClick opens the select page, the invoice list or the delete page, and
 * stops early for share bills or for an empty attachment entry. The tax number for the cost
 * company decides whether the invoice list may open.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IMobileView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 对接发票云附件组件
 */
public class ImportAttachmentPlugin extends AbstractImportInvoicePlugin {
    //选择发票
    protected static final String HEAD_IMPORT_INVOICE = "selectinvoice";
    //查看发票
    protected static final String HEAD_VIEW_INVOICE = "viewinvoice";
    //查看附件
    protected static final String HEAD_VIEW_ATTACH = "viewattach";
    //附件面板
    protected static final String ATTACHMENT_PANEL = "attachmentpanel";
    //删除附件
    protected static final String HEAD_DELETE_ATTACH = "deleteattach";
    private static final Log logger = LogFactory.getLog(ImportAttachmentPlugin.class);

    /**
     * The attachment panel key is not part of this list, so only the four toolbar items change
     * with the flag.
     */
    private void setInvoiceFunctionVisibile(Boolean visible) {
        getView().setVisible(visible, HEAD_IMPORT_INVOICE, HEAD_VIEW_INVOICE, HEAD_DELETE_ATTACH, HEAD_VIEW_ATTACH);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added only for toolbars that exist on the form, so the same plugin works
        // on forms that have either toolbar, both or neither.
        if (getControl("tbmain") != null) {
            this.addItemClickListeners(new String[]{"tbmain"});
        }
        if (getControl("bar_reim") != null) {
            this.addItemClickListeners(new String[]{"bar_reim"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //初始化:发票云启用值
        DynamicObject costCompany = this.getCostCompanyDO();
        // A new bill has no stored flag yet, so it is taken from the default cost company's
        // invoice-cloud setting.
        setInvoiceCloudEnable(costCompany);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化:发票云启用值
        Object invoiceCloudEnable = null;
        // 如果单据元数据中使用【发票云启用】字段，则动态设置发票附件组件的显隐；
        if (getModel().getDataEntityType().getProperty(invoiceCloudEnableKey()) != null) {
            // When the bill has no enable field, invoiceCloudEnable stays null and the buttons end
            // up hidden.
            invoiceCloudEnable = getModel().getValue(invoiceCloudEnableKey());
            // 校验当前单据，是否下推生成后的页面加载数据
            boolean isPush = getModel().getDataEntity().getDataEntityState().isPushChanged();
            // 如果取不到值或者，单据为下推生成的单据，初始化设置 发票云启用 字段值
            if (invoiceCloudEnable == null || isPush) {
                DynamicObject costCompany = this.getCostCompanyDO();
                setInvoiceCloudEnable(costCompany);
                // A pushed bill carries the source bill's flag, so the flag is worked out again
                // from its own cost company and then read back from the model.
                invoiceCloudEnable = getModel().getValue(invoiceCloudEnableKey());
            }
        }
        // 按发票云启用值设置发票云功能按钮的显隐
        setInvoiceFunctionVisibile(Boolean.TRUE.equals(invoiceCloudEnable));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // This runs after the parent's handling, so the skip-no-field flag set here is the value
        // left on the event.
        e.setSkipNoField(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        //查看发票：分摊单不处理，无发票附件数据时给出提示
        if (StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_INVOICE)) {
            // For share bills, clicking view invoice does nothing at all.
            if (ErEntityTypeUtils.isShareBill(entityName)) {
                return;
            }
            // The tip shows only when the form has the invoiceattachinfo entry and that entry has
            // zero rows; forms without the entry go straight on to the invoice list.
            if (this.getModel().getProperty("invoiceattachinfo") != null && (this.getView().getModel().getEntryRowCount("invoiceattachinfo") == 0)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无发票附件数据。",
                        "ImportAttachmentPlugin_1", "fi-er-business", new Object[0]));
                return;
            }
        }
        if (StringUtils.equalsIgnoreCase(itemKey, HEAD_IMPORT_INVOICE)) {
            showSelectedInvoicePage("", "1", getExtView());
        } else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_INVOICE) ||
                StringUtils.equalsIgnoreCase(itemKey, HEAD_VIEW_ATTACH)) {
            //查看发票方法逻辑
            showInvoiceList(Lists.newArrayListWithExpectedSize(0));
        } else if (StringUtils.equalsIgnoreCase(itemKey, HEAD_DELETE_ATTACH)) {
            // Deleting goes through its own page, not directly through the model.
            showDeleteAttachPage();
        }
    }

    /**
     * 值变化事件
     *
     * @param e 数据改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set row is read, so a batch change acts on its first new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(name, getCostCompanyKey())) {
            // A cleared cost company arrives as null, and setInvoiceCloudEnable then writes false.
            setInvoiceCloudEnable((DynamicObject) newValue);
            // Visibility is refreshed only when the enable field exists; otherwise the buttons
            // keep their current state.
            if (getModel().getDataEntityType().getProperty(invoiceCloudEnableKey()) != null) {
                Object invoiceCloudEnable;
                invoiceCloudEnable = getModel().getValue(invoiceCloudEnableKey());
                //按发票云启用值设置发票云功能按钮的显隐
                setInvoiceFunctionVisibile(Boolean.TRUE.equals(invoiceCloudEnable));
            }
        }
    }

    /**
     * 费用承担公司
     */
    @Override
    protected String getCostCompanyKey() {
        return "costcompany";
    }

    /**
     * 设置:发票云启用值
     */
    protected void setInvoiceCloudEnable(DynamicObject costCompany) {
        // Defaults to false, so with no cost company the bill is marked not enabled.
        boolean isEnable = false;
        if (costCompany != null) {
            isEnable = KingdeeInvoiceCloudConfig.isEnabled(((Long) costCompany.getPkValue()));
        }
        //将:发票云启用值设置到 单据字段中
        String proName = invoiceCloudEnableKey();
        // Bills without the field are left untouched, and callers read the field back only after
        // this same check.
        if (getModel().getDataEntityType().getProperty(proName) != null) {
            getModel().setValue(proName, isEnable);
        }
    }

    //发票云启用
    @Override
    protected String invoiceCloudEnableKey() {
        return "isenableinvoice";
    }


    @Override
    protected String getCloseCallBackKey() {
        // The close callback key is the same string as the select-invoice item key.
        return "selectinvoice";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Blank serial numbers are removed in place, so callers must pass a mutable list.
        // itemClick passes an empty list, which opens the viewer with no serial numbers.
        serialNos.removeIf(StringUtils::isBlank);
        // 判断是否维护了税号
        String taxRegNum = this.getTaxRegNum();
        // getTaxRegNum returns "" when there is no cost company, so that case also stops here with
        // the configuration tip.
        if (StringUtils.isBlank(taxRegNum)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先维护组织的发票云配置。", "AbstractImportInvoiceForReimPCPlugin_2",
                            "fi-er-formplugin", new Object[0]));
            return;
        }
        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, this.getModel(), serialNos, ErCommonUtils.getPk(this.getCostCompanyDO()), "1");
    }

    @Override
    public boolean isPc() {
        // This is true only when the request client is not mobile and the view is not a mobile
        // view.
        return !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView);
    }

    @Override
    public void processInvoiceVO(InvoiceContext context) {

    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = this.getCostCompanyDO();
        if (costCompanyDO == null) {
            // An empty string, not null, so isBlank in showInvoiceList catches it.
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum(((Long) costCompanyDO.getPkValue()));
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }
}
