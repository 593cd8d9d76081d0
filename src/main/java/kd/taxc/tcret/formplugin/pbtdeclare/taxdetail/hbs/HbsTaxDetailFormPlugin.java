/*
 * Limits three embedded bill lists to the declaration id passed in the form's custom parameters,
 * then collapses each list's container when that list has no rows. initialize sets the filters,
 * and afterBindData counts the rows each filtered list returns, so the counts depend on those
 * filters. Lists and containers pair by suffix: billlistap with advconap, billlistap1 with
 * advconap1, and billlistap11 with advconap11.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.hbs;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.common.utils.QFilterUtils;

public class HbsTaxDetailFormPlugin extends AbstractFormPlugin {
    /**
     * Entity names passed to QFilterUtils.buildQFilter, one per bill list.
     */
    private static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";
    private static final String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    private static final String TDM_NOISE_INFO = "tdm_noise_info";

    @Override
    public void initialize() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // "sbbid" must be present and numeric: a missing value becomes the string "null", and
        // parseLong throws NumberFormatException.
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
        // The same open status, together with the entity name and id, goes into all three filters.
        OperationStatus status = formShowParameter.getStatus();
        QFilter q1 = QFilterUtils.buildQFilter(status, TDM_POLLUTION_AIR_WATER, sbbid);
        BillList billlist = this.getControl("billlistap");
        billlist.setFilter(q1);

        BillList billlist1 = this.getControl("billlistap1");
        QFilter q2 = QFilterUtils.buildQFilter(status, TDM_SOLID_WASTE_INFO, sbbid);
        billlist1.setFilter(q2);

        BillList billlist11 = this.getControl("billlistap11");
        QFilter q3 = QFilterUtils.buildQFilter(status, TDM_NOISE_INFO, sbbid);
        billlist11.setFilter(q3);
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billlist = this.getControl("billlistap");
        BillList billlist1 = this.getControl("billlistap1");
        BillList billlist11 = this.getControl("billlistap11");

        AdvContainer advconap = this.getControl("advconap");
        AdvContainer advconap1 = this.getControl("advconap1");
        AdvContainer advconap11 = this.getControl("advconap11");

        // These counts use the filters set in initialize.
        int i = billlist.queryBillDataCount();
        int i1 = billlist1.queryBillDataCount();

        // A container stays expanded when its list has at least one row; with zero rows it
        // collapses.
        if (i > 0) {
            advconap.setCollapse(false);
        } else {
            advconap.setCollapse(true);
        }

        if (i1 > 0) {
            advconap1.setCollapse(false);
        } else {
            advconap1.setCollapse(true);
        }

        // Same rule in one expression: a count of 0 gives setCollapse(true).
        advconap11.setCollapse(billlist11.queryBillDataCount() <= 0);
   }
}
