// Stand-in for the host platform: base of the plug-ins of base-data forms (a base-data form is a bill form of base data).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
