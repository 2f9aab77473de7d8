// Stand-in for the host platform: how to open a mobile base-data form.
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

public class MobileBaseShowParameter extends MobileBillShowParameter {

    private static final long serialVersionUID = 1L;
}
