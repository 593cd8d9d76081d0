/*
 * Checks the generic stamp tax account service on one contract rule whose only contract in the
 * period has a negative amount. The same card runs first as acsb, then as aqsb: each run yields
 * one detail row, the acsb run adds no summary, and the aqsb run adds one whose vouchernum is 0.
 */
package kd.taxc.tcret.business.account.service.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.YhsTestData.contractSource;
import static kd.taxc.tcret.YhsTestData.d;
import static kd.taxc.tcret.YhsTestData.item;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataServiceFactory;

public class GenericYhsTaxAccountDataServiceImplTest {

    @Test
    public void perEventCardWithoutPositiveTotalGetsNoSummaryPeriodicOneWithNoVoucher() throws Exception {
        MemStore.clear();
        DynamicObject source = contractSource();
        long item = item("01001", "0.0003");
        // This is the only contract, in org 7 and inside March 2024, which are the engine model's
        // org and period, so its amount of -80 leaves no positive total.
        save("tdm_contract", "org", 7L, "bizdate", d("2024-03-02"), "amount", new BigDecimal("-80"));
        DynamicObject rule = create("tcsd_rule_yshtpz", "name", "contracts", "taxitem", item);
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", source.getPkValue());
        // The amount field is the source's third field row, the amount row that contractSource
        // adds last.
        setting.set("amountfield", source.getDynamicObjectCollection("entryentity").get(2));
        SaveServiceHelper.save(new DynamicObject[]{rule});
        rule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "tcsd_rule_yshtpz");
        EngineModel model = new EngineModel("7", "2024-03-01", "2024-03-31");
        model.addCustom("taxoffice", 9L);
        List<DynamicObject> summaries = new ArrayList<>();
        // Both runs share summaries, but each gets a new details list, so the summary count is
        // cumulative: 0 after acsb, then 1 after aqsb.
        for (String declaretype : new String[]{"acsb", "aqsb"}) {
            List<DynamicObject> details = new ArrayList<>();
            DynamicObject card = create("tcret_tax_source_yhssm", "taxitem", item, "declaretype", declaretype, "isverify", false);
            YhsTaxAccountDataServiceFactory.getService("generic").calculateTaxAccount(new HashMap<>(), new HashMap<>(), summaries, details,
                    model, rule, "tcret_ysh_tax_source_de", card, BaseTaxCategory.YHS);
            assertEquals(1, details.size());
            assertEquals(declaretype, "acsb".equals(declaretype) ? 0 : 1, summaries.size());
        }
        // The only summary is the one the aqsb run added.
        assertEquals(0, summaries.get(0).getInt("vouchernum"));
    }
}
