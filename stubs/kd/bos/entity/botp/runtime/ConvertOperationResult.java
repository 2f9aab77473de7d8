// Stand-in for the host platform: the result of a push or draw: the target bills (cached by page id) and the reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean success;
    private String message;
    private String targetMobFormId;
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<ConvertReport> reports = new ArrayList<>();

    public ConvertOperationResult() {
    }

    public ConvertOperationResult(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The form id that shows the target bills on mobile (null: the target entity's own form). */
    public String getTargetMobFormId() {
        return targetMobFormId;
    }

    public void setTargetMobFormId(String targetMobFormId) {
        this.targetMobFormId = targetMobFormId;
    }

    /** The page ids under which the target bills are cached, one a bill. */
    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public List<ConvertReport> getReports() {
        return reports;
    }

    /** The target bills of the conversion, with their referenced data filled in by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refProvider, BillEntityType targetType) {
        List<DynamicObject> targets = new ArrayList<>();
        for (String pageId : cachePageIds) {
            DynamicObject target = RedisModelCache.get(pageId);
            if (target != null) {
                targets.add(target);
            }
        }
        if (refProvider != null && !targets.isEmpty()) {
            refProvider.fillReferenceData(targets.toArray(new Object[0]), targetType);
        }
        return targets;
    }

    /** Drops the cached target bills. */
    public void release(IRefrencedataProvider refProvider, BillEntityType targetType) {
        for (String pageId : cachePageIds) {
            new RedisModelCache(refProvider, targetType, pageId).release();
        }
    }
}
