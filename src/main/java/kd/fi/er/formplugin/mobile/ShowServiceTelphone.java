/*
 * Mobile form plug-in that, once new data is created, shows one service provider's contact panel
 * and hides the rest. The choice comes from the indexservice custom parameter. The form has ten
 * panels, and each recognised value hides the other nine.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 移动端显示服务提供商联系方式
 */
public class ShowServiceTelphone extends AbstractMobFormPlugin {
    /**
     * Runs after new data exists, so the panels are hidden before the user sees the form.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter is cast to String. The switch compares the exact text, so case and
        // spelling must match the values below.
        String customParam = (String) formShowParameter.getCustomParam("indexservice");
        // 根据参数判断显示
        switch (customParam) {
            // Keeps only panelforxc.
            case "xiecheng":
                this.getView().setVisible(false, "panelforzx");
                this.getView().setVisible(false, "panelforno");
                this.getView().setVisible(false, "panelfordidi");
                this.getView().setVisible(false, "panelformeituan");
                this.getView().setVisible(false, "panelforgaode");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelforzx.
            case "zhongxing":
                this.getView().setVisible(false, "panelforxc");
                this.getView().setVisible(false, "panelforno");
                this.getView().setVisible(false, "panelfordidi");
                this.getView().setVisible(false, "panelformeituan");
                this.getView().setVisible(false, "panelforgaode");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelforno.
            case "no1":
                this.getView().setVisible(false, "panelforzx");
                this.getView().setVisible(false, "panelforxc");
                this.getView().setVisible(false, "panelfordidi");
                this.getView().setVisible(false, "panelformeituan");
                this.getView().setVisible(false, "panelforgaode");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelfordidi.
            case "didi":
                this.getView().setVisible(false, "panelforzx");
                this.getView().setVisible(false, "panelforxc");
                this.getView().setVisible(false, "panelforno");
                this.getView().setVisible(false, "panelformeituan");
                this.getView().setVisible(false, "panelforgaode");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelformeituan.
            case "meituan":
                this.getView().setVisible(false, "panelforzx");
                this.getView().setVisible(false, "panelforxc");
                this.getView().setVisible(false, "panelforno");
                this.getView().setVisible(false, "panelfordidi");
                this.getView().setVisible(false, "panelforgaode");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelforgaode.
            case "gaode":
                this.getView().setVisible(false, "panelforzx");
                this.getView().setVisible(false, "panelforxc");
                this.getView().setVisible(false, "panelforno");
                this.getView().setVisible(false, "panelfordidi");
                this.getView().setVisible(false, "panelformeituan");
                this.getView().setVisible(false, "panelfordtg");
                this.getView().setVisible(false, "panelforali");
                this.getView().setVisible(false, "panelforqicheng");
                this.getView().setVisible(false, "panelformeiya");
                break;
            // Keeps only panelfordtg. From here on the varargs form of setVisible hides the nine
            // panels in one call, which has the same effect as the separate calls above.
            case "tongcheng":
                this.getView().setVisible(false, "panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelforali", "panelforqicheng", "panelformeiya");
                break;
            // Keeps only panelforali.
            case "ali":
                this.getView().setVisible(false, "panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforqicheng", "panelformeiya");
                break;
            // Keeps only panelforqicheng.
            case "qicheng":
                this.getView().setVisible(false, "panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelformeiya");
                break;
            // Keeps only panelformeiya.
            case "meiya":
                this.getView().setVisible(false, "panelforzx", "panelforxc", "panelforno", "panelfordidi", "panelformeituan", "panelforgaode", "panelfordtg", "panelforali", "panelforqicheng");
                break;
        }
    }
}
