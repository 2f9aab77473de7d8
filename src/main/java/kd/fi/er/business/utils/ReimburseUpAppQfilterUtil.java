package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Filters for the applications a reimbursement may draw.
 */
public class ReimburseUpAppQfilterUtil {

    private ReimburseUpAppQfilterUtil() {
    }

    /** Only applications of the reimbursement's business item, when it has one. */
    public static QFilter setBizitemFilter(IDataModel model, QFilter filter, QFilter reimburseTypeFilter) {
        // Without a filter, this starts from the always-true condition 1 = 1. The business-item
        // condition is and-ed onto the object that is returned.
        QFilter result = filter == null ? new QFilter("1", "=", 1) : filter;
        if (model.getProperty("bizitem") == null) {
            return result;
        }
        Long bizItemId = ErCommonUtils.getPk(model.getValue("bizitem"));
        // A null or 0 business item adds no condition.
        if (bizItemId != null && bizItemId.longValue() != 0L) {
            result.and(new QFilter("bizitem", "=", bizItemId));
        }
        return result;
    }
}
