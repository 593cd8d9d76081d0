/*
 * Computes stamp-tax accrual figures and builds accrual detail and adjustment objects.
 * getAmountList chains calculateCalSource, calculateYnse, calculateJmse and calculateJtynse to
 * turn a base amount into a row of string values. The two find methods take the first matching row
 * from an organization's tax element list to supply an approved ratio or a declaration period.
 * convert maps stored detail records into YhsSjjtDetail objects, and addAdjust builds one
 * adjustment per detail plus a manual row that carries a caller-supplied amount. All methods are
 * static and share no state.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.dto.YhsSjjtDetail;

public class YhsAccrualUtils {
    //生成的数据 "jsyj", "hd", "calsource", "taxrate", "ynse", "jmse", "jtynse"
    public static List<String> getAmountList(BigDecimal amount,BigDecimal hdRate,BigDecimal jsbl,String taxRate,BigDecimal jmrate){
        // Returns seven strings in the order of the comment above: base, approved ratio (null when
        // absent or zero), approved amount, rate, tax payable, relief and net. Example: amount
        // 10000, no jsbl, hdRate 0.7, taxRate "0.3" and jmrate 0.5 give 7000.0, 0.0003, 2.10, 1.05
        // and a net of 1.05. taxRate must parse as a number and jmrate must be non-null.
        List<String> data = new ArrayList<>(5);

        // 计税依据
        if (jsbl != null) {
            // The scaled amount replaces the input, so the base and every later figure use it.
            amount = amount.multiply(jsbl);
        }
        data.add(amount.toString());

        //核定比例
        if (hdRate != null && !hdRate.equals(BigDecimal.ZERO)) {
            data.add(hdRate.toString());
        }else{
            data.add(null);
        }

        //核定金额
        BigDecimal calsource = calculateCalSource(amount, hdRate);

        data.add(calsource.toString());

        //税率
        BigDecimal rate = new BigDecimal(taxRate).divide(new BigDecimal(1000));
        data.add(rate.toString());

        //应纳税额
        BigDecimal ynse = calculateYnse(calsource, rate);
        data.add(ynse.toString());

        //减免税额
        BigDecimal jmse = calculateJmse(ynse,jmrate);
        data.add(jmse.toString());

        //应退（缴）的金额
        BigDecimal jtynse = calculateJtynse(ynse,jmse, BigDecimal.ZERO);
        data.add(jtynse.toString());

        return data;
    }

    public static BigDecimal calculateJtynse(BigDecimal ynse,BigDecimal jmse, BigDecimal yjse) {
        // Applies no rounding of its own; a negative result means relief plus prepayment exceed
        // the tax payable.
        return ynse.subtract(jmse).subtract(yjse);
    }

    // 减免税额 = 应纳税额 * 减免比例
    public static BigDecimal calculateJmse(BigDecimal ynse, BigDecimal jmrate) {
        // Rounded half up to two decimals, e.g. 2.10 × 0.5 = 1.050 becomes 1.05.
        return ynse.multiply(jmrate).setScale(2,RoundingMode.HALF_UP);
    }

    // 应纳税额 = 计税依据 * 税率
    public static BigDecimal calculateYnse(BigDecimal calsource, BigDecimal rate) {
        // Rounded half up to two decimals, e.g. 7000.0 × 0.0003 = 2.10000 becomes 2.10.
        return calsource.multiply(rate).setScale(2,RoundingMode.HALF_UP);
    }


    // 核定金额 = 计税依据 * 核定比例
    public static BigDecimal calculateCalSource(BigDecimal jsje, BigDecimal hdRate) {
        BigDecimal calsource = jsje;
        // Only a strictly positive ratio applies; a null, zero or negative ratio leaves the base
        // unchanged instead of zeroing it.
        if (hdRate != null && BigDecimal.ZERO.compareTo(hdRate) < 0) {
            calsource = jsje.multiply(hdRate);
        }
        return calsource;
    }

    public static BigDecimal findHdRateInYhsEntitys(List<DynamicObject> yhsEntityList, String taxitem, Date start, Date end, DynamicObject table) {
        // Rows drawn from the tax source info entity never take a ratio from the element list.
        String entityname = table.getString("entityname");
        if ("tcret_yhs_tax_source_info".equals(entityname)) {
            return null;
        }

        if (!EmptyCheckUtils.isNotEmpty(yhsEntityList)) {
            return null;
        }

        String taxLimit=   DateUtils.getTaxLimit(start, end);
        // Keeps rows with the same tax item name that are verified, carry the period derived from
        // start and end, took effect on or before start and stay valid through end. The first such
        // row's hdrate is returned, and it may itself be null.
        Optional<BigDecimal> first = yhsEntityList.stream().filter(d -> d.getString("taxrate.name").equals(taxitem))
                .filter(d -> d.getBoolean("isverify"))
                .filter(d -> taxLimit.equals(d.getString("period")))
                .filter(d -> d.getDate("effectivedate").compareTo(start) <= 0)
                .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(end) >= 0)
                .map(d -> d.getBigDecimal("hdrate"))
                .findFirst();

        if(first.isPresent()){
            return first.get();
        }else{
            return null;
        }

    }

    public static String findPeriodInYhsEntitys(List<DynamicObject> yhsEntityList, String taxitem, Date start, Date end, String declaretype) {
        // On-demand declarations (acsb) report "single" without consulting the list.
        if ("acsb".equals(declaretype)) {
            return "single";
        }

        if (!EmptyCheckUtils.isNotEmpty(yhsEntityList)) {
            return "";
        }

        // Uses the same item and date-window checks as findHdRateInYhsEntitys but without the
        // verification and period filters; an empty string means no row matched.
        Optional<String> first = yhsEntityList.stream().filter(d -> d.getString("taxrate.name").equals(taxitem))
                .filter(d -> d.getDate("effectivedate").compareTo(start) <= 0)
                .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(end) >= 0)
                .map(d -> d.getString("period"))
                .findFirst();

        return first.orElse("");
    }

    public static List<YhsSjjtDetail> convert(List<DynamicObject> detailList){
        // A null or empty input yields an empty list, not null.
        List<YhsSjjtDetail> yhsSjjtDetails = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(detailList)) {
            for (DynamicObject detail : detailList) {
                YhsSjjtDetail yhsSjjtDetail = new YhsSjjtDetail();
                yhsSjjtDetail.setOrg(detail.getLong("org"));
                yhsSjjtDetail.setTaxitem(detail.getString("taxitem"));
                // Sub tax item and modifier are read through their .id path, while org, accountorg
                // and creater are read directly as longs.
                yhsSjjtDetail.setSubtaxitem(detail.getLong("subtaxitem.id"));
                yhsSjjtDetail.setAccountorg(detail.getLong("accountorg"));
                yhsSjjtDetail.setBizdimensiontype(detail.getString("bizdimensiontype"));
                yhsSjjtDetail.setBizdimensionname(detail.getString("bizdimensionname"));
                yhsSjjtDetail.setBizdimensionid(detail.getString("bizdimensionid"));
                yhsSjjtDetail.setTaxperiod(detail.getString("taxperiod"));
                yhsSjjtDetail.setCreater(detail.getLong("creater"));
                yhsSjjtDetail.setCreatedate(detail.getDate("createdate"));
                yhsSjjtDetail.setModifier(detail.getLong("modifier.id"));
                yhsSjjtDetail.setModifydate(detail.getDate("modifydate"));
                yhsSjjtDetail.setFiltercondition(detail.getString("filtercondition"));
                // The table reference must be present, since its id is read without a null check.
                yhsSjjtDetail.setTable(detail.getDynamicObject("table").getLong("id"));
                yhsSjjtDetail.setAmountfield(detail.getLong("amountfield"));
                yhsSjjtDetail.setDatatype(detail.getString("datatype"));
                yhsSjjtDetail.setDatadirection(detail.getString("datadirection"));
                yhsSjjtDetail.setFetchamount(detail.getBigDecimal("fetchamount"));
                yhsSjjtDetail.setAmount(detail.getBigDecimal("amount"));
                yhsSjjtDetail.setBizname(detail.getString("bizname"));
                yhsSjjtDetail.setSkssqq(detail.getDate("skssqq"));
                yhsSjjtDetail.setSkssqz(detail.getDate("skssqz"));
                yhsSjjtDetail.setType(detail.getString("type"));
                yhsSjjtDetail.setRuleid(detail.getString("ruleid"));
                yhsSjjtDetail.setSerialno(detail.getString("serialno"));
                yhsSjjtDetail.setAbsolute(detail.getString("absolute"));
                yhsSjjtDetail.setBusinessmap(detail.getString("businessmap"));
                yhsSjjtDetails.add(yhsSjjtDetail);
            }
        }

        return yhsSjjtDetails;
    }



    public static void addAdjust(YhsSjjtData yhsSjjtData, BigDecimal amount) {
        // Does nothing when there are no details, so any existing adjusts stay untouched.
        List<YhsSjjtDetail> details = yhsSjjtData.getDetails();
        if (EmptyCheckUtils.isNotEmpty(details)) {
            List<YhsSjjtAdjust> adjusts = new ArrayList<>(details.size() + 1);
            for (YhsSjjtDetail yhsSjjtDetail : details) {
                // Each detail yields a zero adjustment, so its total equals its own amount.
                YhsSjjtAdjust adjust = new YhsSjjtAdjust();
                adjust.setSerialno(yhsSjjtDetail.getSerialno());
                adjust.setAdjustamount(BigDecimal.ZERO);
                adjust.setAmount(yhsSjjtDetail.getAmount());
                adjust.setTotalamount(yhsSjjtDetail.getAmount());

                adjust.setOrg(yhsSjjtDetail.getOrg());
                adjust.setAccountorg(yhsSjjtDetail.getAccountorg());
                adjust.setBizdimensionid(yhsSjjtDetail.getBizdimensionid());

                adjust.setSkssqq(yhsSjjtDetail.getSkssqq());
                adjust.setSkssqz(yhsSjjtDetail.getSkssqz());
                adjust.setTaxitem(yhsSjjtDetail.getTaxitem());
                adjust.setSubtaxitem(yhsSjjtDetail.getSubtaxitem());
                adjust.setRuleid(yhsSjjtDetail.getRuleid());
                adjusts.add(adjust);
            }

            // The extra manual row borrows organization, period and tax item from the first detail
            // only.
            YhsSjjtDetail yhsSjjtDetail = details.get(0);
            YhsSjjtAdjust adjust = new YhsSjjtAdjust();
            adjust.setTitlename(ResManager.loadKDString("手工录入调整金额","YhsAccrualUtils_0", "taxc-tcret"));
            adjust.setAdjustexplain(ResManager.loadKDString("合计金额存在负数情况，已调整为0","YhsAccrualUtils_1", "taxc-tcret"));
            // The supplied amount serves as both the adjustment and the total of the manual row,
            // labelled by the localized title and explanation.
            adjust.setAdjustamount(amount);
            adjust.setTotalamount(amount);

            adjust.setOrg(yhsSjjtDetail.getOrg());
            adjust.setAccountorg(yhsSjjtDetail.getAccountorg());
            adjust.setBizdimensionid(yhsSjjtDetail.getBizdimensionid());

            adjust.setSkssqq(yhsSjjtDetail.getSkssqq());
            adjust.setSkssqz(yhsSjjtDetail.getSkssqz());
            adjust.setTaxitem(yhsSjjtDetail.getTaxitem());
            adjust.setSubtaxitem(yhsSjjtDetail.getSubtaxitem());

            // Uses a fixed rule id of "0" rather than any detail's rule id.
            adjust.setRuleid("0");

            adjusts.add(adjust);

            // The new list replaces whatever adjusts the data already held.
            yhsSjjtData.setAdjusts(adjusts);
        }
    }


}
