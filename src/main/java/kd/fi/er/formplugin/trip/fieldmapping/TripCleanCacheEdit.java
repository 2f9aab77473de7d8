/*
 * Provides a button, clearcache, that removes the key typed into the cachekey field from two
 * caches. It clears the application cache through ErCommonUtils and the distributed sessionless
 * cache from CacheFactory.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 清理缓存
 */
public class TripCleanCacheEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("clearcache");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        switch (key) {
            case "clearcache":
                // The same entered key is used for both removals; nothing is checked before
                // removing.
                String cachekey = (String) model.getValue("cachekey");
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
                // The key is removed from both the application cache and the distributed cache, so
                // a later read finds no stale value in either layer.
                ErCommonUtils.removeKeyFromAppCache(cachekey);
                cache.remove(cachekey);
                break;
            default:
                break;

        }
    }
}
