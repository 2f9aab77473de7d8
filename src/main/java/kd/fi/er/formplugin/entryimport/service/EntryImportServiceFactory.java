package kd.fi.er.formplugin.entryimport.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.er.formplugin.entryimport.datahandle.AbstractEntryModelDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.AccountEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.AssetEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.ExpenseEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.ShareEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.TripGridEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AbstractEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AccountEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AssetEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.ExpenseEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.ShareEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.TripGridEntryExcelDataHandler;

/**
 * The handlers of an entry import, by the entry they fill: one reads and checks the Excel rows,
 * the other writes them into the bill. Each call gives a new handler, since a handler keeps the
 * view it works for.
 */
public class EntryImportServiceFactory {

    /** Suffix of the entry key when the entry is imported into a contract bill. */
    private static final String CONTRACT_SUFFIX = "_contract";

    /**
     * Both maps must hold the same keys, or an entry would get an Excel handler without a model
     * handler, or the reverse. The maps are filled only in the static block and never changed
     * after that.
     */
    private static final Map<String, Supplier<AbstractEntryExcelDataHandler>> EXCEL_HANDLERS = new HashMap<>();
    private static final Map<String, Supplier<AbstractEntryModelDataHandler>> MODEL_HANDLERS = new HashMap<>();

    static {
        // The keys are entry keys of the bill. A contract bill's key must map onto one of them
        // through entryOf.
        EXCEL_HANDLERS.put("expenseentryentity", ExpenseEntryExcelDataHandler::new);
        EXCEL_HANDLERS.put("accountentry", AccountEntryExcelDataHandler::new);
        EXCEL_HANDLERS.put("assetentry", AssetEntryExcelDataHandler::new);
        EXCEL_HANDLERS.put("expenseentryentity_rule", ShareEntryExcelDataHandler::new);
        EXCEL_HANDLERS.put("entryentity", TripGridEntryExcelDataHandler::new);

        MODEL_HANDLERS.put("expenseentryentity", ExpenseEntryImportDataHandler::new);
        MODEL_HANDLERS.put("accountentry", AccountEntryImportDataHandler::new);
        MODEL_HANDLERS.put("assetentry", AssetEntryImportDataHandler::new);
        MODEL_HANDLERS.put("expenseentryentity_rule", ShareEntryImportDataHandler::new);
        MODEL_HANDLERS.put("entryentity", TripGridEntryImportDataHandler::new);
    }

    private EntryImportServiceFactory() {
    }

    /**
     * A contract bill imports its entries with the handler of the plain entry.
     */
    private static String entryOf(String entryKey) {
        // Example: "accountentry_contract" becomes "accountentry". A key that is only the suffix
        // becomes "", which has no handler.
        if (entryKey != null && entryKey.endsWith(CONTRACT_SUFFIX)) {
            return entryKey.substring(0, entryKey.length() - CONTRACT_SUFFIX.length());
        }
        return entryKey;
    }

    /**
     * The Excel handler of the entry; null when the entry cannot be imported.
     */
    public static AbstractEntryExcelDataHandler getExcelDataHandlerService(String entryKey) {
        // Each call builds a new handler through the supplier, so no handler is shared between
        // views. A null or unknown key gives null.
        Supplier<AbstractEntryExcelDataHandler> supplier = EXCEL_HANDLERS.get(entryOf(entryKey));
        return supplier == null ? null : supplier.get();
    }

    /**
     * The model handler of the entry; null when the entry cannot be imported.
     */
    public static AbstractEntryModelDataHandler getModelDataHandlerService(String entryKey) {
        Supplier<AbstractEntryModelDataHandler> supplier = MODEL_HANDLERS.get(entryOf(entryKey));
        return supplier == null ? null : supplier.get();
    }
}
