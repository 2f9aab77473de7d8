package kd.fi.er.business.servicehelper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reimbursement credit of employees: the credit file of each user (er_creditfiles) with his
 * current credit level.
 */
public class CreditLevelServiceHelper {

    private static final String ENTITY_CREDIT = "er_creditfiles";

    /**
     * The name of the user's credit level; empty when he has no credit file.
     */
    public static String getCreditLevelByUserAndView(String userId, IFormView view) {
        // Only digit strings pass, so Long.valueOf below cannot throw; a blank, signed or
        // otherwise non-numeric id gives an empty name.
        if (StringUtils.isBlank(userId) || !StringUtils.isNumeric(userId)) {
            return "";
        }
        // Only the user's enabled credit file is read, and a file without a level name also gives
        // an empty name.
        DynamicObject file = QueryServiceHelper.queryOne(ENTITY_CREDIT, "creditlevel.name levelname",
            new QFilter[]{new QFilter("user", "=", Long.valueOf(userId)), new QFilter("enable", "=", Boolean.TRUE)});
        return file == null ? "" : StringUtils.defaultString(file.getString("levelname"));
    }

    /**
     * Shows the user's credit files.
     */
    public static void showCreditFilesForm(IFormView view, String userId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(ENTITY_CREDIT, false);
        // The id must be digits here, because Long.valueOf throws on anything else.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("user", "=", Long.valueOf(userId)));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
