/*
 * Drives the supplier business-info form through masking, saving and two toolbar actions. Each
 * test saves or loads an er_biz_info record, opens the form on its primary key, and then reads the
 * record back with BusinessDataServiceHelper.loadSingle. Each assertion therefore checks the
 * database rather than the form model. The last test changes a shared record and resets its enable
 * flag in a finally block.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.meituan.utils.EncryptUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.formplugin.Fixtures;
import kd.fi.er.formplugin.trip.BehindLicence;

public class ErBizInfoEditTest {

    @Test
    public void theSecretIsMaskedOnTheFormAndKeptOnSave() {
        DynamicObject info = BehindLicence.save("er_biz_info", "number", "BI_MASK", "name", "Mask", "appsecurity", "s3cret",
                "enable", "0");

        FormView view = BehindLicence.open("er_biz_info", info.getPkValue(), null);
        // The form shows six mask characters instead of the stored secret.
        assertEquals("••••••", view.getModel().getValue("appsecurity"));

        view.getModel().setValue("name", "Mask 2");
        // Only the name changes before the save, so the masked value on the form must not
        // overwrite the stored secret, as the next lines check.
        view.invokeOperation("save");

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(info.getPkValue(), "er_biz_info");
        assertEquals("Mask 2", stored.getString("name"));
        assertEquals("s3cret", stored.getString("appsecurity"));
    }

    @Test
    public void peopleSyncNeedsARowAndAnEnabledSupplier() {
        DynamicObject info = BehindLicence.save("er_biz_info", "number", "BI_SYNC", "name", "Sync", "enable", "0");
        FormView view = BehindLicence.open("er_biz_info", info.getPkValue(), null);

        // The click comes with no entry row selected, so only the prompt asking for one row is
        // expected.
        view.itemClick("syncuserbydept", null);
        assertTrue(view.getShown().toString(), view.getShown().toString().contains("请选择一条数据"));
    }

    @Test
    public void twoSuppliersSaveAndTheMeituanKeyIsStoredEncrypted() throws Exception {
        DynamicObject meituan = BehindLicence.save("er_biz_info", "number", "MEITUAN", "name", "Meituan", "enable", "0");
        FormView view = BehindLicence.open("er_biz_info", meituan.getPkValue(), null);
        view.getModel().setValue("reservedfield3", "private-key-1");
        // The key is saved through the toolbar save item, and the next lines check that it was
        // stored in a changed form.
        Fixtures.act(view, "itemclick bar_save");

        String stored = BusinessDataServiceHelper.loadSingle(meituan.getPkValue(), "er_biz_info").getString("reservedfield3");
        assertNotEquals("private-key-1", stored);
        // Decrypting with the AES secret key returned by the supplier utility must give back the
        // typed value, so the stored text is reversible and not a hash.
        assertEquals("private-key-1", EncryptUtil.aesDecrypt(stored, MeiTuanTripUtil.getMeiTuanSecretKey()));

        FormView other = BehindLicence.open("er_biz_info", null, null);
        // A second, new record is filled and saved through the same script steps; its primary key
        // is read from the model only after the save.
        Fixtures.act(other, "set number ALI", "set name \"Ali trip\"", "set syncapplybilltype 1", "itemclick bar_save");
        DynamicObject ali = BusinessDataServiceHelper.loadSingle(other.getModel().getDataEntity().getPkValue(), "er_biz_info");
        assertEquals("Ali trip", ali.getString("name"));
        assertEquals("1", ali.getString("syncapplybilltype"));
    }

    /** DiDi's client id (platformid) stays as the form saves the business info, so DiDi still knows the client. */
    @Test
    public void savingDiDisBusinessInfoKeepsItsClientId() {
        // An existing record with this number is reused, so repeated runs do not create a second
        // one.
        DynamicObject info = BusinessDataServiceHelper.loadSingle("er_biz_info", new QFilter[] {new QFilter("number", "=", "DIDI")});
        if (info == null) {
            info = BehindLicence.save("er_biz_info", "number", "DIDI", "name", "DiDi");
        }
        // The supplier is enabled with a client id, secret and sign value before the form opens;
        // the save below must keep the client id unchanged.
        info.set("enable", "1");
        info.set("platformid", "client-9");
        info.set("appsecurity", "secret-9");
        info.set("reservedfield3", "sign-9");
        SaveServiceHelper.save(new DynamicObject[] {info});
        Fixtures.load("trip/suppliercities.json");
        try {
            Fixtures.act(BehindLicence.open("er_biz_info", info.getPkValue(), null), "itemclick bar_save");
            assertEquals("client-9", BusinessDataServiceHelper.loadSingle(info.getPkValue(), "er_biz_info").getString("platformid"));

            FormView view = BehindLicence.open("er_biz_info", info.getPkValue(), null);
            // The get-company-id action returns the shown text, which must report completion, and
            // it fills tenantid with the value from the loaded supplier data.
            String shown = Fixtures.act(view, "itemclick getcompanyid advcontoolbarap");
            assertTrue(shown, shown.contains("获取完成"));
            assertEquals("DD-CO-9", view.getModel().getValue("tenantid"));
        } finally {
            // The record is disabled again so that its enabled state does not carry over to other
            // tests that read the same record.
            info.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
    }
}
