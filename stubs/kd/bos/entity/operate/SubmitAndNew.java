// Stand-in for the host platform: submit, then a new bill.
package kd.bos.entity.operate;

public class SubmitAndNew extends DefaultEntityOperate {
}
