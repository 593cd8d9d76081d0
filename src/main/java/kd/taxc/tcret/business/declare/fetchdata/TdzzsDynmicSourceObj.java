/*
 * Holds one row of source values for the land-appreciation dynamic table: a text field, start and
 * end dates as strings, and five BigDecimal amounts. It has no logic and no validation. Each
 * setter simply replaces the stored reference, and each getter returns it.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.math.BigDecimal;

/**
 * @Description 土地增值税动态表格—源数据表
 */
public class TdzzsDynmicSourceObj {
    private String sm;
    /**
     * The dates are kept as plain strings, so their format is whatever the caller sets.
     */
    private String startdate;
    private String enddate;
    private BigDecimal sl;
    private BigDecimal jsyj;

    private BigDecimal ynse;


    private BigDecimal jmse;
    private BigDecimal yjse;

    public String getSm() {
        return sm;
    }

    public void setSm(String sm) {
        this.sm = sm;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }

    public BigDecimal getSl() {
        return sl;
    }

    public void setSl(BigDecimal sl) {
        this.sl = sl;
    }

    public BigDecimal getJsyj() {
        return jsyj;
    }

    public void setJsyj(BigDecimal jsyj) {
        this.jsyj = jsyj;
    }

    public BigDecimal getYnse() {
        return ynse;
    }

    public void setYnse(BigDecimal ynse) {
        this.ynse = ynse;
    }

    public BigDecimal getJmse() {
        return jmse;
    }

    public void setJmse(BigDecimal jmse) {
        this.jmse = jmse;
    }

    public BigDecimal getYjse() {
        return yjse;
    }

    public void setYjse(BigDecimal yjse) {
        this.yjse = yjse;
    }
}
