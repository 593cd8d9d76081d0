/*
 * Uses a fresh fixture with "month" cards before each test. refused saves one source, requires a
 * failure with exactly one message and returns that message. The messages are collected in a set,
 * so a final size of 5 proves the five cases gave five different texts. The second test checks
 * that saving a stored source again updates it in place.
 */
package kd.taxc.tcret.opplugin.taxsource.yhs.validate;

import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.MemStore;
import kd.taxc.tcret.TestData;
import kd.taxc.tcret.YhsTaxSourceFixture;

/** Each rule of the tax source save validator refuses its case with its own message. */
public class YhsTaxSourceSaveValidatorTest {
    private YhsTaxSourceFixture f;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
    }

    private String refused(DynamicObject source) {
        OperationResult r = YhsTaxSourceFixture.saveOp(source);
        assertFalse(r.isSuccess());
        assertEquals(1, r.getAllErrorOrValidateInfo().size());
        return r.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    private DynamicObject periodic(long item) {
        return f.source(item, "aqsb", "2026-02-01", "2026-02-28");
    }

    @Test
    public void eachRuleRefusesItsCase() {
        Set<String> messages = new LinkedHashSet<>();
        // the org's tax main record is not audited
        f.main.set("status", "A");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{f.main});
        messages.add(refused(periodic(f.item1)));
        f.main.set("status", "C");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{f.main});
        // periodic: no card row for the item over a quarter (the cards are monthly)
        String card = refused(f.source(f.item1, "aqsb", "2026-01-01", "2026-03-31"));
        assertTrue(card, card.contains("Loan"));
        messages.add(card);
        // per time: voucher date not the period day
        DynamicObject once = f.source(f.item1, "acsb", "2026-02-10", "2026-02-10");
        // The voucher date is one day after the single-day period of 2026-02-10.
        once.set("voucherdate", date("2026-02-11"));
        messages.add(refused(once));
        // per time: amount not above zero
        once = f.source(f.item1, "acsb", "2026-02-10", "2026-02-10");
        once.set("calctaxamount", BigDecimal.ZERO);
        messages.add(refused(once));
        // property transfer (02001) from 2022-07 needs a sub-item
        long transfer = TestData.save("tpo_tcsd_taxrateentry", "number", "02001", "name", "Transfer", "taxrate", "0.5\u2030").getLong("id");
        messages.add(refused(f.source(transfer, "acsb", "2026-02-10", "2026-02-10")));
        assertEquals(5, messages.size());
        // An empty store shows that none of the refused sources was saved.
        assertTrue(MemStore.all("tcret_yhs_tax_source_info").isEmpty());
    }

    @Test
    public void savingAStoredSourceAgainIsNoDuplicate() {
        // Saving the same object a second time, with calctaxamount changed to 2000, must not count
        // as a duplicate of itself. The single stored source keeps the count at 1 and now reads
        // 2000.
        DynamicObject source = periodic(f.item1);
        assertTrue(YhsTaxSourceFixture.saveOp(source).isSuccess());
        source.set("calctaxamount", new BigDecimal("2000"));
        assertTrue(YhsTaxSourceFixture.saveOp(source).isSuccess());
        assertEquals(1, MemStore.all("tcret_yhs_tax_source_info").size());
        assertEquals(0, new BigDecimal("2000").compareTo(MemStore.all("tcret_yhs_tax_source_info").get(0).getBigDecimal("calctaxamount")));
    }
}
