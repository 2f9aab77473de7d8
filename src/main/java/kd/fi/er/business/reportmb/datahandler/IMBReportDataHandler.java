package kd.fi.er.business.reportmb.datahandler;

public interface IMBReportDataHandler<T> {
}
