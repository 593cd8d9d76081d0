/*
 * Supplies per-tax totals for the home statistics. Each getter reads one or two tables and passes
 * them through the shared sum helper, filtered by the given declaration ids.
 */
package kd.taxc.tcret.formplugin.apphome;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 本期各税种纳税统计：税额取申报表的应纳税额减减免税额（合计取申报信息，各税种取对应附表）
 */
public class TcretTaxStatisticsPlugin extends AbstractTcretTaxStatisticsPlugin {

    @Override
    public BigDecimal getHj(List<String> sbbidList) {
        return sum("tcret_ccxws_info", "hjybse", "hjjmse", sbbidList);
    }

    @Override
    public BigDecimal getYhs(List<String> sbbidList) {
        return sum("tcret_ccxws_zb_yhs", "ybse", "jmse", sbbidList);
    }

    @Override
    public BigDecimal getFcs(List<String> sbbidList) {
        // Property tax adds the price-based and rent-based tables together, because the two are
        // declared in separate tables.
        return sum("tcret_ccxws_zb_fcs_cj", "ybse", "jmse", sbbidList)
                .add(sum("tcret_ccxws_zb_fcs_cz", "ybse", "jmse", sbbidList));
    }

    @Override
    public BigDecimal getTds(List<String> sbbidList) {
        return sum("tcret_ccxws_zb_tds", "ybse", "jmse", sbbidList);
    }

    private static BigDecimal sum(String entity, String taxField, String reliefField, List<String> sbbidList) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, taxField + "," + reliefField,
                new QFilter[]{new QFilter("sbbid", "in", sbbidList)})) {
            // Null amounts count as zero, so a row with tax 100 and no relief adds 100 to the
            // total.
            total = total.add(value(row, taxField)).subtract(value(row, reliefField));
        }
        return total;
    }

    private static BigDecimal value(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
