package kd.sdk.fi.er.extpoint.dailyreimbursebill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：提交时资产明细是否必须录入
 */
public interface IEntryMustInput {

    /**
     * @param bill 单据数据
     * @return false 时不检查资产明细是否为空
     */
    Boolean checkAssetEntryMustInput(DynamicObject bill);
}
