package kd.fi.er.business.reportmb.datahandler;

import kd.fi.er.business.reportmb.context.AbstractReportContext;

/**
 * Builds the data of a mobile report from its query context.
 */
public interface IMBReportDataHandler<T> {

    /**
     * T is whatever data the report shows; the context always comes in as the base type.
     */
    T doHandler(AbstractReportContext context);
}
