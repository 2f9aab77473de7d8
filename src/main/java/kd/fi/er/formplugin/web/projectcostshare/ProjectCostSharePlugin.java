package kd.fi.er.formplugin.web.projectcostshare;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 项目成本分摊编辑界面
 */
public class ProjectCostSharePlugin extends AbstractFormPlugin {
}
