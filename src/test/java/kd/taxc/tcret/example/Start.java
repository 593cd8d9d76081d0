package kd.taxc.tcret.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: plays the platform's part for one screen of the module. It seeds two stamp tax ledgers
 * and two tax offices, opens the ledger list (tcret_yhs_tax_account) with its plug-in, selects both
 * rows, reassigns their tax office through the "taxofficemanage" operation and prints what the
 * module's code saved and showed.
 */
public class Start {

    public static void main(String[] args) {
        MemStore.clear();
        // Both ledgers start on the old office. Their datasources differ (system, prepay) and are
        // printed, so the output shows how the operation treats each one.
        long oldOffice = save("bastax_taxorgan", "number", "TO-OLD", "name", "old tax office").getLong("id");
        long newOffice = save("bastax_taxorgan", "number", "TO-NEW", "name", "new tax office").getLong("id");
        save("tcret_yhs_tax_account", "billno", "L-001", "datasource", "system", "taxoffice", oldOffice);
        save("tcret_yhs_tax_account", "billno", "L-002", "datasource", "prepay", "taxoffice", oldOffice);

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        ListView list = (ListView) FormHost.open(param);
        // Both rows must be selected before the operation, because it works on the list selection.
        list.getBillList().selectAll();
        list.invokeOperation("taxofficemanage");

        // The user picks the new tax office in the tax office list that the plug-in opened.
        ListView offices = (ListView) list.getLastShownView();
        offices.getBillList().setSelectedRows(newOffice);
        // Hands the picked office back to the ledger list's plug-in before the picker closes; the
        // reassignment follows from that return.
        offices.returnDataToParent(offices.getBillList().getSelectedRows());
        offices.close();

        // Reads the ledgers back from the store, so the lines show what was saved.
        for (DynamicObject ledger : MemStore.all("tcret_yhs_tax_account")) {
            System.out.println(ledger.getString("billno") + " (" + ledger.getString("datasource")
                    + "): tax office " + ledger.getString("taxoffice.number"));
        }
        for (String message : list.getMessages()) {
            System.out.println("shown: " + message);
        }
    }

    /**
     * Values are name/value pairs; an odd count fails on the last name with an index out of
     * bounds.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
