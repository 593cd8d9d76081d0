package kd.taxc.tcret.formplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemStore;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import static kd.taxc.tcret.TestData.save;

public class YhsTaxAccountListPluginTest {

    private long oldOffice;
    private long newOffice;

    @Before
    public void seed() {
        MemStore.clear();
        oldOffice = save("bastax_taxorgan", "number", "TO-OLD").getLong("id");
        newOffice = save("bastax_taxorgan", "number", "TO-NEW").getLong("id");
    }

    @Test
    public void reassigningTaxOfficeSkipsPrepayLedgers() {
        long system = save("tcret_yhs_tax_account", "datasource", "system", "taxoffice", oldOffice).getLong("id");
        long prepay = save("tcret_yhs_tax_account", "datasource", "prepay", "taxoffice", oldOffice).getLong("id");
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("tcret_yhs_tax_account");
        ListView list = (ListView) kd.bos.host.FormHost.open(param);
        list.getBillList().selectAll();
        list.invokeOperation("taxofficemanage");

        ListView offices = (ListView) list.getLastShownView();
        assertEquals("bastax_taxorgan", offices.getEntityId());
        offices.getBillList().setSelectedRows(newOffice);
        offices.returnDataToParent(offices.getBillList().getSelectedRows());
        offices.close();

        assertEquals("TO-NEW", BusinessDataServiceHelper.loadSingle(system, "tcret_yhs_tax_account").getString("taxoffice.number"));
        assertEquals("TO-OLD", BusinessDataServiceHelper.loadSingle(prepay, "tcret_yhs_tax_account").getString("taxoffice.number"));
        assertEquals(1, list.getMessages().size());
        assertTrue(list.getMessages().get(0).contains("2"));
    }
}
