/*
 * Shows a progress bar in a child form that tracks a percentage written by its parent form.
 * registerListener attaches this plugin to the bar, and afterBindData starts the bar only when
 * there is a parent view. Each onProgress tick reads TASK_PERCENT from the parent's page cache,
 * with a non-blank value from ErCloudFrameworkCache for the parent's page id taking precedence.
 * The bar closes itself at 100 or more, or at -1. beforeClosed refuses any close while the
 * parent's page cache still holds a value from 0 to 99.
 */
package kd.fi.er.formplugin.entryimport.process;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.cache.ErCloudFrameworkCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 名称：分录导入进度条插件 <br>
 * 描述：用于显示分录导入进度条 <br>
 */
public class ProcessBarPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String PROGRESSBAR = "progressbarap";//进度条控件
    /**
     * Page-cache key under which the parent stores progress as a whole-number string; onProgress
     * and the static inprocess both read it.
     */
    public static final String TASK_PERCENT = "task_percent";//任务百分比
    public static final String TASK_ERROR = "task_error";//任务错误信息

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Runs before data binding, so the listener is in place before afterBindData starts the
        // bar.
        ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent there is no cache to read progress from, so the bar is never started.
        if (parentView != null) {
            ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBAR);
            bar.start();
        }
    }

    @Override
    public void onProgress(ProgressEvent event) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String percent = parentView.getPageCache().get(TASK_PERCENT);
            //优先取框架缓存中按页面记录的进度
            String invoicePercent = ErCloudFrameworkCache.getValueByPageId(parentView.getPageId(), TASK_PERCENT);
            if (StringUtils.isNotBlank(invoicePercent)) {//不为空才覆盖
                percent = invoicePercent;
            }
            if (StringUtils.isNotBlank(percent)) {
                // Blank values skip the tick; a non-numeric value makes Integer.valueOf throw
                // NumberFormatException.
                Integer percentInt = Integer.valueOf(percent);
                event.setProgress(percentInt);
                // -1 marks a stopped task. For example, "100" or "-1" closes the bar, and
                // inprocess then returns false so beforeClosed lets it close; "45" only moves the
                // bar to 45.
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
        // Cancels the close while the parent task runs, so the bar cannot be dismissed mid-import;
        // with no parent view the close always goes ahead.
        if (parentView != null && inprocess(parentView.getPageCache())) {
            e.setCancel(true);
        }
    }

    public static boolean inprocess(IPageCache pageCache) {
        String percent = pageCache.get(TASK_PERCENT);
        if (StringUtils.isNotBlank(percent)) {
            Integer percentInt = Integer.valueOf(percent);
            // Only 0 through 99 counts as running; blank, -1, other negatives and 100 or more
            // return false.
            if (percentInt < 100 && percentInt >= 0) {
                return true;
            }
        }
        return false;
    }
}
