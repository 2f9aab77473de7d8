/*
 * Fills the source-bill fields and the base currency on bills converted from repayment bills. The
 * source query is widened with company and org so afterFieldMapping can read the company, whose
 * cash management initialization record supplies the standard currency through getStandardCurrency
 * and getSystemStatusCtrol.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErRepayBillToCasRecBillBOTPPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(ErRepayBillToCasRecBillBOTPPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // afterFieldMapping reads company through getFldProperties, which only works when the
        // field is part of the source query.
        e.addSrcField("company");
        e.addSrcField("org");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Header values are read from the first source row of each target bill.
            DynamicObject src = srcRows.get(0);
            billDataEntity.setValue("sourcebillid", (e.getFldProperties().get("id")).getValue(src));
            billDataEntity.setValue("sourcebilltype", this.getSrcMainType().getName());
            // 本位币取自公司的现金管理初始化设置
            long orgId = (Long) (e.getFldProperties().get("company")).getValue(src);
            Long currency = getStandardCurrency(orgId);
            // When no currency is found, basecurrency_id keeps its mapped value and only a warning
            // naming the org id is logged.
            if (null == currency) {
                String tip = ResManager.loadKDString("组织：%1$s的本位币为空！！！！", "ErRepayBillToCasRecBillBOTPPlugin_1", "fi-er-formplugin",
                        new Object[0]);
                logger.warn(String.format(tip, orgId));
            } else {
                billDataEntity.setValue("basecurrency_id", currency);
            }
        }
    }

    public static Long getStandardCurrency(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        // Returns null both when the org has no init record and when the record's currency id is
        // 0.
        if (systemStatusCtrol == null || 0 == systemStatusCtrol.getLong("standardcurrency.id"))
            return null;
        return systemStatusCtrol.getLong("standardcurrency.id");
    }

    public static DynamicObject getSystemStatusCtrol(long orgId) {
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId) };
        // The first init record found for the org is used; a second query then reads that record's
        // standard currency id.
        DynamicObjectCollection cashMgitInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);
        if (cashMgitInitColl.size() == 0)
            return null;
        filters = new QFilter[] { new QFilter("id", "=", cashMgitInitColl.get(0).getLong("id")) };
        return QueryServiceHelper.queryOne("cas_cashmgtinit", "standardcurrency.id", filters);
    }
}
