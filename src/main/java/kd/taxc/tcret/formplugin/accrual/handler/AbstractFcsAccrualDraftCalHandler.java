/*
 * Builds the accrual detail rows of a property or land tax draft for one organisation and period.
 * cal loads the enabled source records of the type the subclass returns from getType and turns
 * each one into target rows through calDetail. It then raises the relief amount of each group of
 * rows in calXgmJM. For price-based house tax and TDS, a source is split into sub-periods at its
 * change records, and each piece is priced by the subclass's getCurrentPayable using the change
 * entry in force. Other types get one row for the whole period. Subclasses fill type-specific
 * fields in setOtherValue, which runs after the payable and period dates are on the row and, for
 * the two house tax types, after the tax rate is set.
 */
package kd.taxc.tcret.formplugin.accrual.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.CalUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *	房产税计提底稿-计算处理器
 */
public abstract class AbstractFcsAccrualDraftCalHandler implements TcretAccrualConstant {
    /**
     * 	计算入口实现方法
     *
     * @param accrualCalcDto
     * @return
     */
    public List<DynamicObject> cal(AccrualCalcDto accrualCalcDto) {
        // Each source is a fully loaded record, so later steps can read its entry collections such
        // as change lines and rent lines.
        DynamicObject[] sources = queryTaxSource(accrualCalcDto, getType());
        Long orgId = accrualCalcDto.getOrgId();
        // This org-level switch is read once and passed down. When periods are split it decides
        // whether a change takes effect in its own month or in the next one.
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgId);

        List<DynamicObject> accrualDetailList = new ArrayList<>();
        for (DynamicObject source : sources) {
            List<DynamicObject> detailList = calDetail(source, getType(), accrualCalcDto, changeEffectCurrentMonth);
            if (CollectionUtils.isNotEmpty(detailList)) {
                accrualDetailList.addAll(detailList);
            }
        }
        // This runs only after every source is processed, because relief is recomputed per group
        // of rows sharing a number and period, and such a group may hold rows from several
        // sources.
        calXgmJM(accrualDetailList);
        return accrualDetailList;
    }

    /**
     * 	获取计算类型
     *
     * @return
     * @see FcsTypeEnum
     */
    protected abstract FcsTypeEnum getType();

    /**
     * 	一些特殊字段的个性化设置，由子类实现
     *
     * @param sourceObject      源单
     * @param targetObject      目标单据
     * @param orgId             纳税组织id
     * @param tabKey            模块
     */
    protected abstract void setOtherValue(DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey);

    /**
     *  算法各异，由子类实现
     *
     */
    protected abstract BigDecimal getCurrentPayable(BigDecimal taxRate, Date skssqq, Date skssqz, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey);

    /**
     * 	查询源单（基础资料）
     *
     * @param accrualCalcDto
     * @param fcsTypeEnum
     * @return
     */
    protected DynamicObject[] queryTaxSource(AccrualCalcDto accrualCalcDto, FcsTypeEnum fcsTypeEnum) {
        Long orgId = accrualCalcDto.getOrgId();
        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("org", "=", orgId));
        qFilters.add(new QFilter("enable", "=", "1"));
        // For rent-based tax, sources whose fcsapanage number is SZSSWJ are left out.
        if (FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum) {
            qFilters.add(new QFilter("fcsapanage.number", "!=", "SZSSWJ"));
        }
        String entityName = fcsTypeEnum.getSourceEntity();
        // Only ids are queried first, and then the full objects are loaded in one batch with the
        // entity metadata so their entries are present. With no matches an empty array is returned
        // rather than null, and the loop in cal then does nothing.
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[0]));
        if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(ids)) {
            return BusinessDataServiceHelper.load(ids.stream()
                    .map(e -> e.get("id"))
                    .toArray(), EntityMetadataCache.getDataEntityType(entityName));
        }
        return new DynamicObject[0];
    }

    /**
     * 	计算税源单子的实现方法
     *
     * @param source
     * @param fcsTypeEnum
     * @param accrualCalcDto
     * @return
     */
    protected List<DynamicObject> calDetail(DynamicObject source, FcsTypeEnum fcsTypeEnum, AccrualCalcDto accrualCalcDto, Boolean changeEffectCurrentMonth) {
        //获取税款所属期和税率
        Date skssqq = accrualCalcDto.getSkssqq();
        Date skssqz = accrualCalcDto.getSkssqz();
        BigDecimal taxRate = getTaxRate(fcsTypeEnum, skssqq, skssqz);
        List<DynamicObject> splitObjects = new ArrayList<>();
        // Types other than price-based house tax and TDS get a single row spanning the whole
        // period, and no change entry is passed to getCurrentPayable.
        if (fcsTypeEnum != FcsTypeEnum.FCS_BY_PRICE && fcsTypeEnum != FcsTypeEnum.TDS) {
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.VIEW, fcsTypeEnum.getEntityName());
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", skssqq);
            targetObject.set("skssqz", skssqz);
            BigDecimal currentPable = getCurrentPayable(taxRate, skssqq, skssqz, source, targetObject, null, fcsTypeEnum.getType());
            // A payable inside the band from MIN_EPSILON to MAX_EPSILON counts as zero, so the
            // source yields no row. The null returned here is skipped by the isNotEmpty check in
            // cal.
            if (currentPable.compareTo(MAX_EPSILON) <= 0 && currentPable.compareTo(MIN_EPSILON) >= 0) {
                return null;
            }
            targetObject.set("currentpayable", currentPable);
            splitObjects.add(targetObject);
        } else {
            // 从价计征及城镇土地使用税按变动记录拆分
            // 计提期间处理
            Date acquiredate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(source.getDate(fcsTypeEnum.getAcquiredateKey()), 1));
            if (acquiredate.compareTo(skssqq) > 0) {
                skssqq = acquiredate;
            }
            Date changedate = source.getDate(fcsTypeEnum.getChangedateKey());
            // A change or disposal date ends the period on the last day of its month, but only
            // when that day falls before the period end.
            if (changedate != null && DateUtils.getLastDateOfMonth(changedate).compareTo(skssqz) < 0) {
                // 变动日期/废弃日期
                skssqz = DateUtils.getLastDateOfMonth(changedate);
            }
            // If the trimmed start is not before the trimmed end, for example when the source was
            // acquired after the period or disposed of before it, no rows are made.
            if (skssqq.compareTo(skssqz) >= 0) {
                // 不予计算
                return null;
            }
            splitObjects = splitByBgEntryEntity(taxRate, skssqq, skssqz, fcsTypeEnum, source, changeEffectCurrentMonth);
        }
        if (kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(splitObjects)) {
            return splitObjects;
        }
        for (DynamicObject obj : splitObjects) {
            // The tax rate is set before setOtherValue because the rent-based subclass reads
            // taxrate from the row when it computes relief. This loop does not set it for TDS.
            if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE || fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
                obj.set("taxrate", taxRate);
            }
            Long orgId = accrualCalcDto.getOrgId();
            setOtherValue(source, obj, orgId, fcsTypeEnum.getType());
            // Every row the source produced is linked back to that source record and to the org.
            obj.set("sourceid", source);
            obj.set("org", orgId);
        }
        return splitObjects;
    }

    /**
     * 	根据变动记录拆分
     *
     * @param skssqq
     * @param skssqz
     * @param fcsTypeEnum
     * @param sourceObject
     * @return
     */
    private List<DynamicObject> splitByBgEntryEntity(BigDecimal taxRate, Date skssqq, Date skssqz, FcsTypeEnum fcsTypeEnum, DynamicObject sourceObject, Boolean changeEffectCurrentMonth) {
        DynamicObjectCollection bgentryentity = sourceObject.getDynamicObjectCollection("bgentryentity");
        // 按变动日期排序
        bgentryentity.sort(Comparator.comparing(d -> d.getDate("bgdate")));
        // 计算拆分所需的时间区间：变动当月生效时从变动当月开始拆分，否则从变动次月开始拆分
        Map<Date, DynamicObject> map = new LinkedHashMap<>();
        List<Date> dates = new ArrayList<>();
        dates.add(skssqq);
        for (DynamicObject object : bgentryentity) {
            Date bgdate = object.getDate("bgdate");
            Date end;
            Date start;
            // With the switch on, a change in month M closes the previous piece at the end of
            // month M-1 and opens the next piece at month M. With it off, the piece closes at the
            // end of M and the next opens at M+1.
            if (changeEffectCurrentMonth) {
                end = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(bgdate, -1));
                start = DateUtils.getFirstDateOfMonth(bgdate);
            } else {
                end = DateUtils.getLastDateOfMonth1(bgdate);
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(bgdate, 1));
            }
            // Only boundaries inside the period are added, so dates always holds an even count:
            // the period start, then end/start pairs, then the period end. These are read below as
            // consecutive start-end pairs, for example a year with one change in month 6 (switch
            // on) gives pieces for months 1–5 and 6–12.
            if (end.compareTo(skssqq) > 0 && start.compareTo(skssqz) < 0) {
                dates.add(end);
                dates.add(start);
            }
            // Every change entry is mapped by its effective start, even outside the period, so an
            // earlier change still supplies values for the first piece. When two changes share a
            // start, the later one replaces the value under that key.
            map.put(start, object);
        }
        dates.add(skssqz);
        List<DynamicObject> splitObjects = new ArrayList<>(dates.size() / 2);
        for (int i = 0; i < dates.size(); i += 2) {
            Date startdate = dates.get(i);
            Date enddate = dates.get(i + 1);
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.VIEW, fcsTypeEnum.getEntityName());
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", startdate);
            targetObject.set("skssqz", enddate);
            DynamicObject entryEntity = getEntryEntity(map, startdate);
            BigDecimal currentPable = getCurrentPayable(taxRate, startdate, enddate, sourceObject, targetObject, entryEntity, fcsTypeEnum.getType());
            // Pieces whose payable falls inside the epsilon band are dropped, so the result can be
            // empty even when pieces exist.
            if (currentPable.compareTo(MAX_EPSILON) > 0 || currentPable.compareTo(MIN_EPSILON) < 0) {
                targetObject.set("currentpayable", currentPable);
                splitObjects.add(targetObject);
            }
        }
        return splitObjects;
    }

    /**
     * Scans the whole ascending map and keeps the last entry whose effective start is not after
     * startdate, which is the greatest such start. It returns null when no change has taken effect
     * yet, and getCurrentPayable then receives that null as its entry.
     */
    private DynamicObject getEntryEntity(Map<Date, DynamicObject> map, Date startdate) {
        DynamicObject object = null;
        for (Map.Entry<Date, DynamicObject> entry : map.entrySet()) {
            Date date = entry.getKey();
            // 找到startdate 之内该开始区间最大
            if (date.compareTo(startdate) <= 0) {
                object = entry.getValue();
            }
        }
        return object;
    }

    /**
     * 	获取房产税税率
     *
     * @param fcsTypeEnum
     * @param skssqq
     * @param skssqz
     * @return
     */
    private BigDecimal getTaxRate(FcsTypeEnum fcsTypeEnum, Date skssqq, Date skssqz) {
        String taxRatioMergeCode;
        // Price-based house tax uses merge code 01 and every other type uses 02, looked up inside
        // the rate record numbered 007.
        if (FcsTypeEnum.FCS_BY_PRICE == fcsTypeEnum) {
            taxRatioMergeCode = "01";
        } else {
            taxRatioMergeCode = "02";
        }
        QFilter q1 = new QFilter("number", "=", "007");
        QFilter q2 = new QFilter("startdate", "<=", skssqq);
        // enddate 为空或 enddate >= skssqz
        QFilter q3 = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", skssqz));

        // Loads rate records whose validity covers the whole period: they start on or before the
        // period start and their end is open or on or after the period end.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_tcret_taxrate", "entryentity.mergecode,entryentity.taxrate,startdate,enddate", new QFilter[]{q1, q2, q3});
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return new BigDecimal(0);
        }
        String ratio = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection sonItems = dynamicObject.getDynamicObjectCollection("entryentity");

            for (DynamicObject sonObj : sonItems) {
                // The first entry carrying the merge code supplies the rate text.
                if (taxRatioMergeCode.equals(sonObj.getString("mergecode"))) {
                    ratio = sonObj.getString("taxrate");
                    break;
                }
            }

            if (null != ratio && ratio.trim().length() != 0) {
                // A rate stored as text such as 1.2% is cut at the percent sign and divided by 100
                // to ten decimals, giving 0.012. A record with no usable rate falls through to the
                // next one, and zero is returned when no record has one.
                String[] split = ratio.split("%");
                if (split.length >= 1) {
                    return BigDecimalUtil.divideObject(split[0], 100, 10);
                }
            }
        }
        return new BigDecimal(0);
    }

    /**
     * 计算区间与本期税款所属期重叠的月份数
     *
     * @param start    区间开始日期
     * @param end      区间结束日期，为空时取税款所属期止
     * @param skssqq   本期税款所属期起
     * @param skssqz   本期税款所属期止
     * @return 重叠月份数
     */
    protected static int getMinusMonths(Date start, Date end, Date skssqq, Date skssqz) {
        // Overlap counts whole calendar months, inclusive at both ends, from the later of the two
        // starts to the earlier of the two ends. The day within each month is ignored.
        int mm;
        if (end != null) {
            Date minD1 = end.before(skssqz) ? end : skssqz;
            Date maxD2 = start.after(skssqq) ? start : skssqq;
            mm = minusMonth(minD1, maxD2);
            // A negative difference means no overlap and gives 0; otherwise one is added to count
            // both end months. For example, interval months 3 to 8 in a period of months 1 to 12
            // give 5 + 1 = 6.
            mm = mm < 0 ? 0 : mm + 1;
        } else {
            Date minD1 = skssqz;
            Date maxD2 = start.after(skssqq) ? start : skssqq;
            mm = minusMonth(minD1, maxD2);
            mm = mm < 0 ? 0 : mm + 1;
        }
        return mm;
    }

    /**
     * 年月相减
     *
     * @param date1 起时间
     * @param date2 止时间
     * @return 相差月度数量（月份一致时为0）
     */
    protected static Integer minusMonth(Date date1, Date date2) {
        // Only year and month are compared. With date1 in month 2 of the next year and date2 in
        // month 11, the result is 12 + (1 - 10) = 3: Calendar months are zero-based, but only
        // their difference is used. The result is negative when date1 is the earlier month.
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);
        // 相减月份
        int div2 = c1.get(Calendar.MONTH) - c2.get(Calendar.MONTH);
        // 相减年份
        int div1 = (c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR)) * 12;
        return div1 + div2;
    }

    /**
     * 	小规模减免金额重新计算
     *
     * @param accrualList
     */
    private void calXgmJM(List<DynamicObject> accrualList) {
        // Rows are grouped by number plus the formatted period start and end. Each split piece
        // therefore forms its own group, while rows with the same number and piece from different
        // sources are pooled.
        Map<String, List<DynamicObject>> collect = accrualList.stream().collect(Collectors.groupingBy(e -> e.getString("number") + DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));
        collect.forEach((k, v) -> {
            DynamicObject mainAccrualObj = v.get(0);
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(mainAccrualObj.getLong("org"), mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"), true);
            // This applies only when a relief policy exists for the org and period of the group's
            // first row. Otherwise the rows keep the relief set by the subclass.
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                BigDecimal currentpayable = CalUtils.calcAmount(v, "currentpayable");
                BigDecimal currentjmamount = CalUtils.calcAmount(v, "currentjmamount");
                // The extra relief is (summed payable minus summed existing relief) times RATE, to
                // two decimals. It is then adjusted by the policy type and by the org's change
                // record for the period.
                BigDecimal jmhse = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(currentpayable, currentjmamount), RATE, 2, 4);
//                小规模减免
                DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(mainAccrualObj.getString("org"),
                        mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"));

                jmhse = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, mainAccrualObj.getDate("skssqq"), mainAccrualObj.getDate("skssqz"), jmhse);
                // The whole group's extra relief is added to the first row only; the other rows
                // are left unchanged.
                mainAccrualObj.set("currentjmamount", mainAccrualObj.getBigDecimal("currentjmamount").add(jmhse));
            }
        });

    }
}
