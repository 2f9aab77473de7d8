// Stand-in for the host platform.
package kd.bos.bill;

/** The base of mobile bill plug-ins. */
public class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
