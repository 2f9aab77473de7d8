// Stand-in for the host platform.
package kd.bos.mvc.bill;

public class BillModel {
}
