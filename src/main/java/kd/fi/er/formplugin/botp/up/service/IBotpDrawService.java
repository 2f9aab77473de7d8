/*
 * Defines the pull-up service: it lists the selectable source rows, draws the selected rows into
 * target objects, and paints the merged results into the form.
 */
package kd.fi.er.formplugin.botp.up.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.util.Pair;
import kd.fi.er.common.Recorder;

/**
 * 上拉单据服务类
 */
public interface IBotpDrawService {

    /**
     * 获取所有可选的单据
     *
     * @param existPks     已经下推过的pks
     * @param args         动态传递的查询参数
     */
    <T> List<T> getValidBills(Map<Long, List<Long>> existPks, ValidBillArg... args);



    /**
     * The implementation marks this overload deprecated because it shows failures itself; the
     * overload below passes results and failures back to the caller.
     */
    List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill);

    List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill, List<ConvertOperationResult> convertResults, Recorder<Pair<Boolean, DrawArgs>> exsitFail);


    /**
     * 绘制影响
     */
    void paint(List<DynamicObject> dataEntitysDyn);

    /**
     * A variant of paint that merges the writeoffmoney entry.
     */
    void paintWriteOffMoney(List<DynamicObject> dataEntitysDyn);
}
