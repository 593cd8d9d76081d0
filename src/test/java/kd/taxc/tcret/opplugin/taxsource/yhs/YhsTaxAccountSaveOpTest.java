/*
 * Saves tcret_yhs_tax_account ledger bills through the platform save operation. It checks that a
 * valid bill is stored, and that each invalid bill is refused with a message containing a given
 * text while nothing is stored. seed builds an org, a tax office, a tax main record and four
 * monthly aqsb cards, one per tax item. ledger builds an unsaved bill on that org, and save
 * submits one bill alone.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.YhsTestData.card;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.id;
import static kd.taxc.tcret.YhsTestData.item;
import static kd.taxc.tcret.YhsTestData.taxMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.OperateOption;

public class YhsTaxAccountSaveOpTest {

    private static final String LEDGER = "tcret_yhs_tax_account";
    private long org;
    private long contract;

    @Before
    public void seed() {
        MemStore.clear();
        org = id("bos_org", "number", "O1", "name", "Org 1");
        long office = id("bastax_taxorgan", "number", "TO1");
        // Item 01001 at rate 0.0003; most cases use it.
        contract = item("01001", "0.0003");
        DynamicObject main = taxMain(org, office);
        card(main, contract, "month", "aqsb", null);
        card(main, item("013", "5"), "month", "aqsb", null);
        card(main, item("02001", "0.0005"), "month", "aqsb", null);
        // Item 01002 is the only card given the last argument "0.8"; the cases using the verified
        // item rely on this card.
        card(main, item("01002", "0.0003"), "month", "aqsb", "0.8");
    }

    /**
     * q and z go through d into skssqq and skssqz. amount and rate are parsed to BigDecimal here,
     * so a malformed string throws before any save.
     */
    private DynamicObject ledger(long taxitem, String declaretype, String q, String z, String amount, String taxation, String rate) {
        return create(LEDGER, "org", org, "taxitem", taxitem, "declaretype", declaretype, "skssqq", d(q), "skssqz", d(z),
                "calctaxamount", new BigDecimal(amount), "taxation", taxation, "verifyrate", new BigDecimal(rate));
    }

    private OperationResult save(DynamicObject ledger) {
        return OperationServiceHelper.executeOperate("save", LEDGER, new DynamicObject[]{ledger}, OperateOption.create());
    }

    @Test
    public void validLedgerIsSaved() {
        OperationResult result = save(ledger(contract, "aqsb", "2024-03-01", "2024-03-31", "1200.50", "aqhz", "0"));
        assertTrue(result.toString(), result.isSuccess());
        assertEquals(1, MemStore.all(LEDGER).size());
        // compareTo ignores scale, so the test does not depend on how the stored amount's scale
        // comes back.
        assertEquals(0, new BigDecimal("1200.50").compareTo(MemStore.all(LEDGER).get(0).getBigDecimal("calctaxamount")));
    }

    @Test
    public void eachRuleRefusesItsCase() {
        long otherOrg = id("bos_org", "number", "O2");
        // Items are read back by position, which assumes item() stores one tpo_tcsd_taxrateentry
        // row per call in seed order: index 1 is 013, 2 is 02001 and 3 is 01002.
        long item013 = MemStore.all("tpo_tcsd_taxrateentry").get(1).getLong("id");
        long item02001 = MemStore.all("tpo_tcsd_taxrateentry").get(2).getLong("id");
        long verified = MemStore.all("tpo_tcsd_taxrateentry").get(3).getLong("id");
        DynamicObject noTaxMain = ledger(contract, "aqsb", "2024-03-01", "2024-03-31", "1", "aqhz", "0");
        noTaxMain.set("org", otherOrg);
        // Each case pairs an unsaved bill with a text that its first message must contain. The
        // bills are: one on an org with no tax main, item 013 with amount 10.5, the verified item
        // at rate 2.01 and at 0.5, a negative amount, a period from the 1st to the 15th, a one-day
        // acsb bill with amount 0, and item 02001.
        Object[][] cases = {
            {noTaxMain, "\u5f53\u524d\u7a0e\u52a1\u7ec4\u7ec7\u672a\u5ba1\u6838"},
            {ledger(item013, "aqsb", "2024-03-01", "2024-03-31", "10.5", "aqhz", "0"), "item 013"},
            {ledger(verified, "aqsb", "2024-03-01", "2024-03-31", "10", "hdzs", "2.01"), "\u6838\u5b9a\u6bd4\u4f8b"},
            {ledger(contract, "aqsb", "2024-03-01", "2024-03-31", "-1", "aqhz", "0"), "\u8d1f\u6570"},
            {ledger(contract, "aqsb", "2024-03-01", "2024-03-15", "1", "aqhz", "0"), "\u6574\u6708"},
            {ledger(verified, "aqsb", "2024-03-01", "2024-03-31", "10", "hdzs", "0.5"), "item 01002"},
            {ledger(contract, "acsb", "2024-03-05", "2024-03-05", "0", "aqhz", "0"), "\u6309\u6b21\u7533\u62a5"},
            {ledger(item02001, "aqsb", "2024-03-01", "2024-03-31", "10", "aqhz", "0"), "\u5b50\u76ee"},
        };
        // Bills are saved one at a time, so message 0 of each result belongs to that bill.
        for (Object[] c : cases) {
            OperationResult result = save((DynamicObject) c[0]);
            assertFalse(String.valueOf(c[1]), result.isSuccess());
            assertTrue(result + " lacks " + c[1], result.getAllErrorOrValidateInfo().get(0).getMessage().contains((String) c[1]));
        }
        // An empty ledger afterwards shows that no refused bill was stored.
        assertEquals(0, MemStore.all(LEDGER).size());
    }

    @Test
    public void everyBillOfABatchIsChecked() {
        DynamicObject noTaxMain = ledger(contract, "aqsb", "2024-03-01", "2024-03-31", "1", "aqhz", "0");
        noTaxMain.set("org", id("bos_org", "number", "O2"));
        DynamicObject negative = ledger(contract, "aqsb", "2024-03-01", "2024-03-31", "-1", "aqhz", "0");
        OperationResult result = OperationServiceHelper.executeOperate("save", LEDGER, new DynamicObject[]{noTaxMain, negative},
                OperateOption.create());
        assertEquals(result.toString(), 2, result.getAllErrorOrValidateInfo().size());
    }
}
