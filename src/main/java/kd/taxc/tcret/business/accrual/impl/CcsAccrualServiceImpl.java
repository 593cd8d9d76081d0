/*
 * Computes vehicle and ship tax accrual details for a draft that doCalAccrualInfo creates.
 * doCalcAccrualDetails reads the org and the tax period from the draft. It loads the enabled,
 * not-withheld vehicle and ship fund records active within the period and groups each set by
 * itemcollection. For every group it appends one detail row that sums basis, payable, relief and
 * net payable. Payable is prorated by charged months, and relief is prorated by the months its
 * entries cover. The draft's jtynsesum is written last, over the rows of both kinds.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

public class CcsAccrualServiceImpl implements AccrualCalcService {

    /**
     * Vehicle tax items whose basis is the record's zbzl value; any other vehicle item counts each
     * record as a basis of 1.
     */
    private final static List<String> clzbzl= CcsTypeEnum.CCSCL.getJsyj();

    /**
     * Ship tax items whose basis is hulllength; any other ship item uses jdw instead.
     */
    private final static List<String> cbft= CcsTypeEnum.CCSCB.getJsyj();

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_ccs_accrual_draft");
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // The draft's org must be set as a referenced object here; its id scopes both fund
        // queries.
        long orgId = accrualDraftObj.getDynamicObject("org").getLong("id");
        Date skssqq=accrualDraftObj.getDate("skssqq");
        Date skssqz=accrualDraftObj.getDate("skssqz");

        QFilter clOrgFilter=new QFilter("org","=",orgId);
        QFilter cbOrgFilter=new QFilter("orgfield","=",orgId);
        QFilter enableFilter=new QFilter("enable","=","1");
        QFilter sfdkdjFilter=new QFilter("withheld","=","0");
        // Keeps vehicles registered on or before the period end that are either not closed or
        // closed on or after the period start, which means their active time overlaps the period.
        QFilter dateFilter=new QFilter("vehicleregdate","<=",skssqz).and(new QFilter("closedate","is null",null).or(new QFilter("closedate",">=",skssqq)));
        QFilter dateCbFilter=new QFilter("ownershipdate","<=",skssqz).and(new QFilter("closedate","is null",null).or(new QFilter("closedate",">=",skssqq)));

        DynamicObject[] tdmCarTaxFundInfos = BusinessDataServiceHelper.load("tdm_car_tax_fund_info", "vehicleregdate,closedate,itemcollection,dwse,zbzl,entryentity.ratio,entryentity.start,entryentity.end", new QFilter[]{clOrgFilter,enableFilter,sfdkdjFilter,dateFilter});
        // Each distinct itemcollection value yields exactly one detail row.
        Map<String, List<DynamicObject>> itemcollection = Arrays.stream(tdmCarTaxFundInfos).collect(Collectors.groupingBy(s -> s.getString("itemcollection")));
        itemcollection.forEach((k, v) -> {
            DynamicObject detail = detailList.addNew();
            detail.set("taxitem", k);
            // The unit rate of the whole group is taken from its first record and applied to every
            // record in the group.
            detail.set("hbssl", v.get(0).get("dwse"));
            BigDecimal jsyjSum=BigDecimal.ZERO;
            BigDecimal ynseSum=BigDecimal.ZERO;
            BigDecimal jmseSum=BigDecimal.ZERO;
            BigDecimal jtynseSum=BigDecimal.ZERO;
            for (DynamicObject object : v) {
                Date closedate = object.getDate("closedate");
                // The last charged month is the earlier of the period end and the month before
                // closing, so the closing month itself is not charged.
                Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
                Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, object.getDate("vehicleregdate")});
                // monthDiff + 1 is used as the number of charged months, from the later of period
                // start and registration to that end.
                int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
                // The zbzl basis is rounded half-up to 2 decimals before use.
                BigDecimal jsyj=clzbzl.contains(k)?object.getBigDecimal("zbzl").setScale(2,BigDecimal.ROUND_HALF_UP):BigDecimal.ONE;
                jsyjSum=jsyjSum.add(jsyj);
                // Payable is basis × rate × months / 12. For example, a basis of 1 at a rate of
                // 360 over 9 months gives 270.00.
                BigDecimal ynse = jsyj.multiply(detail.getBigDecimal("hbssl"))
                        .multiply(BigDecimal.valueOf(monthDiff + 1)).divide(BigDecimal.valueOf(12),2,BigDecimal.ROUND_HALF_UP);
                ynseSum=ynseSum.add(ynse);
                // Sums the ratios of relief entries, each times the charged months it covers.
                BigDecimal reduce = object.getDynamicObjectCollection("entryentity").stream()
                        .map(s -> s.getBigDecimal("ratio").multiply(BigDecimal.valueOf(coveredMonths(s, maxStartDate, minEndDate))))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Relief is ratio × payable of the covered months. A ratio of 0.5 over all months
                // on 90.00 gives 45.00, leaving 45.00.
                BigDecimal jmse = monthDiff < 0 ? BigDecimal.ZERO : ynse.multiply(reduce).divide(BigDecimal.valueOf(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                // Relief is zero when monthDiff is negative, and the record's net payable is its
                // payable less its relief.
                jmseSum=jmseSum.add(jmse);
                jtynseSum=jtynseSum.add(ynse.subtract(jmse));
            }
            // calsource holds the summed basis of every record in the group.
            detail.set("calsource",jsyjSum);
            detail.set("ynse", ynseSum);
            detail.set("jmse", jmseSum);
            detail.set("jtynse", jtynseSum);
        });

        // Ship records are scoped by orgfield rather than org and dated by ownershipdate, but
        // otherwise use the same enable, withheld and overlap rules.
        DynamicObject[] tdmShipTaxFundInfos = BusinessDataServiceHelper.load("tdm_ship_tax_fund_info", "ownershipdate,closedate,itemcollection,dwse,hulllength,jdw,entryentity.ratio,entryentity.start,entryentity.end", new QFilter[]{cbOrgFilter,enableFilter,sfdkdjFilter,dateCbFilter});
        Map<String, List<DynamicObject>> itemcollectionCb = Arrays.stream(tdmShipTaxFundInfos).collect(Collectors.groupingBy(s -> s.getString("itemcollection")));
        itemcollectionCb.forEach((k, v) -> {
            DynamicObject detail = detailList.addNew();
            // The "cb" prefix keeps ship items apart from vehicle items that share an
            // itemcollection code in the same detail list.
            detail.set("taxitem", "cb"+k);
            detail.set("hbssl", v.get(0).get("dwse"));

            BigDecimal jsyjSum=BigDecimal.ZERO;
            BigDecimal ynseSum=BigDecimal.ZERO;
            BigDecimal jmseSum=BigDecimal.ZERO;
            BigDecimal jtynseSum=BigDecimal.ZERO;

            for (DynamicObject object : v) {
                Date closedate = object.getDate("closedate");
                Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
                Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, object.getDate("ownershipdate")});
                int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
                // Unlike the vehicle basis, this value is used without rescaling.
                BigDecimal jsyj=cbft.contains(k)?object.getBigDecimal("hulllength"):object.getBigDecimal("jdw");
                jsyjSum=jsyjSum.add(jsyj);
                BigDecimal ynse = jsyj.multiply(detail.getBigDecimal("hbssl"))
                        .multiply(BigDecimal.valueOf(monthDiff + 1)).divide(BigDecimal.valueOf(12),2,BigDecimal.ROUND_HALF_UP);
                ynseSum=ynseSum.add(ynse);
                // Relief follows the same covered-month proration as for vehicles.
                BigDecimal reduce = object.getDynamicObjectCollection("entryentity").stream()
                        .map(s -> s.getBigDecimal("ratio").multiply(BigDecimal.valueOf(coveredMonths(s, maxStartDate, minEndDate))))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal jmse = monthDiff < 0 ? BigDecimal.ZERO : ynse.multiply(reduce).divide(BigDecimal.valueOf(monthDiff + 1), 2, BigDecimal.ROUND_HALF_UP);
                jmseSum=jmseSum.add(jmse);
                jtynseSum=jtynseSum.add(ynse.subtract(jmse));
            }
            detail.set("calsource",jsyjSum);
            detail.set("ynse", ynseSum);
            detail.set("jmse", jmseSum);
            detail.set("jtynse", jtynseSum);
        });

        // The total net payable is computed over every row just added, both vehicle and ship.
        accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
        return detailList;
    }

    /**
     * Months of start..end that a relief entry covers, 0 when they do not meet.
     */
    private static int coveredMonths(DynamicObject relief, Date start, Date end) {
        // The overlap runs from the later start to the earlier end. For example, charged months
        // Mar–Dec with relief Jan–Jun give Mar–Jun.
        Date coverStart = DateUtils.getMaxDate(new Date[]{start, relief.getDate("start")});
        Date coverEnd = DateUtils.getMinDate(new Date[]{end, relief.getDate("end")});
        // Counts both ends of the overlap, and clamps to 0 when the overlap is empty and the month
        // difference turns negative.
        return Math.max(0, DateUtils.subtractDatesForMonth(coverEnd, coverStart) + 1);
    }
}
