/*
 * Tests the rules that decide which tax types need drafts. DraftServiceHelpler.check counts a tax
 * plan only when it is enabled and its taxdimension includes "1". getNoYwjsfaList keeps the given
 * types that have no such plan, and getDraftTaxTypes keeps only the types that have drafts.
 */
package kd.taxc.tcret.business.draft;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemStore;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class DraftRulesTest {
    long org;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
    }

    @Test
    public void aPlanCountsOnlyWhenEnabledAndByTaxType() {
        assertFalse(DraftServiceHelpler.check(null, org, BaseTaxCategory.FCS));
        save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.FCS, "taxdimension", "2", "enable", "1");
        // A plan with dimension "2" alone does not count.
        assertFalse(DraftServiceHelpler.check(null, org, BaseTaxCategory.FCS));
        save("tctb_tax_plan", "org", org, "taxtype", BaseTaxCategory.CZTDSYS, "taxdimension", "1,2", "enable", "1");
        assertTrue(DraftServiceHelpler.check(null, org, BaseTaxCategory.CZTDSYS));

        // cztdsys is dropped because its "1,2" plan counts. fcscj stays because its plan has
        // dimension "2" only, and ccscl has no plan at all.
        assertEquals(Arrays.asList("fcscj", "ccscl"),
                DraftDateService.getNoYwjsfaList(org, Arrays.asList("fcscj", "cztdsys", "ccscl")));
        // yhsaq and qs have no drafts and are filtered out, while the rest keep their order.
        assertEquals(Arrays.asList("fcscj", "cztdsys", "ccscl"),
                DraftDateService.getDraftTaxTypes(Arrays.asList("yhsaq", "fcscj", "cztdsys", "qs", "ccscl")));
    }
}
