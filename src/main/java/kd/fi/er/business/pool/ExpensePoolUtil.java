package kd.fi.er.business.pool;

public class ExpensePoolUtil {
}
