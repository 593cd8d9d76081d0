/*
 * Runs createprovision on compare sheets through OperationServiceHelper. Seed stores the YHS and
 * FCS tax categories, one org, two accounting orgs and one enabled provision item for YHS only.
 * sheet() saves a sheet with rows for acc1 of 10.00 and -2.00 and for acc2 of 5.50. The operation
 * is expected to total rows per accounting org, write one tctb_taxprovision per org tagged with
 * the sheet's number and type, and then set the sheet's generatebusinessdoc.
 */
package kd.taxc.tcret.opplugin.compare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CompareCreateProvisionOpTest {

    private long org;
    private long acc1;
    private long acc2;
    private long item;

    @Before
    public void seed() {
        MemStore.clear();
        save("bd_taxcategory", "id", BaseTaxCategory.YHS);
        save("bd_taxcategory", "id", BaseTaxCategory.FCS);
        org = save("bos_org", "number", "O1").getLong("id");
        acc1 = save("bos_org", "number", "A1").getLong("id");
        acc2 = save("bos_org", "number", "A2").getLong("id");
        // Only YHS has a provision item, so an FCS sheet finds none and is refused.
        item = save("itp_proviston_item", "taxtype", BaseTaxCategory.YHS, "enable", true).getLong("id");
    }

    private Object sheet(String billno, String status, boolean done, long taxtype) {
        // drafttype follows the tax type, while status and the done flag come from each test to
        // trigger or avoid a refusal.
        DynamicObject sheet = create("tcret_compare_list", "billno", billno, "org", org, "taxtype", taxtype,
                "taxsystem", AccrualConstant.TAXSYSTEM_CHINA, "taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA, "drafttype", taxtype == BaseTaxCategory.YHS ? "yhs_bd" : "fcs_bd",
                "billstatus", status, "generatebusinessdoc", done,
                "skssqq", DateUtils.stringToDate("2023-01-01"), "skssqz", DateUtils.stringToDate("2023-03-31"));
        row(sheet, acc1, "10.00");
        row(sheet, acc2, "5.50");
        // The negative row brings acc1's total from 10.00 down to 8.00, and acc2 stays at 5.50.
        row(sheet, acc1, "-2.00");
        SaveServiceHelper.save(new DynamicObject[]{sheet});
        return sheet.getPkValue();
    }

    private static void row(DynamicObject sheet, long accountOrg, String btse) {
        DynamicObject row = sheet.getDynamicObjectCollection("entryentity").addNew();
        row.set("accountorg", accountOrg);
        row.set("taxitem", "yhs01");
        row.set("btse", new BigDecimal(btse));
    }

    private static OperationResult provide(Object... ids) {
        return OperationServiceHelper.executeOperate("createprovision", "tcret_compare_list", ids, OperateOption.create());
    }

    @Test
    public void auditedSheetSendsOneProvisionPerAccountingOrg() {
        Object id = sheet("CMP-1", "C", false, BaseTaxCategory.YHS);
        assertTrue(provide(id).isSuccess());

        List<DynamicObject> bills = MemStore.all("tctb_taxprovision");
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            boolean first = bill.getLong("accountorg") == acc1;
            // compareTo ignores scale, so a stored total such as 8 or 8.000 still equals 8.00.
            assertEquals(0, new BigDecimal(first ? "8.00" : "5.50").compareTo(bill.getBigDecimal("total")));
            assertEquals(item, bill.getLong("provistonitem"));
            assertEquals("CMP-1", bill.getString("entitynumber"));
            assertEquals("tcret_compare_list", bill.getString("entitytype"));
        }
        // After a successful run the sheet is marked done, which would make a second run refuse
        // it.
        assertTrue(BusinessDataServiceHelper.loadSingle(id, "tcret_compare_list").getBoolean("generatebusinessdoc"));
    }

    @Test
    public void sheetsNotAuditedDoneOrWithoutItemAreRefused() {
        // The three sheets are status B (not audited), already done, and FCS with no item. Each
        // gives one message, and no provision is written for any of them.
        OperationResult result = provide(sheet("CMP-A", "B", false, BaseTaxCategory.YHS), sheet("CMP-D", "C", true, BaseTaxCategory.YHS), sheet("CMP-F", "C", false, BaseTaxCategory.FCS));
        assertFalse(result.isSuccess());
        assertEquals(3, result.getAllErrorOrValidateInfo().size());
        assertTrue(MemStore.all("tctb_taxprovision").isEmpty());
    }
}
