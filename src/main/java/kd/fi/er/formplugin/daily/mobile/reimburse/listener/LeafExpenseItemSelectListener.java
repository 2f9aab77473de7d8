/*
 * Deprecated BeforeF7SelectListener: the constructor ignores its argument and beforeF7Select does
 * nothing, so the lookup is left unchanged.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

@Deprecated
public class LeafExpenseItemSelectListener implements BeforeF7SelectListener {
  public LeafExpenseItemSelectListener(String expenseItemCtlName) {
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent event){

  }
}
