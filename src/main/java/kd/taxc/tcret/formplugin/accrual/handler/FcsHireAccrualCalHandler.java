/*
 * Computes rent-based house tax rows: the payable is the rent falling in the period times the tax
 * rate, and relief comes from the source's relief lines. The base class first calls
 * getCurrentPayable, which stores the period rent on the row as currental. It then calls
 * setOtherValue, which copies contract data and overlapping rent lines and finally calls
 * setJmAmount. That last step reads currental and the taxrate the base class set in between. Each
 * rent line's income is spread evenly over its months, and only the months overlapping the period
 * count.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

public class FcsHireAccrualCalHandler extends AbstractFcsAccrualDraftCalHandler {

    /**
     * For relief codes on this list, the deduction-type result is replaced by amount times ratio
     * times the share of relief months, without the tax rate.
     */
    private static final List<String> JZJMCODE_LIST = Lists.newArrayList("08011707", "08011708", "08011709", "08011710", "08129917");

    @Override
    protected FcsTypeEnum getType() {
        return FcsTypeEnum.FCS_BY_HIRE;
    }

    @Override
    protected void setOtherValue(DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        // This is the month difference between period end and start. The period's month count,
        // used as a divisor in setJmAmount, is this value plus one.
        int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);
        String fields = "leasecontractno,taxauthority,leaseetaxcode,leaseename,leasearea,contractstart,contractend";
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        DynamicObjectCollection targetRententryentity = targetObject.getDynamicObjectCollection("rententryentity");
        DynamicObjectCollection sourcerententryentity = sourceObject.getDynamicObjectCollection("rententryentity");
        // 引入与本期有重叠的租金明细
        for (int i = 0; i < sourcerententryentity.size(); i++) {
            DynamicObject source = sourcerententryentity.get(i);
            Date startdate = source.getDate("startdate");
            Date enddate = source.getDate("enddate");
            List<String> periodList = getPeriodList(startdate, enddate);
            long count = periodList.stream().filter(s -> {
                Date date = DateUtils.stringToDate(s, "yyyy-MM");
                return !date.before(skssqq) && !date.after(skssqz);
            }).count();

            if (count > 0) {
                DynamicObject target = targetRententryentity.addNew();
                target.set("hirearea", source.get("hirearea"));
                target.set("rentincome", source.get("rentincome"));
                target.set("startdate", source.get("startdate"));
                target.set("enddate", source.get("enddate"));
                target.set("tenantry", source.get("tenantry"));
                target.set("hiretaxcode", source.get("hiretaxcode"));
            }
        }
        DynamicObject fcsbasicinfo = sourceObject.getDynamicObject("fcsbasicinfo");
        if (fcsbasicinfo != null) {
            targetObject.set("number", fcsbasicinfo.get("number"));
            targetObject.set("name", fcsbasicinfo.get("name"));
            targetObject.set("fcsapanage", fcsbasicinfo.get("basedatafield"));
        }
        targetObject.set("taxlimit", sourceObject.get("fcsbyhirelimit"));
        // buildingname is set after the basic-info name, so it replaces that name.
        targetObject.set("name", sourceObject.get("buildingname"));
        // This must run last, because it reads the currental set by getCurrentPayable and the
        // taxrate set by the base class before setOtherValue.
        setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
    }

    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date skssqq, Date skssqz, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
        BigDecimal rent = getCurrentRent(sourceObject, skssqq, skssqz);
        targetObject.set("currental", rent);
        // The rent is stored on the row so that setJmAmount can base rule-derived relief amounts
        // on it.
        return BigDecimalUtil.multiplyObject(rent, taxRate, 2, 4);
    }

    private BigDecimal getCurrentRent(DynamicObject sourceObject, Date skssqq, Date skssqz) {
        DynamicObjectCollection rententryentity = sourceObject.getDynamicObjectCollection("rententryentity");
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject rentDetail : rententryentity) {
            // 租金明细行的起止日期
            Date startDate = rentDetail.getDate("startdate");
            Date endDate = rentDetail.getDate("enddate");
            // 获得合同金额
            BigDecimal rentIncome = rentDetail.getBigDecimal("rentincome");
            // 将合同金额分摊到各月计算单价
            BigDecimal unitPrice = doCalRentUnitPrice(startDate, endDate, rentIncome);
            // 计算本期计提租数据的计算月份
            int accrualMonth = doCalAccrualMonth(startDate, endDate, skssqq, skssqz);
            // For example, a line of 12000 over 12 months gives 1000 a month, and 3 overlapping
            // months add 3000.
            result = result.add(unitPrice.multiply(new BigDecimal(accrualMonth)));
        }
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 	计算月租金单价
     *
     * @param startDate
     * @param endDate
     * @param rentIncome
     * @return
     */
    private BigDecimal doCalRentUnitPrice(Date startDate, Date endDate, BigDecimal rentIncome) {
        int monthDiff = DateUtils.getMonthDiff(endDate, startDate) + 1;
        // The month count is inclusive, and the unit price is rounded to cents first. So 10000
        // over 3 months gives 3333.33, and all 3 months total 9999.99.
        return rentIncome.divide(new BigDecimal(monthDiff), 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 	计算计提月份
     *
     * @param skssqq
     * @param skssqz
     * @return
     */
    private int doCalAccrualMonth(Date startRentDate, Date endRentDate, Date skssqq, Date skssqz) {
        // 取结束时间较早、开始时间较晚的区间
        return DateUtils.monthOfD1MinusD2(DateUtils.getSmaller(endRentDate, skssqz), DateUtils.getBigger(startRentDate, skssqq)) < 0 ? 0
                : DateUtils.getMonthDiff(DateUtils.getSmaller(endRentDate, skssqz), DateUtils.getBigger(startRentDate, skssqq)) + 1;
    }

    public static List<String> getPeriodList(Date skssqq, Date skssqz) {
        List<String> list = new ArrayList<>();
        // Returns one formatted month string per month from start to end, inclusive. The loop
        // advances the local start one month at a time until its formatted month passes the end's.
        if (DateUtils.formatMonth(skssqq).equals(DateUtils.formatMonth(skssqz))) {
            list.add(DateUtils.formatMonth(skssqq));
        } else {
            while (DateUtils.formatMonth(skssqq).compareTo(DateUtils.formatMonth(skssqz)) <= 0) {
                list.add(DateUtils.formatMonth(skssqq));
                skssqq = DateUtils.addMonth(skssqq, 1);
            }
        }
        return list;
    }

    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, int monthDiff) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        BigDecimal originalAmount = targetObject.getBigDecimal("currental");
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // Only relief lines overlapping the period produce an entry; a line with an open end
            // runs to the period end.
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
            if (minusMonths > 0) {
                DynamicObject entry = entryentity.addNew();
                String registerule = object.getString("registerule");
                BigDecimal amount = object.getBigDecimal("entervalue");
                // Registration rules 1 and 2 derive the amount from this period's rent times
                // registeretio instead of using the entered value.
                if ("1".equals(registerule) || "2".equals(registerule)) {
                    BigDecimal registeretio = object.getBigDecimal("registeretio");
                    amount = BigDecimalUtil.multiplyObject(originalAmount, registeretio, 2, 4);
                }
                entry.set("amount", amount);
                DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
                entry.set("jmcode", taxdeduction);
                BigDecimal jmamount = BigDecimal.ZERO;
                String deductiontype = taxdeduction.getString("deductiontype");
                BigDecimal taxrate = targetObject.getBigDecimal("taxrate");
                // Example for type 1: an amount of 100000 at rate 0.012 with 6 relief months in a
                // 12-month period gives 100000 × 0.012 × 6 / 12 = 600.00.
                if ("1".equals(deductiontype)) {
                    // 按金额减免：金额*税率*减免月数/本期月数
                    jmamount = amount.multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                } else if ("2".equals(deductiontype)) {
                    // 按比例计算优惠，租赁金额*比例*税率*优惠时长
                    jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxrate).multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                } else if ("6".equals(deductiontype)) {
                    // 按月限额减免：月限额*减免月数
                    jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
                }
                // 指定减免代码：金额*比例*减免月数/本期月数
                if (JZJMCODE_LIST.contains(taxdeduction.getString("number"))) {
                    // This is applied after the type-based result and replaces it. For example,
                    // amount 50000 with ratio 0.5 over 3 of 3 months gives 25000.00.
                    jmamount = amount.multiply(object.getBigDecimal("ratio"))
                            .multiply(new BigDecimal(minusMonths)).divide(new BigDecimal(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                }
                entry.set("jmamount", jmamount);
                totalJmamount = BigDecimalUtil.addObject(totalJmamount, jmamount);
                entry.set("start", object.get("start"));
                entry.set("end", object.get("end"));
                // The monthly relief is the entry's total spread over its overlap months.
                // minusMonths is positive here, so the division is defined.
                BigDecimal yjmamount = BigDecimalUtil.divideObject(jmamount, minusMonths, 2);
                entry.set("yjmamount", yjmamount);
            }
        }
        // The sum becomes the row's relief, which calXgmJM in the base class may later raise when
        // a relief policy applies.
        targetObject.set("currentjmamount", totalJmamount);
    }
}
