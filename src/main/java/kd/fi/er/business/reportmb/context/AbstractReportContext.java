package kd.fi.er.business.reportmb.context;

public class AbstractReportContext {
}
