package kd.fi.er.business.reportmb.context;

import java.io.Serializable;

/**
 * What a mobile report is asked for (its filters); each report has its own context.
 */
public abstract class AbstractReportContext implements Serializable {

    /**
     * Contexts are serializable, so fields a subclass adds must be serializable as well.
     */
    private static final long serialVersionUID = 1L;
}
