/*
 * Shows a progress bar for syncing a request bill to a target server, driven by a percentage the
 * parent form writes to its page cache. registerListener attaches this plugin to the bar, and
 * afterBindData starts the bar only when a parent view exists. Each onProgress tick moves the bar
 * to the cached TASK_PERCENT and updates the labelap text with the cached serverName. The bar
 * closes at 100 or more, or at -1. beforeClosed blocks closing while the cached value is between 0
 * and 99.
 */
package kd.fi.er.formplugin.entryimport.process;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 名称：申请单同步进度条插件 <br>
 * 描述：用于显示申请单同步进度条及同步目标提示 <br>
 */
public class TripProcessBarPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESSBAR = "progressbarap";//进度条控件
    /**
     * Page-cache key for the progress value, read as a whole-number string by onProgress and
     * inprocess.
     */
    public static final String TASK_PERCENT = "task_percent";//任务百分比
    public static final String TASK_ERROR = "task_error";//任务错误信息

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered before afterBindData starts the bar, so no progress tick is missed.
        ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBAR);
            bar.start();
        }
    }

    @Override
    public void onProgress(ProgressEvent event) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getPageCache();
            String percent = pageCache.get(TASK_PERCENT);
            // Blank values skip the tick, leaving bar and label unchanged; a non-numeric value
            // makes Integer.valueOf throw NumberFormatException.
            if (StringUtils.isNotBlank(percent)) {
                Integer percentInt = Integer.valueOf(percent);
                event.setProgress(percentInt);
                Label labelap = (Label) getControl("labelap");
                // The label is rewritten on every tick with the server name from the parent's page
                // cache, so a later change of that value shows up on the next tick.
                labelap.setText(String.format(ResManager.loadKDString("正在同步申请单至%s", "TripProcessBarPlugin_01", "fi-er-formplugin", new Object[0]), pageCache.get("serverName")));
                // For example, "100" or "-1" closes the bar, and inprocess then returns false so
                // the close is not cancelled; "60" just sets the bar to 60.
                if (percentInt >= 100 || percentInt == -1) {
                    getView().close();
                }
            }

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView parentView = this.getView().getParentView();
        // Keeps the bar open mid-sync; with no parent view the close always goes ahead.
        if (parentView != null && inprocess(parentView.getPageCache())) {
            e.setCancel(true);
        }
    }

    public static boolean inprocess(IPageCache pageCache) {
        String percent = pageCache.get(TASK_PERCENT);
        if (StringUtils.isNotBlank(percent)) {
            Integer percentInt = Integer.valueOf(percent);
            // Only 0 through 99 means running; blank, -1 and 100 or more return false.
            if (percentInt < 100 && percentInt >= 0) {
                return true;
            }
        }
        return false;
    }
}
