/*
 * Builds a fixed HTML notice when the form's new data is created and puts it into the "htmlap"
 * HTML control. Each text item is loaded through ResManager by key (AddMultilanguageSetHTML_0 to
 * _7), with the Chinese text as the fallback, and is joined with literal markup. The result is a
 * centered heading, four numbered items, a second heading and two more numbered items.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AddMultilanguageSetHTML extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Markup and localized text alternate, so the order of the appends sets the display order
        // and the numbering prefixes written between the items.
        StringBuilder conent = new StringBuilder();
        conent.append("<div style=\"font-size:12px;line-height:20px\"> <div style=\"font-size:14px;text-align:center;line-height:40px\"\">———— ");
        conent.append(ResManager.loadKDString("商旅说明 ", "AddMultilanguageSetHTML_0", "fi-er-formplugin"));
        conent.append("————</div> 1、");
        conent.append(ResManager.loadKDString("人人差旅中订机票、酒店，员工无需垫付，无需拿票，由公司统一与商旅公司月结。", "AddMultilanguageSetHTML_1", "fi-er-formplugin"));
        conent.append("<br/> 2、");
        conent.append(ResManager.loadKDString("出差申请单审核通过后，方可预订机票和酒店。", "AddMultilanguageSetHTML_2", "fi-er-formplugin"));
        conent.append("<br/> 3、");
        conent.append(ResManager.loadKDString("公司仍然开放原有渠道订机票和酒店，使用其他渠道需员工自行垫付。", "AddMultilanguageSetHTML_3", "fi-er-formplugin"));
        conent.append("<br/> 4、");
        conent.append(ResManager.loadKDString("该功能目前仅在局部组织进行试点，待试点完成后将开放全员使用。", "AddMultilanguageSetHTML_4", "fi-er-formplugin"));
        conent.append("<br/> <div style=\"font-size:14px;text-align:center;line-height:40px\">———— ");
        conent.append(ResManager.loadKDString("特别说明", "AddMultilanguageSetHTML_5", "fi-er-formplugin"));// 定义显示内容
        conent.append(" ————</div> 1、");
        conent.append(ResManager.loadKDString("出差结束后，需在一个月内提交差旅费报销单。", "AddMultilanguageSetHTML_6", "fi-er-formplugin"));
        conent.append(" <br/> 2、");
        conent.append(ResManager.loadKDString("商旅订单由订单人所在组织统一支付款项。若存在跨组织费用承担，可通过内部往来结算。","AddMultilanguageSetHTML_7", "fi-er-formplugin"));
        conent.append("<br/> </div>");
        // The control key must match the HTML control on the form layout, or the lookup finds
        // nothing to set.
        Html htmlap = this.getControl("htmlap");
        htmlap.setConent(conent.toString());
    }
}
