package kd.fi.er.business.task.report;

public class SyncReimburseExpense {
}
