package kd.sdk.fi.er.extpoint.dailyreimbursebill;

/**
 * 扩展点：单据处理子页面关闭回调的前后
 */
public interface ISuperClosedCallBack {

    /**
     * 标准的关闭回调处理之前调用
     *
     * @param pluginClass 调用的标准插件
     * @param actionId    关闭回调的标识
     * @param isBefore    是否在标准处理之前
     * @param args        界面与子页面返回的数据
     * @return false 时不再执行标准处理
     */
    boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, Boolean isBefore, Object[] args);

    /**
     * 标准的关闭回调处理之后调用
     */
    void afterClosedCallBack(Class<?> pluginClass, String actionId, Boolean isBefore, Object[] args);
}
