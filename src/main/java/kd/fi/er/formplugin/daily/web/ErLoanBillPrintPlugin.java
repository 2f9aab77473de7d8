/*
 * Print plugin that adds a billname text property to trip request bills being printed. The title
 * chosen is the loan title when isloan is true and the request title otherwise. Other data sources
 * are left as the base class produced them.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErLoanBillPrintPlugin extends AbstractPrintServicePlugin {
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        super.customPrintDataEntities(e);

        String dataSourceName = e.getDataSourceName();
        // Any data source other than er_tripreqbill keeps its print entities unchanged.
        if (!"er_tripreqbill".equalsIgnoreCase(dataSourceName)) {
            return;
        }

        // One IN filter on the primary keys selects every printed bill; isloan falls back to each
        // entity's own value when no row matches.
        DynamicObjectCollection bills = QueryServiceHelper.query(dataSourceName, "id,isloan",
                new QFilter[] { new QFilter("id", "in", e.getPkIds()) });

        List<DynamicObject> dataEntities = e.getDataEntities();
        for (int i = 0; i < dataEntities.size(); i++) {
            DynamicObject dataEntity = dataEntities.get(i);
            // The billname property is registered once, on the type of the first entity. This
            // relies on all printed entities sharing that dynamic type, so later set calls find
            // the property.
            if(i == 0){
                DynamicSimpleProperty billNameProp = new DynamicSimpleProperty("billname", String.class, "");
                dataEntity.getDynamicObjectType().registerSimpleProperty(billNameProp);
            }
            boolean isloan = dataEntity.getBoolean("isloan");

            // The queried bill is matched by comparing ids. Each entity scans the whole query
            // result, so n printed bills cost about n times m comparisons against m rows.
            Optional<DynamicObject> bill = bills.stream().filter(v -> v.get("id").equals(dataEntity.get("id"))).findFirst();
            if(bill.isPresent()){
                isloan = bill.get().getBoolean("isloan");
            }

            // isloan true gives the travel loan title, false the travel request title, both loaded
            // from localized resources.
            if (isloan) {
                dataEntity.set("billname", ResManager.loadKDString("出差借款单", "ErLoanBillPrintPlugin_0",
                        "fi-er-formplugin", new Object[0]));
            } else {
                dataEntity.set("billname", ResManager.loadKDString("出差申请单", "ErLoanBillPrintPlugin_1",
                        "fi-er-formplugin", new Object[0]));
            }
        }
    }
}
