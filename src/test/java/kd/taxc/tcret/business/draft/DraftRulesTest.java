package kd.taxc.tcret.business.draft;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemStore;

public class DraftRulesTest {
    long org;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
    }

    @Test
    public void aPlanCountsOnlyWhenEnabledAndByTaxType() {
        assertFalse(DraftServiceHelpler.check(null, org, 7L));
        save("tctb_tax_plan", "org", org, "taxtype", 7L, "taxdimension", "2", "enable", "1");
        assertFalse(DraftServiceHelpler.check(null, org, 7L));
        save("tctb_tax_plan", "org", org, "taxtype", 9L, "taxdimension", "1,2", "enable", "1");
        assertTrue(DraftServiceHelpler.check(null, org, 9L));

        assertEquals(Arrays.asList("fcscj", "ccscl"),
                DraftDateService.getNoYwjsfaList(org, Arrays.asList("fcscj", "cztdsys", "ccscl")));
        assertEquals(Arrays.asList("fcscj", "cztdsys", "ccscl"),
                DraftDateService.getDraftTaxTypes(Arrays.asList("yhsaq", "fcscj", "cztdsys", "qs", "ccscl")));
    }
}
