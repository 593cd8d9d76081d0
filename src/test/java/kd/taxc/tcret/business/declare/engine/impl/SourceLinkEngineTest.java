/*
 * Runs the deed tax, land VAT (monthly, prepaid and settlement) and environmental tax engines for
 * one org under the same sbbid. It then checks which sources SourceOperateHelper maps to that
 * sbbid. Each engine gets a model built by model over its own period. The seeded sources include
 * some just outside each engine's filter, so the expected lists also show what is left out.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.host.MemStore;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SourceLinkEngineTest {
    static final long SBB = 300L;

    static Date d(String s) {
        return DateUtils.stringToDate(s);
    }

    @Test
    public void deedLandVatAndEnvironmentalSourcesOfThePeriodAreMapped() {
        MemStore.clear();
        long org = save("bos_org", "number", "O1").getLong("id");
        long office = save("bastax_taxorgan", "number", "TO1").getLong("id");
        long project = save("tdm_tdzzs_clearing_unit", "number", "P1", "taxauthority", office).getLong("id");
        long qs = save("tdm_qishui_dj", "enable", "1", "billstatus", "C", "withheld", "0", "org", org, "taxoffice", office,
                "enddate", d("2024-03-15")).getLong("id");
        // This register has billstatus A and is not mapped; only the C register is.
        save("tdm_qishui_dj", "enable", "1", "billstatus", "A", "withheld", "0", "org", org, "taxoffice", office, "enddate", d("2024-03-15"));
        long wp = nsrxx(org, project, "latwp", "2024-03-01", "2024-03-31", "month");
        // The monthly latyj record is not mapped; the seasonal prepaid engine maps only the
        // seasonal one.
        nsrxx(org, project, "latyj", "2024-03-01", "2024-03-31", "month");
        long yj = nsrxx(org, project, "latyj", "2024-01-01", "2024-03-31", "season");
        long qsr = nsrxx(org, project, "latqs", "2024-01-01", "2024-03-31", "season");
        long noise = save("tdm_noise_info", "org", org, "enable", "1", "taxauthority", office, "month", d("2024-02-01"), "sbbid", 0L).getLong("id");
        // This April noise record is outside the first quarter and is not mapped.
        save("tdm_noise_info", "org", org, "enable", "1", "taxauthority", office, "month", d("2024-04-01"), "sbbid", 0L);

        new QsEngineServiceImpl().runEngine(model(org, office, "2024-03-15", "2024-03-15", "times"));
        new TdzzsEngineServiceImpl().runEngine(model(org, office, "2024-03-01", "2024-03-31", "month"));
        new TdzzsYjEngineServiceImpl().runEngine(model(org, office, "2024-01-01", "2024-03-31", "season"));
        new TdzzsQsEngineServiceImpl().runEngine(model(org, office, "2024-01-01", "2024-03-31", "season"));
        new HbsAqEngineServiceImpl().runEngine(model(org, office, "2024-01-01", "2024-03-31", "season"));

        assertEquals(Collections.singletonList(qs), SourceOperateHelper.queryTaxSourceIds("tdm_qishui_dj", SBB));
        assertEquals(Collections.singletonList(noise), SourceOperateHelper.queryTaxSourceIds("tdm_noise_info", SBB));
        List<Long> nsrxx = SourceOperateHelper.queryTaxSourceIds("tcvat_nsrxx", SBB);
        // Sorted so the comparison does not depend on the order in which the engines mapped their
        // records.
        nsrxx.sort(null);
        assertEquals(Arrays.asList(wp, yj, qsr), nsrxx);
    }

    /**
     * Saves a land VAT record with billstatus C under the project, with the given type, period and
     * tax limit and with sbbid 0, and returns its id.
     */
    static long nsrxx(long org, long project, String type, String q, String z, String limit) {
        return save("tcvat_nsrxx", "org", org, "taxsourceid", project, "billstatus", "C", "sbbid", 0L, "type", type,
                "skssqq", d(q), "skssqz", d(z), "taxlimit", limit).getLong("id");
    }

    /**
     * Every model maps into SBB, and skssqz repeats the period end as a Date.
     */
    static EngineModel model(long org, long office, String q, String z, String limit) {
        EngineModel m = new EngineModel(String.valueOf(org), q, z);
        m.addCustom("sbbid", SBB);
        m.addCustom("taxoffice", String.valueOf(office));
        m.addCustom("taxlimit", limit);
        m.addCustom("skssqz", d(z));
        return m;
    }
}
