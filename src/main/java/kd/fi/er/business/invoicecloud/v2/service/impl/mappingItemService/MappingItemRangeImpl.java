/*
 * Works out which expense or trip items an invoice line may map to. Items usable by the bill's
 * organization are loaded from the item entity of the bill type, then matched by name against the
 * line's goods name and against the key of its invoice type. The mapping service also calls the
 * static helpers directly. Name matching splits a goods name into its "*category*" prefix and the
 * pure name, and prefers exact name matches over partial ones.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * 按发票类型与明细名称确定可选的项目范围
 */
public class MappingItemRangeImpl {

    /**
     * 确定项目范围的发票因素：发票类型与明细名称
     */
    public static class ExpRangeFactor {

        private final String invoiceType;
        private final String goodsName;

        public ExpRangeFactor(String invoiceType, String goodsName) {
            this.invoiceType = invoiceType;
            this.goodsName = goodsName;
        }

        public String getInvoiceType() {
            return invoiceType;
        }

        public String getGoodsName() {
            return goodsName;
        }
    }

    private final MappingItemWithOrgInvoiceServiceImp.BillType billType;
    private final ExpRangeFactor factor;
    private final DynamicObject bill;

    public MappingItemRangeImpl(MappingItemWithOrgInvoiceServiceImp.BillType billType, ExpRangeFactor factor,
                                DynamicObject bill) {
        this.billType = billType;
        this.factor = factor;
        this.bill = bill;
    }

    /**
     * 可选项目的 id；没有可匹配的项目时返回 null，表示不限制
     */
    public Set<Long> getItemIds() {
        // With no factor there is no restriction, so the result is null.
        if (factor == null) {
            return null;
        }
        // getOrgId may return null; in that case loadOrgItems queries without an organization
        // filter.
        List<DynamicObject> items = loadOrgItems(billType, getOrgId(bill));
        Set<Long> ids = new LinkedHashSet<>();
        // Both lookups use non-precise matching. The union keeps insertion order, so goods-name
        // matches come before invoice-type matches.
        if (StringUtils.isNotBlank(factor.getGoodsName())) {
            ids.addAll(matchItemIds(items, factor.getGoodsName(), false));
        }
        if (StringUtils.isNotBlank(factor.getInvoiceType())) {
            ids.addAll(matchItemIds(items, typeName(factor.getInvoiceType()), false));
        }
        // An empty result becomes null, the same value returned when there is no factor.
        return ids.isEmpty() ? null : ids;
    }

    /**
     * 单据的费用承担公司，没有时取公司
     */
    static Long getOrgId(DynamicObject bill) {
        if (bill == null) {
            return null;
        }
        // "costcompany" is checked before "company". If a key is present but does not hold an
        // object with a Long primary key, the check moves on to the next key.
        for (String key : new String[] {"costcompany", "company"}) {
            if (bill.containsProperty(key)) {
                Object org = bill.get(key);
                if (org instanceof DynamicObject) {
                    Object pk = ((DynamicObject) org).getPkValue();
                    if (pk instanceof Long) {
                        return (Long) pk;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 组织可用的项目
     */
    static List<DynamicObject> loadOrgItems(MappingItemWithOrgInvoiceServiceImp.BillType billType, Long orgId) {
        String entity = billType.getItemEntity();
        List<QFilter> filters = new ArrayList<>(2);
        // A null or zero org id, or a null filter from the helper, means no filter is applied, and
        // every row of the item entity is queried.
        if (orgId != null && orgId != 0L) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id,number,name",
                filters.toArray(new QFilter[0]));
        // Copies the query result into a new modifiable list.
        return new ArrayList<>(rows);
    }

    /**
     * 发票明细名称去掉税收分类前缀，例如 "*餐饮服务*餐费" 为 "餐费"
     */
    static String pureGoodsName(String goodsName) {
        if (goodsName == null) {
            return "";
        }
        String name = goodsName.trim();
        if (name.startsWith("*")) {
            int end = name.indexOf('*', 1);
            // If there is no closing star, as in "*abc", indexOf returns -1 and the whole trimmed
            // name is returned.
            if (end > 0) {
                return name.substring(end + 1).trim();
            }
        }
        return name;
    }

    /**
     * 税收分类，例如 "*餐饮服务*餐费" 为 "餐饮服务"
     */
    static String goodsCategory(String goodsName) {
        if (goodsName == null) {
            return "";
        }
        String name = goodsName.trim();
        if (name.startsWith("*")) {
            int end = name.indexOf('*', 1);
            if (end > 0) {
                return name.substring(1, end).trim();
            }
        }
        // A name without the star prefix has no category and yields "", not the name itself.
        return "";
    }

    static String typeName(String invoiceType) {
        if (StringUtils.isBlank(invoiceType)) {
            return "";
        }
        // The enum key of the invoice type is returned, and callers match it against item names.
        return InvoiceTypeEnum.getByValue(invoiceType).getKey();
    }

    /**
     * 按名称匹配项目：精确匹配只比较名称相等；否则名称相等优先，其次是名称互相包含或与税收分类相同
     */
    static Set<Long> matchItemIds(List<DynamicObject> items, String goodsName, boolean precise) {
        Set<Long> exact = new LinkedHashSet<>();
        Set<Long> like = new LinkedHashSet<>();
        String pure = pureGoodsName(goodsName);
        String category = goodsCategory(goodsName);
        // If both parts are blank, as with null or "**" (pure is substring(2) and category is
        // substring(1,1)), the method returns an empty set at once.
        if (StringUtils.isBlank(pure) && StringUtils.isBlank(category)) {
            return exact;
        }
        for (DynamicObject item : items) {
            String name = item.getString("name");
            if (StringUtils.isBlank(name)) {
                continue;
            }
            long id = item.getLong("id");
            // Example for "*餐饮服务*餐费" against items named "餐费" and "餐饮": "餐费" equals the pure name
            // and counts as exact, while "餐饮" is contained in the category and counts as like. The
            // result is only the exact set, {餐费}.
            if (name.equals(pure) || name.equals(category)) {
                exact.add(id);
            } else if (!precise && ((StringUtils.isNotBlank(pure) && (pure.contains(name) || name.contains(pure)))
                    || (StringUtils.isNotBlank(category) && (category.contains(name) || name.contains(category))))) {
                like.add(id);
            }
        }
        // Partial matches are used only when nothing matched exactly. In precise mode the like set
        // stays empty.
        return exact.isEmpty() ? like : exact;
    }
}
