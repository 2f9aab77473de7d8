/*
 * Fills the summary fields of each expense row when a project is converted into a project change,
 * working only from values already mapped onto that row. It adds the original, change and
 * applied-project parts into totals for tax, pre-tax amount, approved amount and unit price. The
 * approved total and price total are then converted to local currency using the row's exchange
 * rate and quote type, rounded to the currency's precision.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 项目 -> 项目变更
 *
 */
public class ProjectToChangeProjBotpPlugin extends AbstractConvertPlugIn{

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection exptCollection = targetBill.getDynamicObjectCollection("expenseentryentity");
            for(int i = 0; i < exptCollection.size(); i++){
                DynamicObject  expDynamicObject = exptCollection.get(i);
                 BigDecimal taxamount = expDynamicObject.getBigDecimal("taxamount");
                 BigDecimal expapplyprojetaxamount = expDynamicObject.getBigDecimal("oriexpapplyprotaxamount");
                 BigDecimal changetaxamount = expDynamicObject.getBigDecimal("changetaxamount");
                //临时属性：税额合计
                 BigDecimal actaxamount = taxamount.add(changetaxamount).add(expapplyprojetaxamount);
                expDynamicObject.set("actaxamount", actaxamount);
                // 临时属性：不含税金额合计
                BigDecimal orientryamount = expDynamicObject.getBigDecimal("orientryamount");
                BigDecimal changeorientryamount = expDynamicObject.getBigDecimal("changeorientryamount");
                BigDecimal entryapplyprojectamount = expDynamicObject.getBigDecimal("entryapplyprojectamount");
                // The applied project amount enters net of its tax: 100 pre-tax + 20 change + 50
                // applied - 3 tax = 167.
                BigDecimal acorientryamount = orientryamount.add(changeorientryamount).add(entryapplyprojectamount).subtract(expapplyprojetaxamount);
                expDynamicObject.set("acorientryamount", acorientryamount);
                // 临时属性：申请金额合计 = 原申请金额 + 变更金额 + 本次出账金额
                BigDecimal expeapproveamount = expDynamicObject.getBigDecimal("expeapproveamount");
                BigDecimal entryorichangeamount = expDynamicObject.getBigDecimal("entryorichangeamount");
                // Example: 200 approved + 30 change + 50 applied = 280.
                BigDecimal acexpeapproveamount = expeapproveamount.add(entryorichangeamount).add(entryapplyprojectamount);
                expDynamicObject.set("acexpeapproveamount", acexpeapproveamount);
                // 临时属性：含税单价合计
                BigDecimal price = expDynamicObject.getBigDecimal("price");
                BigDecimal changeprice = expDynamicObject.getBigDecimal("changeprice");
                // The price total adds the applied project amount in full, as the approved total
                // does.
                BigDecimal acprice = price.add(changeprice).add(entryapplyprojectamount);
                expDynamicObject.set("acprice", acprice);
                // 临时属性：单据金额（本位币），按币种精度与报价方式折算
                BigDecimal cnexchangerate = expDynamicObject.getBigDecimal("exchangerate");
                DynamicObject contractexpcurrency = expDynamicObject.getDynamicObject("entrycurrency");
                // Decimal places come from the entry currency and apply to both local-currency
                // results below.
                int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
                String cnquotetype = expDynamicObject.getString("expquotetype");
                // Quote type "0" multiplies by the rate and rounds HALF_UP to the precision; any
                // other type, null included, divides at that precision. Example: 280 at rate 7.1
                // with 2 places gives 1988.00 for "0" and 39.44 otherwise.
                BigDecimal acexpeapprovecurramount = StringUtils.equals("0", cnquotetype)  ? acexpeapproveamount.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP): acexpeapproveamount.divide(cnexchangerate, amountPrecision, RoundingMode.HALF_UP);
                expDynamicObject.set("acexpeapprovecurramount", acexpeapprovecurramount);
                //临时属性：单据单价（本位币）
                BigDecimal accurprice = StringUtils.equals("0", cnquotetype) ? acprice.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP) : acprice.divide(cnexchangerate, amountPrecision, RoundingMode.HALF_UP);
                expDynamicObject.set("accurprice", accurprice);
            }

        }
    }
}
