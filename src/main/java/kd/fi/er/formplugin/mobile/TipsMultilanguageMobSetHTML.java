/*
 * Builds a fixed HTML note on the mobile "pending reimbursement" and "pending receipt" figures and
 * puts it into the htmlap Html control when new data is created.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 移动端待报销、待收款说明提示
 *
 */

public  class TipsMultilanguageMobSetHTML extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {


        StringBuilder conent =  new StringBuilder() ;

        // Each text is loaded through ResManager with its own key in fi-er-formplugin, so it
        // appears in the user's language. The markup around the texts is fixed: two centered 14px
        // headings, each followed by numbered items separated by <br/>.
        conent.append("<div style=\"font-size:12px;line-height:20px\"> <div style=\"font-size:14px;text-align:center;line-height:40px\"\"> ———— ").append(ResManager.loadKDString("待报销说明","TipsMultilanguageMobSetHTML_0",
                "fi-er-formplugin", new Object[0])).append(" ————</div> 1、").append(ResManager.loadKDString("“待报销-出差申请”统计了状态为审核通过的无借款出差申请与状态为已付款的有借款出差申请。点击数字可选择单据并发起差旅费报销。","TipsMultilanguageMobSetHTML_1",
                "fi-er-formplugin", new Object[0])).append("<br/> 2、").append(ResManager.loadKDString("目前仅支持出差申请待报销，借款与费用申请的待报销暂未支持。","TipsMultilanguageMobSetHTML_2",
                "fi-er-formplugin", new Object[0])).append("<br/> <div style=\"font-size:14px;text-align:center;line-height:40px\"> ———— ").append(ResManager.loadKDString("待收款说明","TipsMultilanguageMobSetHTML_3",
                "fi-er-formplugin", new Object[0])).append("————</div> 1、").append(ResManager.loadKDString("“待收款-差旅报销”统计了差旅报销单提交后到收款前的报销金额。","TipsMultilanguageMobSetHTML_4",
                "fi-er-formplugin", new Object[0])).append("<br/> 2、").append(ResManager.loadKDString("“待收款-费用报销”统计了费用报销单提交后到收款前的报销金额。","TipsMultilanguageMobSetHTML_5",
                "fi-er-formplugin", new Object[0])).append("<br/> 3、").append(ResManager.loadKDString("暂未支持借款单的待收款统计。","TipsMultilanguageMobSetHTML_6",
                "fi-er-formplugin", new Object[0])).append("<br/> </div>");

        // The form must contain an Html control with the key "htmlap"; setConent (the method name
        // as the API spells it) sets its content to the built string.
        Html htmlap = this.getControl("htmlap");
        htmlap.setConent(conent.toString());

    }
}
