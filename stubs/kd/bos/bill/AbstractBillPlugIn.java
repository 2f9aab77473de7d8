// Stand-in for the host platform.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of bill plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
