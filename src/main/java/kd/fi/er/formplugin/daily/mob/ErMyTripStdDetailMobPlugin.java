/*
 * Fills the entryentity grid of a mobile trip-standard detail page with the current user's trip
 * standard entries for the trip area that the parent page passes in. afterCreateNewData reads the
 * area id and resolves the user's company. It then loads that user and company's standard entries
 * and the company's high-season switch. For each entry whose area matches, it calls createEntry
 * once for a normal row and, when the switch is on, once more for a high-season row.
 */
package kd.fi.er.formplugin.daily.mob;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

/**
 * @Description 差标明细手机端插件
 */
public class ErMyTripStdDetailMobPlugin extends AbstractMobFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent page must pass the area as a Long under "tripareaid"; without it an error
        // notification is shown and the grid stays empty.
        Long tripAreaId = (Long) this.getView().getFormShowParameter().getCustomParam("tripareaid");
        if (tripAreaId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未接收到父页面的出差地域ID。",
                    "ErMyTripStdDetailMobPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        IErTripStdService tripStdService = new ErTripStdServiceImp();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long companyId = TripStandardUtils.getCurrentUserCompanyId();
        // With no company for the current user the page silently shows no rows.
        if (companyId == null)
            return;
        List<DynamicObject> tripStdEntrys = tripStdService.getTripStdEntryByUserIdAndCompanyId(userId, companyId);
        boolean isOpenHighSeason = SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
        // Objects.equals needs both the type and the value of the area primary key to match the
        // passed Long.
        tripStdEntrys.stream().filter(tripStdEntry -> Objects.equals(
                tripStdEntry.getDynamicObject("triparea").getPkValue(), tripAreaId))
                .forEach(tripStdEntry -> {
                    createEntry(tripStdEntry, false);
                    if (isOpenHighSeason) {
                        createEntry(tripStdEntry, true);
                    }
                });
    }

    private void createEntry(DynamicObject tripStdEntry, boolean highSeason) {
        // A high-season row is only added when its amount is above zero, so an amount of 0 adds
        // nothing.
        if (highSeason && tripStdEntry.getBigDecimal("highseasonstandardamount")
                .compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        int rowIndex = getModel().createNewEntryRow("entryentity");
        getModel().setValue("tripstandardtype", tripStdEntry.getDynamicObject("tripstandardtype"),
                rowIndex);
        getModel().setValue("standardamount", tripStdEntry.get("standardamount"), rowIndex);
        DynamicObject currency = tripStdEntry.getDynamicObject("currency");
        getModel().setValue("currency", currency == null ? null : currency.getPkValue(), rowIndex);
        // High-season rows replace the normal standardamount written above and set checkboxfield
        // to "1" so they can be told apart.
        if (highSeason) {
            getModel().setValue("standardamount", tripStdEntry.get("highseasonstandardamount"),
                    rowIndex);
            getModel().setValue("checkboxfield", "1", rowIndex);
        }
    }
}
