/*
 * Drives DeclareServiceHelper.generate end to end against the in-memory store and checks the
 * declaration headers, the linked tcvat_nsrxx records and the sync messages it leaves behind. The
 * shared seed gives one org and one tax office a tax-main card, an April stamp tax source and a
 * May deed tax register. Each request runs on 2024-05-15, so by default both categories are due.
 * The tests then vary the category, the execution date and the calculation schemes to cover
 * duplicates, filtering, source mapping, refusal and rollback.
 */
package kd.taxc.tcret.business.declare;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

public class DeclareServiceHelperTest {
    /**
     * Entity of the vehicle tax rows that CcsEngineServiceImpl writes, read here to check that
     * those rows are rolled back too.
     */
    private static final String CCS_TP = "tcret_pbt_ccs_sum_tp";
    private long org;
    private long office;

    @Before
    public void seed() {
        // MemStore and SENT are static, so both are cleared before every test; otherwise counts
        // such as two headers or two messages would include rows from earlier tests.
        MemStore.clear();
        DataSynchronizeMQSender.SENT.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        office = save("bastax_taxorgan", "number", "TO").getLong("id");
        DynamicObject main = create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1", "taxoffice", office);
        // Adds one empty stamp tax entry row to the card before saving; no field of it is set.
        main.getDynamicObjectCollection("yhsentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{main});
        // a stamp tax source of April (yhsaq, category yhs) and a deed tax register of May (qs, category qs)
        save("tcret_yhs_tax_source_info", "declaretype", "aqsb", "org", org, "taxoffice", office, "sbbid", 0L,
                "skssqq", DateUtils.stringToDate("2024-04-01"), "skssqz", DateUtils.stringToDate("2024-04-30"));
        // An enddate of 2024-05-10 puts this register in a May deed tax item, later than the April
        // stamp tax source above.
        save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office, "sbbid", 0L,
                "enddate", DateUtils.stringToDate("2024-05-10"));
    }

    /**
     * Builds a fresh request for the seeded org and office, executed on 2024-05-15, so a test may
     * change its fields without touching other calls.
     */
    private DeclareRequest request() {
        DeclareRequest req = new DeclareRequest();
        req.setOrgId(String.valueOf(org));
        req.setTaxauthority(office);
        req.setExecuteTime(DateUtils.stringToDate("2024-05-15"));
        return req;
    }

    /**
     * Collects the taxtype of every entryentity row across all saved headers of the entity, in
     * store order, keeping duplicates.
     */
    private static List<String> entryTypes(String entity) {
        List<String> types = new ArrayList<>();
        for (DynamicObject header : MemStore.all(entity)) {
            for (DynamicObject row : header.getDynamicObjectCollection("entryentity")) {
                types.add(row.getString("taxtype"));
            }
        }
        return types;
    }

    @Test
    public void generatesOneDeclarationPerCategory() {
        // The returned map carries the period; its skssqq of 2024-04-01 matches the start of the
        // stamp tax source.
        Map<String, Object> period = DeclareServiceHelper.generate(request());

        List<DynamicObject> headers = MemStore.all("tcret_declare_main_tp");
        assertEquals(2, headers.size());
        assertTrue(entryTypes("tcret_declare_main_tp").containsAll(java.util.Arrays.asList("yhsaq", "qs")));
        List<Long> nsrxx = new ArrayList<>();
        for (DynamicObject n : MemStore.all("tcvat_nsrxx")) {
            nsrxx.add(n.getLong("id"));
        }
        for (DynamicObject header : headers) {
            assertEquals("2", header.getString("status"));
            assertEquals("false", header.getString("isxxwlqy"));
            // Each header's sbbid must be the id of a saved tcvat_nsrxx record, which ties the
            // header to its declaration record.
            assertTrue(nsrxx.contains(header.getLong("sbbid")));
        }
        // One sync message per generated header: two categories give two messages.
        assertEquals(2, DataSynchronizeMQSender.SENT.size());
        assertEquals("2024-04-01", DateUtils.format(period.get("skssqq")));
    }

    @Test
    public void aDeclarationOfThePeriodAlreadyThereIsRefused() {
        DeclareServiceHelper.generate(request());
        try {
            // A second run for the same period is refused with the existing-period message.
            DeclareServiceHelper.generate(request());
            fail();
        } catch (KDBizException e) {
            assertEquals("已存在对应属期申报表，无需再次生成", e.getMessage());
        }
        DeclareRequest combined = request();
        // Setting the combined flag does not get past the duplicate check; the same message is
        // thrown.
        combined.setCombineDeclare(Boolean.TRUE);
        try {
            DeclareServiceHelper.generate(combined);
            fail();
        } catch (KDBizException e) {
            assertEquals("已存在对应属期申报表，无需再次生成", e.getMessage());
        }
        // Neither refused run saved anything: both counts stay at the two from the first run.
        assertEquals(2, MemStore.all("tcret_declare_main_tp").size());
        assertEquals(2, MemStore.all("tcvat_nsrxx").size());
    }

    @Test
    public void onlyTheRequestedCategoryIsGenerated() {
        DeclareRequest req = request();
        // getBaseTaxIdByCategory turns the category qs into the id the request filters on, so the
        // stamp tax item is left out.
        req.setTaxcatetory(kd.taxc.tcret.common.enums.TcretTaxTypeEnum.getBaseTaxIdByCategory("qs"));
        DeclareServiceHelper.generate(req);
        assertEquals(java.util.Collections.singletonList("qs"), entryTypes("tcret_declare_main_tp"));
    }

    @Test
    public void eachDeedTaxItemKeepsItsRegistrationMapped() {
        // Together with the seeded May register, this gives three deed tax registers, with
        // enddates of May 10, June 20 and July 5.
        for (String end : new String[]{"2024-06-20", "2024-07-05"}) {
            save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office, "sbbid", 0L,
                    "enddate", DateUtils.stringToDate(end));
        }
        DeclareRequest req = request();
        req.setExecuteTime(DateUtils.stringToDate("2024-07-15"));
        req.setTaxcatetory(kd.taxc.tcret.common.enums.TcretTaxTypeEnum.getBaseTaxIdByCategory("qs"));
        DeclareServiceHelper.generate(req);
        // With only qs requested, one header is generated, and its sbbid maps back to all three
        // registers.
        long sbbid = MemStore.all("tcret_declare_main_tp").get(0).getLong("sbbid");
        assertEquals(3, SourceOperateHelper.queryTaxSourceIds("tdm_qishui_dj", sbbid).size());
    }

    @Test
    public void noItemsOrASchemeForOnlySomeTaxesIsRefusedAndNothingSaved() {
        DeclareRequest req = request();
        // On 2024-03-15 neither the April stamp tax source nor the May register is due, so there
        // is nothing to declare.
        req.setExecuteTime(DateUtils.stringToDate("2024-03-15"));
        try {
            DeclareServiceHelper.generate(req);
            fail();
        } catch (KDBizException e) {
            assertEquals("无待申报项目，无法生成申报表", e.getMessage());
        }
        // a business calculation scheme for stamp tax only: the deed tax item lacks one
        save("tctb_tax_plan", "org", org, "taxtype", kd.taxc.tcret.common.enums.TcretTaxTypeEnum.getBaseTaxIdByTaxtype("yhsaq"),
                "taxdimension", "1", "enable", "1");
        try {
            DeclareServiceHelper.generate(request());
            fail();
        } catch (KDBizException e) {
            // The refusal names the deed tax caption, the one item without a scheme, and after
            // both failures no header or declaration record exists.
            assertTrue(e.getMessage().contains("qs-caption"));
        }
        assertEquals(0, MemStore.all("tcret_declare_main_tp").size());
        assertEquals(0, MemStore.all("tcvat_nsrxx").size());
    }

    @Test
    public void aFailedDraftCheckRollsBackTheDeclaration() {
        // a vehicle due in May and business calculation schemes for stamp tax and vehicle tax, but no vehicle tax draft
        save("tdm_car_tax_fund_info", "enable", "1", "withheld", "0", "org", org, "taxauthority", office, "sbqx", "5",
                "vehicleregdate", DateUtils.stringToDate("2020-01-01"), "itemcollection", "1", "dwse", new java.math.BigDecimal("360"));
        // With schemes for stamp, vehicle and deed tax, every due item has one, so the refusal
        // expected below is the draft message rather than the scheme message.
        for (String taxtype : new String[]{"yhsaq", "ccscl", "qs"}) {
            save("tctb_tax_plan", "org", org, "taxtype", kd.taxc.tcret.common.enums.TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxtype),
                    "taxdimension", "1", "enable", "1");
        }
        DeclareRequest req = request();
        req.setCombineDeclare(Boolean.TRUE);
        try {
            DeclareServiceHelper.generate(req);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("申报底稿未生成"));
        }
        // the header, the vehicle tax the engine computed and the declaration are all rolled back
        assertEquals(0, MemStore.all("tcret_declare_main_tp").size());
        assertEquals(0, MemStore.all(CCS_TP).size());
        assertEquals(0, MemStore.all("tcvat_nsrxx").size());
    }
}
