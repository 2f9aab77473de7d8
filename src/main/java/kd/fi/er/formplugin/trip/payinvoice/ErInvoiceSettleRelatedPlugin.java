/*
 * Shows the links between trip invoices and settlement records in one of two entry grids. When the
 * form is opened with an invoiceid custom parameter, it fills the settleinfo grid with that
 * invoice's settlements. When it is opened with settleid, it fills the invoiceinfo grid with that
 * settlement's invoices. With neither parameter, both grids are hidden. Both paths read
 * er_invoicesettle_rel rows, load the linked records in one query, and split each amount into net
 * and tax. Hyperlinks in either grid open the linked bill in a new tab.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErInvoiceSettleRelatedPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both grids use this plugin as their hyperlink listener; hyperLinkClick tells them apart
		// by field name.
		EntryGrid settleInfoEntry = this.getControl("settleinfo");	
		EntryGrid invoiceInfoEntry = this.getControl("invoiceinfo");
		settleInfoEntry.addHyperClickListener(this);
		invoiceInfoEntry.addHyperClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView view = this.getView();
		
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Object invoiceId = formShowParameter.getCustomParam("invoiceid");
		// invoiceid is checked first and its branch returns, so settleid is ignored when both are
		// supplied.
		if (invoiceId != null && !StringUtils.isEmpty(invoiceId.toString())) {
			view.setVisible(true, "settleinfo");
			view.setVisible(false, "invoiceinfo");
			
			IErDao settleInvoiceRelDao = ErDaoFactory.getInstance("er_invoicesettle_rel");
			DynamicObject[] invoiceRelDyns = settleInvoiceRelDao.query("id, serviceitem, systemtaxrate, totalamount, taxamount, settleid, settleformid", new QFilter("invoiceid", "=", invoiceId));
			DynamicObject[] settleDyns = null;
			if (invoiceRelDyns != null && invoiceRelDyns.length > 0) {
				// Settlement ids go into a set, so a settlement linked more than once is queried
				// only once.
				Set<Long> settleIds = Stream.of(invoiceRelDyns).map(v -> v.getLong("settleid")).collect(Collectors.toSet());
				// Every settlement is loaded through the first relation's settleformid; the value
				// is also stored in the header field formid, where hyperLinkClick reads it.
				String formid = invoiceRelDyns[0].getString("settleformid");
				IErDao settleDao = ErDaoFactory.getInstance(formid);
				settleDyns = settleDao.query("id, ordernum, billno, sourcebookedid, allorderbase, allorderbase.company, allorderbase.expcommitcomnum", new QFilter("id", "in", settleIds));
				// This map keyed by id lets each relation row find its settlement without another
				// query.
				Map<Long, DynamicObject> settleMapping = Stream.of(settleDyns).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
				IDataModel dataModel = this.getModel();
				// One grid row is created per relation before filling, so row i matches relation
				// i; a relation whose settlement was not found leaves its row blank.
				dataModel.batchCreateNewEntryRow("settleinfo", invoiceRelDyns.length);
				dataModel.setValue("formid", formid);
				for(int i = 0; i < invoiceRelDyns.length; i ++) {
					DynamicObject invoiceRelD = invoiceRelDyns[i];
					long settleIdTemp = invoiceRelD.getLong("settleid");
					DynamicObject settleDyn = settleMapping.get(settleIdTemp);
					if(null != settleDyn) {
						// The sequence is 1-based, so the first relation shows as 1.
						dataModel.setValue("settle_seq", i + 1, i);
						dataModel.setValue("settleid", settleDyn.get("id"), i);
						dataModel.setValue("settlebillno", settleDyn.get("ordernum"), i);
						dataModel.setValue("settlebatchno", settleDyn.get("billno"), i);
						dataModel.setValue("sourceuserid", settleDyn.get("sourcebookedid"), i);
						// allorderbase must be set on the settlement; org and exporg take the
						// primary keys of its company and expcommitcomnum.
						dataModel.setValue("org", ErCommonUtils.getPk(settleDyn.getDynamicObject("allorderbase").get("company")), i);
						dataModel.setValue("exporg", ErCommonUtils.getPk(settleDyn.getDynamicObject("allorderbase").get("expcommitcomnum")), i);
						dataModel.setValue("serviceitem", invoiceRelD.get("serviceitem"), i);
						dataModel.setValue("systemtaxrate", invoiceRelD.get("systemtaxrate"), i);
						BigDecimal amount = invoiceRelD.getBigDecimal("totalamount");
						BigDecimal tax = invoiceRelD.getBigDecimal("taxamount");
						// The net amount is the total minus tax; for example, total 106 and tax 6
						// give 100. Both amounts must be non-null.
						dataModel.setValue("settleamountnotax", amount.subtract(tax), i);
						dataModel.setValue("taxamount", tax, i);
						dataModel.setValue("settleamountwithtax", amount, i);
					}
				}
			}
			return;
		}
		Object settleId = formShowParameter.getCustomParam("settleid");
		if (settleId != null && !StringUtils.isEmpty(settleId.toString())) {
			view.setVisible(false, "settleinfo");
			view.setVisible(true, "invoiceinfo");
			IErDao settleInvoiceRelDao = ErDaoFactory.getInstance("er_invoicesettle_rel");
			// Same as the invoice branch from the other side: relations are selected by settleid,
			// and their invoiceid values are read.
			DynamicObject[] invoiceRelDyns = settleInvoiceRelDao.query("id, serviceitem, systemtaxrate, totalamount, taxamount, invoiceid", new QFilter("settleid", "=", settleId));
			DynamicObject[] invoiceDyns = null;
			if (invoiceRelDyns != null && invoiceRelDyns.length > 0) {
				Set<Long> invoiceIds = Stream.of(invoiceRelDyns).map(v -> v.getLong("invoiceid")).collect(Collectors.toSet());
				IErDao invoiceDao = ErDaoFactory.getInstance("er_invoiceorderbill");
				// Invoices always come from er_invoiceorderbill, unlike settlements, whose form
				// varies.
				invoiceDyns = invoiceDao.query("id, billno, invoicestatus, invoicenum, invoicecode", new QFilter("id", "in", invoiceIds));
				Map<Long, DynamicObject> invoiceMapping = Stream.of(invoiceDyns).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
				IDataModel dataModel = this.getModel();
				// Rows are created up front, one per relation, so that row i matches relation i.
				dataModel.batchCreateNewEntryRow("invoiceinfo", invoiceRelDyns.length);
				for(int i = 0; i < invoiceRelDyns.length; i ++) {
					DynamicObject invoiceRelD = invoiceRelDyns[i];
					long invoiceIdTemp = invoiceRelD.getLong("invoiceid");
					// As in the settlement branch, a relation whose invoiceid has no match in
					// er_invoiceorderbill leaves its row blank.
					DynamicObject invoiceDyn = invoiceMapping.get(invoiceIdTemp);
					if (null == invoiceDyn) { continue; }
					dataModel.setValue("invoice_seq", i + 1, i);
					dataModel.setValue("invoice_billno", invoiceDyn.get("billno"), i);
					dataModel.setValue("invoice_status", invoiceDyn.get("invoicestatus"), i);
					dataModel.setValue("invoice_serviceitem", invoiceRelD.get("serviceitem"), i);
					dataModel.setValue("invoice_systemtaxrate", invoiceRelD.get("systemtaxrate"), i);
					BigDecimal amount = invoiceRelD.getBigDecimal("totalamount");
					BigDecimal tax = invoiceRelD.getBigDecimal("taxamount");
					// The same split as for settlements: net is the total minus tax.
					dataModel.setValue("invoice_amountnotax", amount.subtract(tax), i);
					dataModel.setValue("invoice_taxamount", tax, i);
					dataModel.setValue("invoice_amountwithtax", amount, i);
					dataModel.setValue("invoice_number", invoiceDyn.get("invoicenum"), i);
					dataModel.setValue("invoice_code", invoiceDyn.get("invoicecode"), i);
					// The invoice id is kept in the row so hyperLinkClick can open the invoice
					// without a lookup.
					dataModel.setValue("invoice_id", invoiceDyn.get("id"), i);
				}
			}
			return;
		}
		// Without either parameter, both grids are hidden and no rows are created.
		view.setVisible(false, "invoiceinfo", "settleinfo");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// invoice_billno opens er_invoiceorderbill using the clicked row's invoice_id; every other
		// hyperlink field is treated as a settlement link.
		if ("invoice_billno".equals(fieldName)) {
			Object invoiceId = this.getModel().getValue("invoice_id", event.getRowIndex());
			BillShowParameter bill = new BillShowParameter();
			bill.setFormId("er_invoiceorderbill");
			bill.setPkId(invoiceId);
			bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(bill);
		} else {
			// The variable invoiceId here holds the row's settleid, which is used as the
			// settlement's primary key.
			Object invoiceId = this.getModel().getValue("settleid", event.getRowIndex());
			BillShowParameter bill = new BillShowParameter();
			// The form id comes from the header formid written in afterCreateNewData, converted to
			// a string.
			bill.setFormId(this.getModel().getValue("formid") + "");
			bill.setPkId(invoiceId);
			bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(bill);
		}
	}
}
