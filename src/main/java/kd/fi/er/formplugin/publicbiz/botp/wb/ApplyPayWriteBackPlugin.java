/*
 * After a public reimbursement source bill is saved, this write-back sets its head_paydate to the
 * latest actual payment date. That date is taken from the payment settlement entries of the
 * "er_applypaybill" bills whose account entries reference the reimbursement's bill number.
 * preparePropertys must add billno and head_paydate to the loaded fields. afterSaveSourceBill then
 * reads the date through getLastDate and saves each source bill again on its own.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class ApplyPayWriteBackPlugin extends AbstractWriteBackPlugIn {

	private static final Log logger = LogFactory.getLog(ApplyPayWriteBackPlugin.class);
	private static final String BILL_NO ="billno";
	
	@Override
	public void preparePropertys(PreparePropertysEventArgs e) {
		super.preparePropertys(e);
		
		List<String> fieldKeys = e.getFieldKeys();
		// Requesting these keys makes them available on the source entities handed to
		// afterSaveSourceBill, with billno used as the lookup key.
		fieldKeys.add("head_paydate");
		fieldKeys.add(BILL_NO);
		
	}
	
	@Override
	public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
		super.afterSaveSourceBill(e);
		String srcBillType = e.getSrcSubMainType().getName();
		// Source bills of any other type pass through unchanged.
		if(srcBillType.equals("er_publicreimbursebill")) {
			DynamicObject[] dynamicObjects = e.getSrcDataEntities();
			for (DynamicObject obj : dynamicObjects) {
				DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
				// When the event entity lacks head_paydate, the same bill is reloaded by billno
				// with only id, billno and head_paydate, so the date can be set on it.
				if(!properties.containsKey("head_paydate") && properties.containsKey(BILL_NO)) {
					QFilter qf = new QFilter(BILL_NO,"=",obj.getString("billno"));
					obj = BusinessDataServiceHelper.loadSingle("er_publicreimbursebill", "id,billno,head_paydate", new QFilter[] {qf});
				}
				if(properties.containsKey(BILL_NO)) {
				
					Date date = (Date) getLastDate(obj);
					obj.set("head_paydate", date);
					// Each source entity is saved in its own call, inside the loop.
					SaveServiceHelper.save(new DynamicObject[] {obj});
				}
			}
		}
	}

	/**
	 * 对应的付款分录可能有多条，取targetpaydate实际付款日期最大的日期
	 */
	private Object getLastDate(DynamicObject obj) {
		// max stays empty when no payment bill or no settlement row is found, and the method then
		// returns null.
		Optional<DynamicObject> max = Optional.empty();
		ArrayList<DynamicObject> payEntreis = new ArrayList<>();
		//公共费用报销单的billno为分录的recsrcbillno
		QFilter qf = new QFilter("accountentry.recsrcbillno","=",obj.getString("billno"));
		// Only the target pay date and target bill number of the settlement entries are loaded,
		// since nothing else is read.
		DynamicObject[] payBills = BusinessDataServiceHelper.load("er_applypaybill", "id,caspayentry.targetpaydate,caspayentry.targetbillno", new QFilter[] {qf});
		//遍历，将付款结算明细分录放到一个list中
		if(null!=payBills && payBills.length>0) {
			Arrays.asList(payBills).forEach(
					
					item ->
					{	
						DynamicObjectCollection caspayentry = item.getDynamicObjectCollection("caspayentry");
						if(CollectionUtils.isNotEmpty(caspayentry)) {
							payEntreis.addAll(caspayentry);
						}
					}
					
					
					);
		}
		logger.error("付款分录数量" + payEntreis.size());
		if(CollectionUtils.isNotEmpty(payEntreis)) {
			// Rows whose targetpaydate is null count as time 0, so any dated row wins over them;
			// rows with null, day A and a later day B yield day B.
			max = payEntreis.stream().max(new Comparator<DynamicObject>() {

				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					// The long difference is mapped to 1, 0 or -1 because casting it to int could
					// overflow and flip the sign for dates far apart.
					long result = getDate(o1,"targetpaydate") - getDate(o2,"targetpaydate");
					if (result > 0)
						return 1;
					else if (result == 0)
						return 0;
					else
						return -1;
				

				}

				long getDate(DynamicObject o, String propertyName) {

					return o.getDate(propertyName) == null ? 0 : o.getDate(propertyName).getTime();
				}
			});
		}
		
		if(max.isPresent()) {
			// If every row has a null targetpaydate, the chosen row's date is null, and so is the
			// result.
			return max.get().getDate("targetpaydate");
		}
		return null;
	}
	
	

}
