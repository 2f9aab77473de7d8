// Stand-in for the host platform: base of the plug-ins of mobile base-data forms.
package kd.bos.base;

import kd.bos.bill.AbstractMobBillPlugIn;

public class AbstractMobBasePlugIn extends AbstractMobBillPlugIn {
}
