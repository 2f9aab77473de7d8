/*
 * Runs a list picker of billing pool invoices for a reimbursement form. setFilter limits the rows
 * by bill status, remaining balance and the current user, and it adds more rules from that
 * company's pool configuration when the caller passes a cost company. When the OK button is
 * clicked, beforeClick loads the picked rows in full, and convertToJson maps each one into an
 * InvoiceVO with its line items. The result goes back to the parent view as a JSON object whose
 * invoiceData key holds the invoice array, and then the picker closes. The caller steers the list
 * through the custom parameters costcompany, billingpoolIds and billpayerid on the form's show
 * parameter.
 */
package kd.fi.er.formplugin.billingpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class BillingPoolSelectPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(BillingPoolSelectPlugin.class);

    private static final String TAX_RATE = "basealltaxrate";


    private static final String checkResult = "validatemessage";
    /**
     * 验证状态
     */
    private static final String checkStatus = "ie_validatest";

    /**
     * 发票是否修改
     */
    private static final String isModified = "invoiceischange";

    /**
     * 客户身份证号
     */
    private static final String idCard = "customeridnumber";

    /**
     * 乘机人姓名
     */
    private static final String passenger = "passengername";

    /**
     * 座位等级
     */
    private static final String seatGrade = "seatgrade";
    /**
     * 车次名
     */
    private static final String flightOrTrainNum = "flighttrainnums";
    /**
     * 出发城市(省)
     */
    private static final String startProvince = "istartprovince";
    /**
     * 到达城市(省)
     */
    private static final String destProvince = "idestprovince";
    /**
     * 出发城市
     */
    private static final String startCity = "istartcity";
    /**
     * 到达城市
     */
    private static final String destCity = "idestcity";


    private static final String isOffset = "offset_invoice";

    public BillingPoolSelectPlugin() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeClick would not be raised for the OK button.
        this.addClickListeners(new String[]{"btnok"});
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Builds one QFilter for the list: a fixed base first, then conditions driven by the caller
     * and by the pool configuration, all passed on as a single custom filter.
     */
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Base rule for every row: status E or J and a positive original balance, so invoices with
        // no balance left never show.
        QFilter filter = new QFilter("billstatus", "in", Arrays.asList("E", "J"));
        filter.and("oribalanceamount",">",0);
        RequestContext reqContext = RequestContext.get();

        Long currentUserId = reqContext.getCurrUserId();
        // The current user must be the applier or one of the values in the multi-valued
        // projectower field.
        QFilter userFilter = new QFilter("applier.id", "=", currentUserId);
        userFilter.or("projectower.fbasedataid.id", "=", currentUserId);
        filter.and(userFilter);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a cost company, the picker adds billstatus = Z1. Together with the E/J condition
        // no row can match, so the list stays empty.
        if (null != customParams && null != customParams.get("costcompany")) {
            String pk = customParams.get("costcompany").toString();
            if (customParams.containsKey("billingpoolIds")) {
                // Ids already taken by the calling bill are excluded, so the same invoice can't be
                // picked twice.
                filter.and("id", "not in", customParams.get("billingpoolIds"));
            }
            //查询是否跨公司报销的配置
            List<BillingPoolConfigModel> poolConfigs = BillingPoolConfigUtils.queryPoolConfigs(Long.valueOf(pk));
            if(!poolConfigs.isEmpty()){
                // Only the first configuration returned is consulted. An empty result skips all
                // company-specific rules.
                BillingPoolConfigModel configModel = poolConfigs.get(0);
                if (configModel.canImport() || configModel.canManualAdd()) {
                    // When the config ties the seller to the payer and a payer id was passed, the
                    // seller org must equal that id or be empty.
                    if (configModel.equalWl() && customParams.containsKey("billpayerid")) {
                        QFilter wlFilter = new QFilter("sellerorg.id", "=", customParams.get("billpayerid"));
                        wlFilter.or(QFilter.isNull("sellerorg.id"));
                        filter.and(wlFilter);
                    }
                    // With equalCostCompany, the invoice's cost company must equal the passed one,
                    // parsed as a long.
                    if(configModel.equalCostCompany()) {
                        filter.and("costcompany", "=", Long.parseLong(pk));
                    }
                }
                // Date limits apply only when manual add is allowed and the control type is
                // STRICT_CONTROL. Any other type leaves dateFilters empty, so the reduce below
                // yields nothing and no date condition is added.
                if(configModel.canManualAdd()) {
                    LocalDate now = LocalDate.now();
                    int currentYear = now.getYear();
                    // firstDayOfYear is fixed before currentYear may be bumped below, so it always
                    // marks 1 January of this year.
                    LocalDate firstDayOfYear = LocalDate.of(currentYear, 1, 1);
                    List<QFilter> dateFilters = new ArrayList<>();

                    // 有效期管控： 严格管控有效期
                    if ("STRICT_CONTROL".equals(configModel.getCtlType())) {
                        // 1.手工添加时，有效的发票才能被选中
                        // 2.当前配置有效期跨年度时： 如果截止月份的下月1日早于当前日期，则只查询本年度1.01起的发票
                        int periodDay = configModel.getPeriod();
                        // The invoice must be no older than the configured period; for example, a
                        // period of 90 keeps invoices dated within the last 90 days.
                        LocalDate startPeriod = now.minusDays(periodDay);
                        dateFilters.add(new QFilter("invoicedate", ">=", startPeriod));
                        if (configModel.isCrossYear()) {
                            int month = configModel.getUpToMonth();
                            // A cutoff month of 12 rolls over to 1 January of next year, which is
                            // never before today, so a December cutoff never adds the year limit.
                            // For a cutoff month of 4 the check date is 1 May of this year, and
                            // once today is later than that, only this year's invoices remain.
                            if (month == 12) {
                                month = 0;
                                currentYear++;
                            }
                            // 截止月份总是从1号开始算，如果不是，统一算作1号
                            LocalDate upToMonth = LocalDate.of(currentYear, month + 1, 1);
                            if (upToMonth.isBefore(now)) {
                                dateFilters.add(new QFilter("invoicedate", ">=", firstDayOfYear));
                            }
                        } else {
                            // Without a cross-year setting, the year limit always applies on top
                            // of the period limit.
                            dateFilters.add(new QFilter("invoicedate", ">=", firstDayOfYear));
                        }
                    }
                    // All gathered date conditions are joined with AND. The combined condition
                    // also lets through invoices that have no invoice date.
                    Optional<QFilter> dateFilter = dateFilters.stream().reduce((pre, nex) -> pre.and(nex));
                    dateFilter.ifPresent(item -> filter.and(item.or(QFilter.isNull("invoicedate"))));
                }
            }
        } else {
            filter.and("billstatus", "=", "Z1");
        }

        e.addCustomQFilter(filter);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only Control sources are inspected. The btnok key triggers the return, and other clicks
        // pass through unchanged.
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "btnok")) {
                // Selected rows carry only primary keys. These are cast to Long and used to reload
                // the full er_billingpool objects before conversion.
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Long[] billIds = selectedRows.stream().map(b -> (Long) b.getPrimaryKeyValue()).toArray(Long[]::new);
                DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_billingpool");
                DynamicObject[] bills = BusinessDataServiceHelper.load(billIds, entityType);
                // The parent receives an object with an invoiceData array. With nothing selected,
                // that array is empty.
                this.getView().returnDataToParent(convertToJson(bills));
                this.getView().close();
            }
        }
    }


    /**
     * Builds one InvoiceVO per bill in array order. A null or empty array produces an empty list,
     * never null.
     */
    private JSONObject convertToJson(DynamicObject[] bills) {
        List<InvoiceVO> invoices = null;
        if (null != bills && bills.length > 0) {
            invoices = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                InvoiceVO invoice = new InvoiceVO();
                //卖家单位名称
                DynamicObject seller = bill.getDynamicObject("sellerorg");
                if (null != seller) {
                    invoice.setSalerName(seller.getString("name"));
                }
                //不含税金额
                invoice.setInvoiceMoney(bill.getString("invoicenotaxamount"));
                // Reads the same untaxed amount property as the string money field above, here
                // kept as a BigDecimal.
                invoice.setInvoiceAmount(bill.getBigDecimal("invoicenotaxamount"));
                //来源系统
                invoice.setProxyMark(bill.getString("proxymark"));
                //下载地址
                invoice.setDownloadUrl(bill.getString("invaddr"));
                //备注
                invoice.setRemark(bill.getString("remark_invoice"));
                //勾选标记
                invoice.setAuthenticateFlag(1);
                //验证状态
                invoice.setCheckStatus(bill.getString("ie_validatest"));
                //卖主单位税号
                invoice.setSalerTaxNo(bill.getString("salertaxno_h"));
                //发票类型
                DynamicObject invoicetype = bill.getDynamicObject("invoicetype");
                if (null != invoicetype) {
                    invoice.setInvoiceType(invoicetype.getString("number"));
                }
                //发票号
                invoice.setInvoiceNo(bill.getString("invoiceno"));
                // When the invoice type number equals the value of InvoiceTypeEnum.key_19, the
                // invoice number is also copied into the tax-paid proof number. This check must
                // run after both type and number have been set on the VO.
                boolean isTaxPaymentCert = StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_19.getValue());
                if (isTaxPaymentCert) {
                    //完税证明发票号
                    invoice.setTaxPaidProofNo(invoice.getInvoiceNo());
                }
                //买方地址、电话
                invoice.setBuyerAddressPhone(bill.getString("invoicebuyeraddressphone"));
                //卖方银行
                invoice.setSalerAccount(bill.getString("selleropenbank"));
                //金额合计 totalamount
                invoice.setAmount(bill.getBigDecimal("totalamount"));
                //买方纳税人识别号
                invoice.setBuyerTaxNo(bill.getString("buyertaxno"));
                //验证结果
                invoice.setValidateMessage(bill.getString("validatemessage"));
                //发票日期
                invoice.setInvoiceDate(bill.getDate("invoicedate"));
                //买方名称
                DynamicObject buyerorg = bill.getDynamicObject("buyerorg");
                if (null != buyerorg) {
                    invoice.setBuyerName(buyerorg.getString("name"));
                }
                //发票代码
                invoice.setInvoiceCode(bill.getString("invoicecode"));

                //序列号
                String serialNo = bill.getString("serialNo");
                invoice.setSerialNo(serialNo);
                //价税合计
                invoice.setTotalAmount(bill.getBigDecimal("totalamount"));
                //卖方地址、电话
                invoice.setSalerAddressPhone(bill.getString("invoiceselleraddressphone"));
                //买方银行
                invoice.setBuyerAccount(bill.getString("buyeropenbank"));
                //税费明细
                invoice.setTaxDetails(bill.getString("taxdetails"));
                //税额
                invoice.setTaxAmount(bill.getBigDecimal("taxamount_invoice"));
                //发票状态
                invoice.setInvoiceStatus("1");
                //登机人姓名
                invoice.setPassengerName(bill.getString("passengername"));
                //机场建设费
                invoice.setAirportConstructionFee(bill.getBigDecimal("airconstfee"));
                //燃油附加费
                invoice.setFuelSurcharge(bill.getBigDecimal("invoicefuelsurcharge"));
                //其他费用
                invoice.setOtherTotalTaxAmount(bill.getBigDecimal("othertotaltaxamount"));
                //过期不报销截止时间
                invoice.setDueDate(bill.getString("expirypaydate"));
                //主键
                invoice.setBillingPoolId(bill.getLong("id"));
                //原始余额
                invoice.setOriBalanceAmount(bill.getBigDecimal("oribalanceamount"));
                invoice.setTimeGetOn(bill.getString("timegeton"));
                invoice.setTimeGetOff(bill.getString("timegetoff"));
                //处理是否支持多笔报销标识
                boolean isMultiReimburse = bill.getBoolean("ismutilreimburse");
                invoice.setMutiReimburse(isMultiReimburse);
                //处理是否可以关闭多笔报销
                DynamicObjectCollection relations = bill.getDynamicObjectCollection("voucherentity");
                // Closing multi-reimbursement is offered only when the flag is on and
                // voucherentity already holds at least one relation. Otherwise
                // canCloseMultiReimburse is left at the VO's default.
                if (isMultiReimburse && CollectionUtils.isNotEmpty(relations)) {
                    invoice.setCanCloseMultiReimburse(true);
                }
                //发票来源
                invoice.setInvoiceFrom(bill.getString("invoicefrom"));
                boolean modified = bill.getBoolean(isModified);
                // isRevise is 1 by default and becomes 2 when invoiceischange is true.
                invoice.setIsRevise("1");
                if (modified) {
                    invoice.setIsRevise("2");
                }

                //客户身份证号
                invoice.setCardNumber(bill.getString("customeridnumber"));
                //座位等级
                invoice.setSeatGrade(bill.getString("seatgrade"));
                //车次名
                String num = bill.getString("flighttrainnums");
                // The single flighttrainnums value fills both the flight number and the train
                // number.
                invoice.setFlightNum(num);
                invoice.setTrainNum(num);
                //出发到达地
                InvoiceVO.StationPosition departure = new InvoiceVO.StationPosition();
                departure.setProvince(bill.getString("istartprovince"));
                departure.setCity(bill.getString("istartcity"));
                InvoiceVO.StationPosition destination = new InvoiceVO.StationPosition();
                destination.setProvince(bill.getString("idestprovince"));
                destination.setCity(bill.getString("idestcity"));
                invoice.setDeparturePosition(departure);
                invoice.setDestinationPosition(destination);
                //行程
                String startStation = bill.getString("invoicefromcity");
                String endStation = bill.getString("invoicefromcity");
                // A trip set here is only provisional, because the from-to trip built further down
                // replaces it whenever that result is longer than one character.
                if (StringUtils.isNotBlank(startStation) && StringUtils.isNotBlank(endStation)) {
                    String trip = String.format("%s-%s", startStation, endStation);
                    invoice.setTrip(trip);
                }
                //抵扣标识
                invoice.setDeductionFlag(bill.getBoolean(isOffset) ? "1" : "0");
                //保险费
                invoice.setInsurancePremium(bill.getBigDecimal("insurancepremium"));
                // 费用所属单据状态
                invoice.setExpenseStatus("30");
                //税率
                DynamicObject taxRate = bill.getDynamicObject(TAX_RATE);
                // The header tax rate comes from the taxrate field of the linked rate record. It
                // stays unset if no rate is linked.
                if (null != taxRate) {
                    invoice.setTaxRate(taxRate.getBigDecimal("taxrate"));
                }
                //行程
                String from = bill.getString("invoicefromcity");
                String to = bill.getString("invoicetocity");
                String trip = String.format("%s-%s", from, to);
                // String.format renders a null city as "null", which is stripped here. From A and
                // to null gives "A-", which is kept; both null gives "-" of length 1, which leaves
                // any earlier trip in place.
                trip = trip.replace("null", "");
                if (trip.length() > 1) {
                    invoice.setTrip(trip);
                }
                //发票地点
                invoice.setPlace(bill.getString("invoicecity"));
                invoice.setXbrlUrl(bill.getString("isxbrl"));
                invoice.setType(bill.getString("isred"));
                invoice.setEndorsement(bill.getString("endorsement"));
                //业务类型
                DynamicObject projecttype = bill.getDynamicObject("projecttype");
                if (null != projecttype) {
                    invoice.setBusinessType(projecttype.getString("name"));
                }
                invoice.setBlockChain(bill.getString("blockchain"));
                invoice.setCustomerIdentityNum(bill.getString(idCard));
                invoice.setBillCreateTime(bill.getDate("billcreatetime"));
                //发票币种
                DynamicObject currency = bill.getDynamicObject("invoicecurrency");
                if (null != currency) {
                    invoice.setCurrencyName(currency.getString("name"));
                    // The currency name and id are filled only when a currency is linked, and the
                    // id is read through ErCommonUtils.getPk.
                    invoice.setCurrencyId(ErCommonUtils.getPk(currency));
                }
                DynamicObject country = bill.getDynamicObject("country");
                invoice.setCountryId(ErCommonUtils.getPk(country));
                invoice.setCountry(bill.getString("countrystr"));
                DynamicObjectCollection items = bill.getDynamicObjectCollection("entryentity");
                // Line items are added only when entryentity is not empty; otherwise items stay
                // unset on the VO.
                if (CollectionUtils.isNotEmpty(items)) {
                    List<InvoiceItemVO> details = new ArrayList<>();
                    for (DynamicObject item : items) {
                        InvoiceItemVO detail = new InvoiceItemVO();
                        detail.setGoodsName(item.getString("goodsname"));
                        detail.setGoodsCode(item.getString("goodscode"));
                        DynamicObject unit = item.getDynamicObject("unit");
                        if (null != unit) {
                            detail.setUnit(unit.getString("name"));
                        }
                        // taxRate is reused for each line's own rate, after the header rate has
                        // already been copied.
                        taxRate = item.getDynamicObject("invoiceitembasetaxrate");
                        if (null != taxRate) {
                            detail.setTaxRate(taxRate.getBigDecimal("taxrate"));
                        }
                        detail.setNum(item.getBigDecimal("num"));
                        detail.setDetailAmount(item.getBigDecimal("excludeamount"));
                        detail.setSpecModel(item.getString("specmodel"));
                        detail.setTaxAmount(item.getBigDecimal("invoiceitemtaxamount"));
                        // The vehicle plate is read from the bill header, so every line of one
                        // invoice carries the same plate.
                        detail.setVehPlate(bill.getString("vehplate"));
                        detail.setUnitPrice(item.getBigDecimal("unitprice"));
                        details.add(detail);
                    }
                    invoice.setItems(details);
                }
                invoices.add(invoice);
            }
        } else {
            invoices = new ArrayList<>();
        }

        JSONObject returnData = new JSONObject();
        // Serializing with fastjson and parsing back turns the VOs into plain JSON objects inside
        // a JSONArray for the view payload.
        JSONArray invoiceData = JSON.parseArray(JSON.toJSONString(invoices));
        returnData.put("invoiceData", invoiceData);
        return returnData;
    }
}
