package kd.fi.er.formplugin.trip;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Start;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormLayouts;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.base.ErCheckPermissionPlugin;
import kd.fi.er.formplugin.daily.reimctl.CheckERSPermission;
import kd.fi.er.formplugin.license.GroupLicenseCheckFormPlugin;

/**
 * Builds a form that a licence check guards from its other registered plug-ins: a test of a job
 * behind the check begins behind it (the check itself always refuses).
 */
public final class BehindLicence {

    private BehindLicence() {
    }

    private static boolean licence(IFormPlugin p) {
        return p instanceof TripCheckLicensePlugin || p instanceof GroupLicenseCheckFormPlugin || p instanceof CheckERSPermission
                || p instanceof ErCheckPermissionPlugin;
    }

    /** The form's registered form plug-ins but the licence checks, as a bill (when one is a bill plug-in) or a form. */
    public static FormView open(String formId, Object pkId, Map<String, Object> params) {
        boolean bill = false;
        boolean mobile = false;
        for (IFormPlugin p : Start.plugins(formId)) {
            bill |= p instanceof AbstractBillPlugIn;
            mobile |= p instanceof kd.bos.form.plugin.AbstractMobFormPlugin;
        }
        FormView view;
        String modelType;
        if (bill) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(formId);
            p.setPkId(pkId);
            p.setBillStatus(pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
            view = new BillView(p, new BillModel(FormLayouts.entityOf(formId)));
            modelType = FormConfig.BILL_MODEL;
        } else {
            FormShowParameter p = mobile ? new kd.bos.form.MobileFormShowParameter() : new FormShowParameter();
            p.setFormId(formId);
            AbstractFormDataModel model = new AbstractFormDataModel(FormLayouts.entityOf(formId));
            view = mobile ? new kd.bos.mvc.form.MobileFormView(p, model) : new FormView(p, model);
            modelType = mobile ? FormConfig.MOBILE_MODEL : FormConfig.DYNAMIC_MODEL;
        }
        if (params != null) {
            view.getFormShowParameter().setCustomParams(params);
        }
        view.setLayoutId(formId);
        FormConfig config = new FormConfig(formId, FormMetadataCache.getFormConfig(formId).getCaption(), modelType);
        view.getFormShowParameter().setFormConfig(config);
        FormMetadataCache.putFormConfig(config);
        for (IFormPlugin p : Start.plugins(formId)) {
            if (!licence(p) && !(p instanceof AbstractListPlugin)) {
                view.addPlugin(p);
            }
        }
        view.open(pkId);
        return view;
    }

    /** The list of a bill from its registered list plug-ins, behind the licence checks of its line. */
    public static FormView openList(String formId) {
        java.util.List<IFormPlugin> lists = new java.util.ArrayList<>();
        for (IFormPlugin p : Start.plugins(formId)) {
            if (p instanceof AbstractListPlugin) {
                lists.add(p);
            }
        }
        return Start.openList(formId, lists, new java.util.LinkedHashMap<String, Object>());
    }

    /** A form (or the list of a bill) that a view showed, opened as its child from its registered plug-ins but the licence checks. */
    public static FormView openChild(FormView parent, FormShowParameter shown) {
        String formId = shown instanceof ListShowParameter && Start.plugins(shown.getFormId()).isEmpty()
                ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId();
        java.util.List<IFormPlugin> plugins = new java.util.ArrayList<>();
        for (IFormPlugin p : Start.plugins(formId)) {
            if (!licence(p)) {
                plugins.add(p);
            }
        }
        return Start.openChild(parent, shown, plugins);
    }

    /** Saves a record of the entity with the given name/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
