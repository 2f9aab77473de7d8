/*
 * Converts a contract into a contract change after field mapping. Target expense row i is paired
 * with source row i of the bill's ConvertSource list. Three amounts are read from that source row:
 * canloanamount, orgiexpebalanceamount and oriexpnotpayamount. The smallest becomes the row's
 * changeable amount, and the row's copied loanable and balance amounts are reset to zero.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/**
 * 合同 -> 合同变更
 *
 */
public class ContractToChangeContractBotpPlugin extends AbstractConvertPlugIn{

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // Pairing is by position, so the source list needs at least as many rows as the target
            // entry.
            List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            DynamicObject targetBill = billDataEntity.getDataEntity();
            DynamicObjectCollection targeCnnEntrys = targetBill.getDynamicObjectCollection("expenseentryentity");
            // One list is reused for every row and cleared after each min.
            List<BigDecimal> minAmount = new ArrayList<>(3);
            for (int i = 0; i < targeCnnEntrys.size(); i++) {
                DynamicObject targeEntrysObj = targeCnnEntrys.get(i);
                //源单的可借款余额
                BigDecimal canloanamount = (BigDecimal)fldProperties.get("canloanamount").getValue(srcRows.get(i));
                //源单的剩余费用金额（原币）
                BigDecimal orgiexpebalanceamount =
                        (BigDecimal)fldProperties.get("orgiexpebalanceamount").getValue(srcRows.get(i));
                minAmount.add(canloanamount);
                minAmount.add(orgiexpebalanceamount);
                minAmount.add( (BigDecimal)fldProperties.get("oriexpnotpayamount").getValue(srcRows.get(i)));
                //可变更金额取三者中的最小值
                targeEntrysObj.set("entrychangeableamount", Collections.min(minAmount));
                targeEntrysObj.set("canloanamount", BigDecimal.ZERO);
                targeEntrysObj.set("orgiexpebalanceamount", BigDecimal.ZERO);
                minAmount.clear();
            }
        }
    }
}
