/*
 * Checks the stamp-tax accrual that takes contract amounts through a fetch rule. The accrue method
 * seeds a full chain for one year: a tax rate, a tax-main card, a custom datasource over
 * tdm_contract, a rule that reads its amount field, and three contracts. It then calculates a Q1
 * draft and returns it. Both tests then apply the same row and breakdown checks, one with a
 * sub-item on the rule for 2022 and one without for 2023.
 */
package kd.taxc.tcret.business.accrual.impl;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static kd.taxc.tcret.business.accrual.AccrualTestData.date;
import static kd.taxc.tcret.business.accrual.AccrualTestData.draft;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;
import kd.taxc.tcret.business.dto.YhsSjjtData;

public class YhsAccrualServiceImplTest {

    /** Stamp tax draft of the first quarter of the year, from one fetch rule (with a sub-item or not) on contracts. */
    private static DynamicObject accrue(String year, boolean subItem) {
        // Clearing first lets each test build its own chain from scratch.
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        // Contract tax rate written as 0.3 per mille.
        DynamicObject contract = save("bd_taxrate", "number", "001", "name", "Contract", "taxrate", "0.3\u2030");
        DynamicObject main = create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1");
        DynamicObject card = main.getDynamicObjectCollection("yhsentity").addNew();
        // Pairs of field name and value, set in the loop below. The card is valid from 2020 to
        // 2099, runs by season and carries hdrate 0.7.
        Object[] cardValues = {"taxrate", contract, "effectivedate", date("2020-01-01"), "expirydate", date("2099-12-31"),
                "period", "season", "isverify", true, "hdrate", new BigDecimal("0.7")};
        for (int i = 0; i < cardValues.length; i += 2) {
            card.set((String) cardValues[i], cardValues[i + 1]);
        }
        // Datasource over tdm_contract. Its field org is flagged through orgstate and its field
        // signdate through datastate.
        DynamicObject table = create("tctb_custom_datasource", "name", "tdm_contract", "entityname", "tdm_contract");
        table.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "org");
        table.getDynamicObjectCollection("entryentity").get(0).set("orgstate", "true");
        table.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "signdate");
        table.getDynamicObjectCollection("entryentity").get(1).set("datastate", "true");
        SaveServiceHelper.save(new DynamicObject[]{main, table});
        // An empty declaretype; a sub tax item record is attached only when subItem is set,
        // otherwise the field stays null.
        DynamicObject rule = create("tcsd_rule_yshtpz", "org", org, "enable", "1", "ruletype", "private", "rulepurpose", "sjjt",
                "name", "R1", "taxitem", contract, "declaretype", "", "subtaxitem", subItem ? save("bd_taxrate", "value", "") : null);
        DynamicObject setting = rule.getDynamicObjectCollection("entryentity").addNew();
        setting.set("table", table);
        // The amount to fetch is the amount field of tdm_contract, and datadirection is set to 1.
        setting.set("amountfield", save("tctb_datasource_field", "fieldname", "amount", "fieldsubname", "tdm_contract"));
        setting.set("datadirection", "1");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // Contracts signed on January 20 and March 2 fall in Q1 and total 30000. The April 2
        // contract of 99999 falls outside the period and must not be counted.
        save("tdm_contract", "org", org, "signdate", date(year + "-01-20"), "amount", new BigDecimal("10000"));
        save("tdm_contract", "org", org, "signdate", date(year + "-03-02"), "amount", new BigDecimal("20000"));
        save("tdm_contract", "org", org, "signdate", date(year + "-04-02"), "amount", new BigDecimal("99999"));
        // A detail record for the same period already exists. The count of one after the
        // calculation shows the calculation leaves a single detail.
        save("tcret_yhs_sjjt_detail", "org", org, "skssqq", date(year + "-01-01"), "skssqz", date(year + "-03-31"));

        DynamicObject draft = draft("tcret_yhs_acccrual", org, BaseTaxCategory.YHS, year + "-01-01", year + "-03-31");
        // isxxwlqy set to 0 on the draft before calculating.
        draft.set("isxxwlqy", "0");
        AccrualCalcServiceFactory.getService("yhs").doCalcAccrualDetails(draft);
        assertEquals(1, MemStore.all("tcret_yhs_sjjt_detail").size());
        // The first row's bosorg is expected to be the seeded organisation.
        assertEquals(org, draft.getDynamicObjectCollection("entryentity").get(0).getLong("bosorg.id"));
        return draft;
    }

    /**
     * Expects exactly one season row. Its base of 30000 is scaled by hdrate to 21000.
     */
    private static void assertRowAndBreakdown(DynamicObject draft) {
        List<DynamicObject> rows = draft.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("season", row.getString("taxlimit"));
        assertEquals(0, new BigDecimal("30000").compareTo(row.getBigDecimal("jsje")));
        assertEquals(0, new BigDecimal("21000").compareTo(row.getBigDecimal("calsource")));
        // 6.30 = 21000 × 0.3‰, and the draft total equals this single row.
        assertEquals(new BigDecimal("6.30"), row.getBigDecimal("jtynse"));
        assertEquals(0, new BigDecimal("6.30").compareTo(draft.getBigDecimal("jtynsesum")));
        // The row keeps its breakdown as JSON in details_tag. The breakdown holds one detail
        // carrying the full 30000.
        YhsSjjtData data = JsonUtil.fromJson(row.getString("details_tag"), YhsSjjtData.class);
        assertEquals(1, data.getDetails().size());
        assertEquals(0, new BigDecimal("30000").compareTo(data.getDetails().get(0).getAmount()));
    }

    @Test
    public void fetchRuleOfTheQuarterGivesTheStampTaxRowAndItsBreakdown() {
        assertRowAndBreakdown(accrue("2023", false));
    }

    @Test
    public void subItemOfARuleBeforeJuly2022KeepsTheBreakdown() {
        // Same chain in 2022 with a sub-item on the rule; the same single row and breakdown are
        // expected.
        assertRowAndBreakdown(accrue("2022", true));
    }
}
