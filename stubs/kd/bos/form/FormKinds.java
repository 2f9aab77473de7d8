// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.host.Registry;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;

/** Tells what kind a form is (bill, list, mobile) by the plug-ins the registry joins to it. */
final class FormKinds {
    private FormKinds() {
    }

    private static boolean any(String formId, String baseClass) {
        try {
            Class<?> base = Class.forName(baseClass);
            for (String name : Registry.plugins(Registry.FORM, formId)) {
                try {
                    if (base.isAssignableFrom(Class.forName(name, false, FormKinds.class.getClassLoader()))) {
                        return true;
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // a plug-in the build does not hold says nothing of the form's kind
                }
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        return false;
    }

    /** The model type of a form, by its kind. */
    static String modelType(String formId) {
        FormShowParameter p = newShowParameter(formId);
        if (p instanceof MobileBillShowParameter) {
            return FormConfig.MOBILE_BILL_MODEL;
        }
        if (p instanceof BillShowParameter) {
            return FormConfig.BILL_MODEL;
        }
        if (p instanceof MobileListShowParameter) {
            return FormConfig.MOBILE_LIST_MODEL;
        }
        if (p instanceof ListShowParameter) {
            return FormConfig.LIST_MODEL;
        }
        return p instanceof MobileFormShowParameter ? FormConfig.MOBILE_MODEL : FormConfig.DYNAMIC_MODEL;
    }

    /** A new show parameter of the kind the form is. */
    static FormShowParameter newShowParameter(String formId) {
        if (formId == null) {
            return new FormShowParameter();
        }
        String id = formId.toLowerCase();
        boolean mobile = id.endsWith("_mb") || id.endsWith("_mob") || id.contains("_mob_") || any(formId, "kd.bos.form.plugin.AbstractMobFormPlugin") || any(formId, "kd.bos.bill.AbstractMobBillPlugIn")
                || any(formId, "kd.bos.list.plugin.AbstractMobListPlugin");
        if (any(formId, "kd.bos.bill.AbstractBillPlugIn") || any(formId, "kd.bos.bill.IBillPlugin")) {
            return mobile ? new MobileBillShowParameter() : new BillShowParameter();
        }
        if (any(formId, "kd.bos.list.plugin.AbstractListPlugin")) {
            return mobile ? new MobileListShowParameter() : new ListShowParameter();
        }
        return mobile ? new MobileFormShowParameter() : new FormShowParameter();
    }
}
