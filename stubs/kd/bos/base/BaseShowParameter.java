// Stand-in for the host platform: how to open a base-data form (form id, record id, open style).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {

    private static final long serialVersionUID = 1L;
}
