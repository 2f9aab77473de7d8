// Stand-in for the host platform.
package kd.bos.report;

public class ReportShowParameter {
}
