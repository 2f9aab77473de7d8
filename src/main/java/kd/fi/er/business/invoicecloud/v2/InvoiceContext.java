/*
 * Holds the state of one invoice import as the processing steps pass it along. This covers the
 * invoices from the cloud, the invoice and invoice-item entry objects built from them, the
 * generated expense rows, the import configuration, per-validator results, and serial numbers
 * already on the bill or removed as duplicates. Steps share it by reference, and the copy step
 * shown here appends to the lists returned by the getters, so the order in which steps run decides
 * what each one sees. Collection setters turn null into an empty collection; invoiceConfig, the
 * views and the import class can be null.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 一次发票导入的上下文：各处理服务按顺序读写其中的数据
 */
public class InvoiceContext {

    /** 发票云返回的发票 */
    private List<InvoiceVO> invoiceVOs = new ArrayList<>();
    /** 发票分录 */
    private List<InvoiceEntryBO> invoiceEntryBOs = new ArrayList<>();
    /** 发票明细分录 */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    /** 合并后生成的费用（行程）明细 */
    private List<ExpenseEntryBO> expenseEntryBOs = new ArrayList<>();
    /** 导入配置 */
    private InvoiceConfig invoiceConfig = new InvoiceConfig();
    /** 校验结果，按校验器区分 */
    private Map<String, InvoiceProcessResult> invoiceResult = new LinkedHashMap<>();
    /** 选中的费用明细 */
    private List<DynamicObject> selectItem = new ArrayList<>();
    /** 当前单据已绑定的发票序列号 */
    private Set<String> currentPageInvoiceSerialNos = new HashSet<>();
    /** 被移除（重复）的发票序列号 */
    private Set<String> removedSerialNos = new HashSet<>();
    /** 是否需要为发票明细映射费用项目 */
    private boolean mapExpenseItem = true;
    /**
     * The form the import runs on; getExtView falls back to it.
     */
    private IFormView view;
    /**
     * Optional separate form holding the invoices; it is read through getExtView, which
     * substitutes view when it is null.
     */
    private IFormView extView;
    private Class<?> importInvoiceClass;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        // Copies the given list, unlike the other collection setters, so later changes to the
        // caller's list do not reach the context.
        this.invoiceVOs = invoiceVOs == null ? new ArrayList<>() : new ArrayList<>(invoiceVOs);
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return invoiceEntryBOs;
    }

    public void setInvoiceEntryBOs(List<InvoiceEntryBO> invoiceEntryBOs) {
        // Keeps the caller's list itself, so steps that add entries through the getter also change
        // that list.
        this.invoiceEntryBOs = invoiceEntryBOs == null ? new ArrayList<>() : invoiceEntryBOs;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs == null ? new ArrayList<>() : invoiceItemEntryBOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public void setExpenseEntryBOs(List<ExpenseEntryBO> expenseEntryBOs) {
        this.expenseEntryBOs = expenseEntryBOs == null ? new ArrayList<>() : expenseEntryBOs;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public void setInvoiceConfig(InvoiceConfig invoiceConfig) {
        // Null is accepted here, unlike in the collection setters, and getInvoiceConfig would then
        // return null.
        this.invoiceConfig = invoiceConfig;
    }

    public Map<String, InvoiceProcessResult> getInvoiceResult() {
        // Has no setter: the map is created once, keeps insertion order and is filled through this
        // getter.
        return invoiceResult;
    }

    public List<DynamicObject> getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(List<DynamicObject> selectItem) {
        this.selectItem = selectItem == null ? new ArrayList<>() : selectItem;
    }

    public Set<String> getCurrentPageInvoiceSerialNos() {
        return currentPageInvoiceSerialNos;
    }

    public void setCurrentPageInvoiceSerialNos(Set<String> currentPageInvoiceSerialNos) {
        this.currentPageInvoiceSerialNos = currentPageInvoiceSerialNos == null ? new HashSet<>() : currentPageInvoiceSerialNos;
    }

    public Set<String> getRemovedSerialNos() {
        // Also created once with no setter; entries are added through the getter.
        return removedSerialNos;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        // CopyInvoiceVOToInvoiceEntryBOServiceImpl overwrites this at the end of its run, so a
        // value set before that step does not survive it.
        this.mapExpenseItem = mapExpenseItem;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** 发票所在的单据界面；没有单独设置时即为当前界面 */
    public IFormView getExtView() {
        return extView == null ? view : extView;
    }

    public void setExtView(IFormView extView) {
        this.extView = extView;
    }

    public Class<?> getImportInvoiceClass() {
        return importInvoiceClass;
    }

    public void setImportInvoiceClass(Class<?> importInvoiceClass) {
        this.importInvoiceClass = importInvoiceClass;
    }
}
