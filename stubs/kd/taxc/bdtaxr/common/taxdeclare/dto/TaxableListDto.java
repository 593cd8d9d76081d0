// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One row of the taxable list (what must be declared): org, tax office, tax category, period, month. */
public class TaxableListDto {
    /** Declaration not prepared yet. */
    public static final String DECLARESTATUS_WBZ = "unprepared";
    /** Not paid. */
    public static final String PAYSTATUS_WJK = "unpaid";
    /** No draft needed. */
    public static final String DRAFTSTATUS_WXBZ = "noneed";

    private Long taxcatetory;
    private Long org;
    private Long taxauthority;
    private Date skssqq;
    private Date skssqz;
    private Date month;

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setTaxauthority(Long taxauthority) {
        this.taxauthority = taxauthority;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public void setMonth(Date month) {
        this.month = month;
    }

    public Map<String, Object> transformToMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("taxcatetory", taxcatetory);
        map.put("org", org);
        map.put("taxauthority", taxauthority);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("month", month);
        return map;
    }
}
