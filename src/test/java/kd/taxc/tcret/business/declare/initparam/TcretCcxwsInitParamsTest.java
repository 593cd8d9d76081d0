/*
 * Tests that buildBizParam of TcretCcxwsInitParams turns a declaration request into the string
 * parameters of the declaration. The seed puts TP rows under declarations 900 and 901, a YHSJZ
 * assist entry, a small-scale taxpayer record and an app parameter for the org. The request asks
 * for declaration 900 over the first quarter of 2024.
 */
package kd.taxc.tcret.business.declare.initparam;

import static kd.taxc.tcret.TestData.create;
import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretCcxwsInitParamsTest {
    long org;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        // These rows of declaration 900 set the period bounds. The row of declaration 901, which
        // reaches back to 2020, must not count.
        save("tcret_pbt_tds_sum_tp", "sbbid", 900L, "skssqq", DateUtils.stringToDate("2024-02-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        save("tcret_yhs_tax_source_info_tp", "sbbid", 900L, "skssqq", DateUtils.stringToDate("2023-11-05"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        save("tcret_pbt_fcs_price_sum_tp", "sbbid", 901L, "skssqq", DateUtils.stringToDate("2020-01-01"), "skssqz", DateUtils.stringToDate("2024-12-31"));
        // The entry's date range covers the request period, so its fvalue1 of 0.5 becomes the
        // yhsjz parameter.
        DynamicObject assist = create("tpo_tcvat_assist", "number", "YHSJZ");
        DynamicObject e = assist.getDynamicObjectCollection("entryentity").addNew();
        e.set("startdate", DateUtils.stringToDate("2022-10-01"));
        e.set("enddate", DateUtils.stringToDate("2027-12-31"));
        e.set("fvalue1", "0.5");
        SaveServiceHelper.save(new DynamicObject[]{assist});
        save("bdtaxr_org_change_record", "org", org, "taxpayertype", "xgmnsr", "taxstartdate", DateUtils.stringToDate("2020-01-01"));
        // The app-level detaildeclare of true is the fallback when the request leaves
        // detaildeclare null.
        save("bos_appparameter", "appid", "tcret", "org", org, "detaildeclare", Boolean.TRUE);
    }

    DeclareRequestModel request(String isxxwlqy, String detaildeclare) {
        DeclareRequestModel r = new DeclareRequestModel();
        r.setId(900L);
        r.setOrgId(org);
        r.setTemplateType("ccxws");
        r.setSkssqq("2024-01-01");
        r.setSkssqz("2024-03-31");
        r.addBusinessValue("declaremonth", "2024-04-01");
        r.addBusinessValue("isxxwlqy", isxxwlqy);
        r.addBusinessValue("detaildeclare", detaildeclare);
        return r;
    }

    @Test
    public void businessParamsCarryPeriodBoundsStampRateAndReliefPolicy() {
        Map<String, String> p = new TcretCcxwsInitParams().buildBizParam(request("false", null));
        assertEquals("2024-04-01", p.get("declaremonth"));
        // The bounds come from the TP rows, not from the request: the earliest skssqq is
        // 2023-11-05, before the request start of 2024-01-01. Year and month are split out with
        // two-digit months.
        assertEquals("2023-11-05 2024-03-31", p.get("minskssqq") + " " + p.get("maxskssqz"));
        assertEquals("2023 11 2024 03", p.get("minyear") + " " + p.get("minmonth") + " " + p.get("maxyear") + " " + p.get("maxmonth"));
        assertEquals("0.5", p.get("yhsjz"));
        // isXgm comes from the xgmnsr change record. With isxxwlqy false the relief policy is
        // xgmnsr, and detaildeclare falls back to the app parameter.
        assertEquals("1 xgmnsr true", p.get("isXgm") + " " + p.get("reliefPolicy") + " " + p.get("detaildeclare"));

        // With isxxwlqy true the policy becomes xxwlqy while isXgm stays 1. An explicit
        // detaildeclare of false overrides the app parameter.
        p = new TcretCcxwsInitParams().buildBizParam(request("true", "false"));
        assertEquals("1 xxwlqy false", p.get("isXgm") + " " + p.get("reliefPolicy") + " " + p.get("detaildeclare"));
    }
}
