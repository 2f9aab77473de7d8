/*
 * Resolves the bill form id and the business item number of a quick-reimbursement configuration by
 * reading, from cache, the number of the referenced setting group and standard type rows.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * 按业务事项配置的单据分组（er_setting_group）与业务事项（er_standard_type）新建单据
 */
public class QuickReimburseBillService extends AbstractQuickReimburseService {

    public QuickReimburseBillService(QuickConfigBo config, IFormView view) {
        super(config, view);
    }

    @Override
    protected String getBillFormId() {
        return numberOf("er_setting_group", config.getGroup());
    }

    @Override
    protected String getBizItemNumber() {
        return numberOf("er_standard_type", config.getBizItem());
    }

    private static String numberOf(String entity, Long id) {
        // Null or zero ids, and ids with no row, give null; as the form id, null makes create show
        // its tip.
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number",
                new QFilter[] {new QFilter("id", "=", id)});
        return row == null ? null : row.getString("number");
    }
}
