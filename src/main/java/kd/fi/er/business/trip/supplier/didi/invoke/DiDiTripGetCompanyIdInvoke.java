package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.trip.supplier.AbstractTripInvoke;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;

/**
 * Asks DiDi for the company id of the client and puts it into the business info being edited,
 * which comes in the parameters under "model".
 */
public class DiDiTripGetCompanyIdInvoke extends AbstractTripInvoke {

    @Override
    public Object execute() {
        // params are not sent, so the model kept under "model" never goes into the request.
        Map<String, Object> request = new HashMap<>();
        Object data = DiDiServiceUtil.call("companyKey", request, "getCompanyIdInvoke");
        String companyId;
        if (data instanceof JSONObject) {
            companyId = ((JSONObject) data).getString("company_id");
        } else if (data != null && data.toString().startsWith("{")) {
            companyId = JSON.parseObject(data.toString()).getString("company_id");
        } else {
            companyId = data == null ? null : data.toString();
        }
        Object model = params.get("model");
        // Only a data model gets the id. Without one, the id is just returned.
        if (companyId != null && model instanceof IDataModel) {
            ((IDataModel) model).setValue("tenantid", companyId);
        }
        return companyId;
    }
}
