/*
 * Carries one invoice as delivered: parties, codes, amounts, travel details, currency and country,
 * plus a list of InvoiceItemVO lines and two nested StationPosition places. Every field is set and
 * read through plain accessors with no parsing, rounding or cross-checks, so related amounts are
 * stored exactly as given. The nested CheckStatus enum maps states to text codes, but checkStatus
 * itself stays a String, and Serializable on the nested types lets a whole invoice, items
 * included, pass through Java serialization.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 发票云返回的发票数据
 */
public class InvoiceVO implements Serializable {

    /**
     * Fixed at 1 here and in StationPosition; keep it so serialized invoices still read back after
     * compatible field additions.
     */
    private static final long serialVersionUID = 1L;

    private String salerName;
    /**
     * Text, while invoiceAmount below is a BigDecimal; the two are independent fields and nothing
     * here converts one into the other.
     */
    private String invoiceMoney;
    /**
     * BigDecimal amounts are null when absent; compare with compareTo rather than equals, because
     * new BigDecimal("10.0").equals(new BigDecimal("10.00")) is false though compareTo returns 0.
     */
    private BigDecimal invoiceAmount;
    private String proxyMark;
    private String downloadUrl;
    private String remark;
    /**
     * A primitive int, so an unset flag reads 0 and cannot be told apart from a source that sent
     * 0.
     */
    private int authenticateFlag;
    /**
     * Plain text; the nested CheckStatus gives the codes through getValue(), so a test against a
     * state looks like CheckStatus.OK.getValue().equals(getCheckStatus()), which also tolerates a
     * null status.
     */
    private String checkStatus;
    private String salerTaxNo;
    private String invoiceType;
    /**
     * invoiceNo and invoiceCode are separate strings; nothing here joins them into one key or
     * checks their format.
     */
    private String invoiceNo;
    private String taxPaidProofNo;
    private String buyerAddressPhone;
    private String salerAccount;
    private BigDecimal amount;
    private String buyerTaxNo;
    /**
     * Text only; no level is attached as in InvoiceProcessMessage, so it carries no error or
     * warning flag of its own.
     */
    private String validateMessage;
    /**
     * Mutable Date stored and returned as the same object, so calling setTime on the result of
     * getInvoiceDate changes this invoice as well.
     */
    private Date invoiceDate;
    private String buyerName;
    private String invoiceCode;
    /**
     * Another text identifier, kept apart from invoiceCode and invoiceNo and never derived from
     * them here.
     */
    private String serialNo;
    /**
     * Stored as given; nothing here derives it from other amount fields, so a mismatch with them
     * passes through unchanged.
     */
    private BigDecimal totalAmount;
    private String salerAddressPhone;
    private String buyerAccount;
    /**
     * A single string, not a list; any structure inside it is left to whoever reads it.
     */
    private String taxDetails;
    private BigDecimal taxAmount;
    private String invoiceStatus;
    private String passengerName;
    /**
     * These fee fields are separate BigDecimals, each null unless set, and none is folded into
     * totalAmount here.
     */
    private BigDecimal airportConstructionFee;
    private BigDecimal fuelSurcharge;
    private BigDecimal otherTotalTaxAmount;
    /**
     * dueDate, timeGetOn and timeGetOff stay as strings in whatever format arrived, unlike
     * invoiceDate and billCreateTime, which are Date.
     */
    private String dueDate;
    /**
     * Boxed Long, null until set, so unboxing it without a check throws NullPointerException.
     */
    private Long billingPoolId;
    private BigDecimal oriBalanceAmount;
    private String timeGetOn;
    private String timeGetOff;
    /**
     * The getter isMutiReimburse makes the bean property mutiReimburse, spelled as it stands; both
     * booleans here default to false.
     */
    private boolean mutiReimburse;
    private boolean canCloseMultiReimburse;
    private String invoiceFrom;
    /**
     * A String despite the is-prefix; its getter getIsRevise yields the bean property isRevise,
     * and it can hold any text or null.
     */
    private String isRevise;
    private String cardNumber;
    private String seatGrade;
    private String flightNum;
    private String trainNum;
    /**
     * Typed as the nested StationPosition, which must stay Serializable or serializing an invoice
     * with a position set throws NotSerializableException.
     */
    private StationPosition departurePosition;
    private StationPosition destinationPosition;
    private String trip;
    private String deductionFlag;
    private BigDecimal insurancePremium;
    private String expenseStatus;
    /**
     * Invoice-level rate held on its own; each InvoiceItemVO carries its own taxRate too, and
     * nothing keeps them in step.
     */
    private BigDecimal taxRate;
    private String place;
    private String xbrlUrl;
    /**
     * type and invoiceType are two separate text fields with no link between them in this class.
     */
    private String type;
    private String endorsement;
    private String businessType;
    private String blockChain;
    private String customerIdentityNum;
    /**
     * Another mutable Date handed out by reference, like invoiceDate.
     */
    private Date billCreateTime;
    private String currencyName;
    /**
     * currencyId and currencyName, like countryId and country, are independent fields; setting one
     * does not fill or check the other.
     */
    private Long currencyId;
    private Long countryId;
    private String country;
    /**
     * Null until set, not an empty list; the setter keeps the caller's list itself, so later edits
     * to that list show through getItems.
     */
    private List<InvoiceItemVO> items;

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(String invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(int authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public boolean isMutiReimburse() {
        return mutiReimburse;
    }

    public void setMutiReimburse(boolean mutiReimburse) {
        this.mutiReimburse = mutiReimburse;
    }

    public boolean isCanCloseMultiReimburse() {
        return canCloseMultiReimburse;
    }

    public void setCanCloseMultiReimburse(boolean canCloseMultiReimburse) {
        this.canCloseMultiReimburse = canCloseMultiReimburse;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getIsRevise() {
        return isRevise;
    }

    public void setIsRevise(String isRevise) {
        this.isRevise = isRevise;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    /**
     * Returns the stored StationPosition itself, so setting its city through the result edits this
     * invoice.
     */
    public StationPosition getDeparturePosition() {
        return departurePosition;
    }

    public void setDeparturePosition(StationPosition departurePosition) {
        this.departurePosition = departurePosition;
    }

    public StationPosition getDestinationPosition() {
        return destinationPosition;
    }

    public void setDestinationPosition(StationPosition destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBlockChain() {
        return blockChain;
    }

    public void setBlockChain(String blockChain) {
        this.blockChain = blockChain;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the list as held, possibly null; adding to it changes this invoice.
     */
    public List<InvoiceItemVO> getItems() {
        return items;
    }

    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    /**
     * 发票查验状态
     */
    public enum CheckStatus {
        /** 未查验 */
        UNCHECK("0"),
        /** 查验通过 */
        OK("1"),
        /** 查验不通过 */
        NOT_OK("2");

        /**
         * Constants are compared by identity, but stored statuses are text, so this code is the
         * link between the two; no lookup from code back to constant exists here.
         */
        private final String value;

        /**
         * Enum constructors are private by rule, so the three declared constants are the only
         * instances.
         */
        CheckStatus(String value) {
            this.value = value;
        }

        /**
         * Returns the code text, e.g. NOT_OK.getValue() is "2"; name() would give "NOT_OK"
         * instead, which does not match a stored code.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * 出发地、到达地
     */
    public static class StationPosition implements Serializable {

        /**
         * Has its own version id because it is serialized as part of an InvoiceVO.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Province and city are free text, null until set; nothing here checks that the city lies
         * in the province.
         */
        private String province;
        private String city;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}
