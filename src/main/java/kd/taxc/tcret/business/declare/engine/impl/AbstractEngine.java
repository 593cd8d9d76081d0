/*
 * Builds the intermediate tax-split records for a declaration. queryData loads the enabled source
 * registrations of one organization and tax office. initialObj turns each source into records for
 * the single tax period that matches the engine model's start and end dates. For FCS_BY_PRICE and
 * TDS sources that period is narrowed by acquisition and change dates and cut at each change
 * entry, with every piece priced by the subclass's getCurrentPayable; other types get one record.
 * Pieces whose payable is within 0.001 of zero are dropped, and addXgm can afterwards append one
 * relief record per number and period.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.CalUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 税种引擎抽象类.<br>
 */
public abstract class AbstractEngine {
    /**
     * Value of fcsapanage.number that queryData excludes, but only for rental-based (FCS_BY_HIRE)
     * sources.
     */
    private static final String SZSSWJ = "SZSSWJ";
    private static Log logger = LogFactory.getLog(AbstractEngine.class);
    private static final String TPO_TAX_ITEM_RATE_ENTITY="tpo_tcret_taxrate";
    protected static final String TDM_HOUSE_RENTAL_EDIT="tdm_house_rental_edit";
    protected static final String ORG="org";
    protected static final String TAX_PAY_LIMIT ="taxpaylimit";
    protected static final String TDS_TAX_LIMIT ="taxtimelimit";
    protected static final String MONTH ="month";
    protected static final String SEASON ="season";
    protected static final String YEAR ="year";
    protected static final String HALF_YEAR ="halfyear";
    private static final String ENABLE="enable";
    private static final String SKSSQQ="skssqq";
    private static final String SKSSQZ="skssqz";
    /**
     * Sources whose tax-time-limit field equals this string are left out of queryData.
     */
    private static final String DEFAULT_TAX_LIMIT="false";
    private static final String ENTRY_ENTITY="entryentity";
    protected static final String TAX_RATIO="taxratio";
    private static final String CURRENT_PAYABLE = "currentpayable";
    protected static final String CURRENT_JMAMOUNT = "currentjmamount";
    protected static final String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit";
    protected static final String TAX_BASIS = "taxbasis";
    private static final String SOURCE_ID = "sourceid";
    protected static final String TAX_LIMIT="taxlimit";
    protected static final String TAX_RATE="taxrate";
    protected static final String RENTAL_VALUE="rentalvalue";
    protected static final String ASSERT_VALUE="assertvalue";
    protected static final String CHANGE_DATE="changedate";
    protected static final String CHANGE_TYPE="changetype";
    protected static final String LAND_LEVEL="landlevel";
    protected static final String CURRENTAL="currental";
    protected static final String LAND_AREA="occupylandarea";
    protected static final String TAX_STANDARD="taxstandard";

    protected static final String FCS_BASIC_INFO ="fcsbasicinfo";
    protected static final String NUMBER="number";
    protected static final String HIRE_ASSERT_VALUE="hireassertvalue";
    protected static final String LAND_AREA_INFO="landarea";
    private static final String ENTITY_TAX_RATE= "entryentity.mergecode,entryentity.taxrate,startdate,enddate";
    private static final String MERGE_CODE="mergecode";
    private static final String PERCENT="%";
    private static final String START_DATE="startdate";
    private static final String END_DATE="enddate";
    private static final String FCS_PRICE_MERGE_CODE ="01";
    private static final String FCS_HIRE_MERGE_CODE ="02";
    private static final String FCS_CODE ="007";
    protected static final String REGIST_ALL ="1";
    protected static final String REGIST_RATIO ="2";
    protected static final String DEDUCTIONTYPE_MS ="1";
    protected static final String DEDUCTIONTYPE_JZ ="2";
    protected static final String DEDUCTIONTYPE_OTHER ="6";
    /**
     * A payable inside the closed band from MIN_EPSILON to MAX_EPSILON counts as zero, and no
     * record is created for it. For example, 0.0008 is dropped but 0.002 is kept.
     */
    private static final BigDecimal MAX_EPSILON = new BigDecimal("0.001");
    private static final BigDecimal MIN_EPSILON = new BigDecimal("-0.001");
    protected static final int HALF_YEAR_VALUE=6;
    /**
     * 小规模纳税人减征比例
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);
    /**
     * 查询税源登记数据
     * @param model
     * @param fcsTypeEnum
     * @return
     */
    public DynamicObject[] queryData(EngineModel model, FcsTypeEnum fcsTypeEnum) {
        // Both the organization id and the taxoffice value are parsed as numbers. A missing or
        // non-numeric taxoffice in the custom map therefore makes Long.parseLong throw before any
        // query runs.
        Long orgId=Long.valueOf(model.getOrgId());
        String taxoffice = (String)model.getCustom().get("taxoffice");
        // 按组织、启用状态、纳税期限、主管税务机关过滤
        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(ORG, "=", orgId));
        qFilters.add(new QFilter(ENABLE, "=", "1"));
        qFilters.add(new QFilter(fcsTypeEnum.getTaxtimelimitKey(), "!=", DEFAULT_TAX_LIMIT));
        qFilters.add(new QFilter("taxauthority", "=",Long.parseLong(taxoffice) ));
        // Only the rental-based type gets this extra filter; price-based and other types ignore
        // fcsapanage.
        if (FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum) {
            qFilters.add(new QFilter("fcsapanage.number", "!=",SZSSWJ ));
        }
        String entityName=fcsTypeEnum.getSourceEntity();
        // Only ids are queried first; the matching objects are then loaded by id with the source
        // entity's data type.
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id",
            qFilters.toArray(new QFilter[qFilters.size()]));
        if (CollectionUtils.isNotEmpty(ids)) {
            return BusinessDataServiceHelper.load(ids.stream().map(e -> e.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        }
        // Returns an empty array rather than null, so callers can loop over the result without a
        // check.
        return new DynamicObject[0];
    }
    /**
     * 税费分割核心业务方法
     * @param taxOrg     登记组织
     * @param sourceObject     税源登记对象
     * @param fcsTypeEnum     税源类型
     * @param model     引擎核心
     */
    public List<DynamicObject> initialObj(DynamicObject taxOrg, DynamicObject sourceObject,
        FcsTypeEnum fcsTypeEnum, EngineModel model) {
        Date date = (Date)model.getCustom().get("declaremonth");
        // 物业税率
        BigDecimal taxRate=getTaxRate(fcsTypeEnum,date);
        String taxLimit=sourceObject.getString(fcsTypeEnum.getTaxtimelimitKey());
        // This method returns null, not an empty list, whenever nothing is produced, so callers
        // must check for null.
        if (taxLimit==null) {
            logger.warn("taxLimit is null.do not set skssq.");
            return null;
        }
        // 计算出适用的税款属期
        Map<String, Date> dateMap=PbtDeclareUtil.getDateMap(date,taxLimit,sourceObject.getString("taxtimepoint"),sourceObject.getInt("endmonth"));
        Date skssqq = dateMap.get(SKSSQQ);
        Date skssqz = dateMap.get(SKSSQZ);
        //计算出来的申报期间为空认为有问题的数据，不需处理
        if (skssqq==null||skssqz==null){
            return null;
        }
        // 提取申报期间与税基表格索引一致的日期区间
        if (!DateUtils.format(skssqq).equals(model.getStartDate()) ||
            !DateUtils.format(skssqz).equals(model.getEndDate())) {
            return null;
        }
        List<DynamicObject> splitObjects = new ArrayList<>();
        if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE
                ||fcsTypeEnum == FcsTypeEnum.TDS) {
            // 购置开始日期在当前税款所属期起讫月期前就从当前税款所属起讫月期开始算
            Date acquiredate = DateUtils.getFirstDateOfMonth(
                DateUtils.addMonth(sourceObject.getDate(fcsTypeEnum.getAcquiredateKey()), 1));
            if (acquiredate.compareTo(skssqq) > 0) {
                skssqq = acquiredate;
            }
            // 变更日期所在月末早于属期止时，以其作为属期止
            Date changedate = sourceObject.getDate(fcsTypeEnum.getChangedateKey());
            // With a change dated in month 4 of the same period, the period end moves to the last
            // day of month 4. A change dated after the period leaves the end unchanged.
            if (changedate != null && (DateUtils.getLastDateOfMonth(changedate).compareTo(skssqz) < 0)) {
                skssqz = DateUtils.getLastDateOfMonth(changedate);
            }
            // 如果开始日期大于或者等于结束日期的话就直接跳过，不生成数据
            if (skssqq.compareTo(skssqz) >= 0) {
                return null;
            }
            // This value is unboxed inside splitByBgEntryEntity, so it must be present in the
            // custom map whenever the source type takes this branch.
            Boolean changeEffectCurrentMonth = (Boolean) model.getCustom().get("changeeffectcurrentmonth");
            // 按变更记录拆分属期
            splitObjects = splitByBgEntryEntity(taxRate, skssqq, skssqz, fcsTypeEnum, sourceObject,changeEffectCurrentMonth);
        } else {
            DynamicObject targetObject;
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, fcsTypeEnum.getEntityName());
            targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", skssqq);
            targetObject.set("skssqz", skssqz);
            // 计算本期应纳税额
            BigDecimal currentPable = getCurrentPayable(taxRate, skssqq, skssqz, sourceObject, targetObject, null, fcsTypeEnum.getType());
            // 没有本期应纳税额，就不创建该数据
            if (currentPable.compareTo(MAX_EPSILON)<=0&&currentPable.compareTo(MIN_EPSILON)>=0) {
                logger.info("本期应纳税额为,currentPable:" + currentPable);
                return null;
            }
            targetObject.set(CURRENT_PAYABLE, currentPable);
            splitObjects.add(targetObject);
        }
        if (CollectionUtils.isEmpty(splitObjects)) {
            return null;
        }
        // 最后设置其他的字段值
        for (DynamicObject obj : splitObjects) {
            // Only the two property types get the looked-up rate written here; for other types the
            // rate is passed only to getCurrentPayable.
            if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE ||fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
                // 写入税率
                obj.set(TAX_RATE, taxRate);
            }
            Long orgId=Long.parseLong(model.getOrgId());
            // The subclass fills the remaining fields before the common source, organization and
            // declaration ids are set, so it cannot rely on those three fields being present yet.
            setOtherValue(taxOrg, sourceObject, obj, orgId, fcsTypeEnum.getType());
            obj.set(SOURCE_ID, sourceObject.get("id"));
            obj.set("org", orgId);
            obj.set("sbbid",model.getCustom().get("sbbid"));
        }
        return splitObjects;
    }

    /**
     * 按编号及税款属期汇总，生成小规模纳税人减免记录
     *
     * @param model
     * @param dynamicObjects
     * @param type
     * @param taxitemMap
     */
    public void addXgm(EngineModel model, List<DynamicObject> dynamicObjects, FcsTypeEnum type, Map<String, Long> taxitemMap) {
        // The key is number plus formatted start plus formatted end. Records with number A01 split
        // into two sub-periods therefore form two groups, and each group gets its own relief
        // record.
        Map<String, List<DynamicObject>> collect = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("number") + DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));

        Long orgId = Long.parseLong(model.getOrgId());
        // String.valueOf turns a missing sbbid into the text "null", and Long.valueOf then throws.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        List<DynamicObject> xgmList = new ArrayList<>();
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName());
        collect.forEach((k, v) -> {
            DynamicObject object1 = v.get(0);
            // The policy is the same for every group. When it is blank, no relief records are
            // built at all and the input list stays unchanged.
            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                object.set("org", orgId);
                object.set("number", object1.getString("number"));
                object.set("skssqq", object1.getDate("skssqq"));
                object.set("skssqz", object1.getDate("skssqz"));
                object.set("sourceid", object1.get("sourceid"));
                if (type == FcsTypeEnum.FCS_BY_HIRE || type == FcsTypeEnum.FCS_BY_PRICE) {
                    object.set("taxrate", object1.get("taxrate"));
                } else {
                    object.set("taxstandard", object1.get("taxstandard"));
                    object.set("landlevel", object1.get("landlevel"));
                }
                BigDecimal currentpayable = CalUtils.calcAmount(v, "currentpayable");
                BigDecimal currentjmamount = CalUtils.calcAmount(v, "currentjmamount");

                // Relief is half of payable minus existing reduction, rounded half-up to 2 places.
                // For example, a payable of 100.00 and a reduction of 20.00 give (100.00 − 20.00)
                // × 0.5 = 40.00.
                BigDecimal jmhse = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(currentpayable, currentjmamount), RATE, 2, BigDecimal.ROUND_HALF_UP);

                // When the organization has a change record overlapping the period,
                // PbtDeclareUtil.ajustJmse recomputes the relief for that policy and period.
                DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(object1.getString("org"),
                        object1.getDate("skssqq"), object1.getDate("skssqz"));

                if (changeRecord != null) {
                    jmhse = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, object1.getDate("skssqq"), object1.getDate("skssqz"), jmhse);
                }

                object.set("currentpayable", currentpayable);
                object.set("currentjmamount", jmhse);
                DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                DynamicObject entry = entryentity.addNew();
                // The relief code is looked up by policy type and falls back to 0 when the map has
                // no entry.
                entry.set("jmcode", taxitemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0L));
                // 计算应减免税额 本期应补（退）税额 * 0.5
                entry.set("jmamount", jmhse);
                // 设置申报单id
                object.set("sbbid", sbbid);
                object.set("isxgm", "1");
                xgmList.add(object);
            }
        });
        // The relief records are appended to the caller's list, so that list must be mutable.
        dynamicObjects.addAll(xgmList);
    }



    /**
     * 拆分日期，根据变更记录生成
     * @param taxRate
     * @param skssqq
     * @param skssqz
     * @param fcsTypeEnum
     * @param sourceObject
     * @param changeEffectCurrentMonth
     * @return
     */
    private List<DynamicObject> splitByBgEntryEntity(BigDecimal taxRate,Date skssqq, Date skssqz,
        FcsTypeEnum fcsTypeEnum, DynamicObject sourceObject, Boolean changeEffectCurrentMonth) {
        DynamicObjectCollection bgentryentity = sourceObject.getDynamicObjectCollection("bgentryentity");
        // 表体排序
        bgentryentity.sort(Comparator.comparing(d -> d.getDate("bgdate")));
        Map<Date, DynamicObject> map = new LinkedHashMap<>();
        List<Date> dates = new ArrayList<>();
        dates.add(skssqq);
        for (DynamicObject object : bgentryentity) {
            Date bgdate = object.getDate("bgdate");
            Date end;
            Date start;
            // When the flag is true, a change in month 3 of a period running from month 1 to month
            // 6 starts a new piece at month 3, and the previous piece ends at the
            // getLastDateOfMonth1 value for month 2. When it is false, the change month stays in
            // the old piece and the new one starts at month 4.
            if (changeEffectCurrentMonth) {
                end = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(bgdate, -1));
                start = DateUtils.getFirstDateOfMonth(bgdate);
            } else {
                end = DateUtils.getLastDateOfMonth1(bgdate);
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(bgdate, 1));
            }

            // Only boundaries that fall strictly inside the period split it. The change is still
            // put in the map, so a change that took effect before the period start applies to the
            // first piece.
            if (end.compareTo(skssqq) > 0 && start.compareTo(skssqz) < 0) {
                dates.add(end);
                dates.add(start);
            }
            map.put(start, object);
        }

        dates.add(skssqz);
        // The dates list holds start/end pairs in order: skssqq, then one end and start for each
        // split, then skssqz. With one split it holds four dates, which gives two pieces.
        List<DynamicObject> splitObjects = new ArrayList<>(dates.size() / 2);
        // i advances by two per iteration, reading each start and its end.
        for (int i = 0; i < dates.size(); ) {
            Date startdate = dates.get(i++);
            Date enddate = dates.get(i++);
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, fcsTypeEnum.getEntityName());
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", startdate);
            targetObject.set("skssqz", enddate);
            // 查找开始日期前最近的变更记录
            DynamicObject entryEntity = getEntryEntity(map, startdate);
            BigDecimal currentPable = getCurrentPayable(taxRate,startdate,enddate,sourceObject,targetObject,entryEntity,fcsTypeEnum.getType());
            // 没有本期应纳税额，就不创建该数据
            if (currentPable.compareTo(MAX_EPSILON)<=0&&currentPable.compareTo(MIN_EPSILON)>=0) {
                logger.info("本期应纳税额为,currentPable:" + currentPable);
                continue;
            }
            targetObject.set(CURRENT_PAYABLE, currentPable);
            splitObjects.add(targetObject);
        }

        return splitObjects;
    }

    /**
     * 计算本期应纳税额（根据各个税种计算不同）
     * @param taxRate
     * @param skssqq
     * @param skssqz
     * @param sourceObject
     * @param targetObject
     * @param entryEntity
     * @param type
     * @return
     */
    protected abstract BigDecimal getCurrentPayable(BigDecimal taxRate,Date skssqq, Date skssqz, DynamicObject sourceObject,
        DynamicObject targetObject, DynamicObject entryEntity, String type);

    /**
     * 设置中间表上的字段
     * @param taxOrg
     * @param sourceObject
     * @param targetObject
     * @param orgId
     * @param type
     */
    protected abstract void setOtherValue(DynamicObject taxOrg, DynamicObject sourceObject,
        DynamicObject targetObject, Long orgId, String type);

    /**
     * 找到生效日期不晚于开始日期的最后一条变更记录
     *
     * @param map
     * @param startdate
     * @return
     */
    private DynamicObject getEntryEntity(Map<Date, DynamicObject> map, Date startdate) {
        DynamicObject object = null;
        Iterator<Map.Entry<Date, DynamicObject>> iterator = map.entrySet().iterator();
        // Every entry is scanned. Because the map keeps insertion order by ascending bgdate, the
        // last match is the latest change not after startdate.
        while (iterator.hasNext()) {
            Map.Entry<Date, DynamicObject> entry = iterator.next();
            Date date = entry.getKey();
            if (date.compareTo(startdate) <= 0) {
                object = entry.getValue();
            }
        }
        return object;
    }

    private BigDecimal getTaxRate(FcsTypeEnum fcsTypeEnum, Date date) {
        String taxRatioMergeCode;
        // FCS_BY_PRICE reads merge code 01, and every other type, including TDS, reads merge code
        // 02.
        if(FcsTypeEnum.FCS_BY_PRICE==fcsTypeEnum){
            taxRatioMergeCode=FCS_PRICE_MERGE_CODE;
        }else{
            taxRatioMergeCode=FCS_HIRE_MERGE_CODE;
        }
        QFilter q1 = new QFilter(NUMBER,"=", FCS_CODE);
        QFilter q2 = new QFilter(START_DATE, "<=", date);
        // Keeps rate headers valid on the declaration month: started on or before it, and either
        // open-ended or ending on or after it.
        QFilter q3 = new QFilter(END_DATE, "is null", null).or(new QFilter(END_DATE, ">=", date));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TPO_TAX_ITEM_RATE_ENTITY, ENTITY_TAX_RATE, new QFilter[] {q1, q2,q3});
        if (null==dynamicObjects||dynamicObjects.length==0){
            return BigDecimal.ZERO;
        }
        String ratio=null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection sonItems = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
            for(DynamicObject sonObj:sonItems){
                // Only the first matching entry of a header is used. A header without one moves
                // the search to the next header.
                if (taxRatioMergeCode.equals(sonObj.getString(MERGE_CODE))){
                    ratio=sonObj.getString(TAX_RATE);
                    break;
                }
            }
            if (null==ratio||ratio.trim().length()==0){
                continue;
            }
            // Takes the text before the percent sign and divides it by 100 to 10 places. For
            // example, a rate stored as 1.2% becomes 0.012.
            String[] taxRates=ratio.split(PERCENT);
            if (taxRates.length>=1){
                return BigDecimalUtil.divideObject(taxRates[0],100,10);
            }
        }
        return BigDecimal.ZERO;
    }


    /**
     * 计算区间与税款属期重叠的月数
     * @param start
     * @param end
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static int getMinusMonths(Date start,Date end,Date skssqq,Date skssqz) {
        // The interval is clipped to the period and whole calendar months are counted inclusively.
        // For example, a start in month 2 and an end in month 9 against a period from month 1 to
        // month 6 give months 2 to 6, that is 4 + 1 = 5.
        if (end!=null){
            end = end.before(skssqz) ? end : skssqz;
            start = start.after(skssqq) ? start : skssqq;
            int monthDiff=minusMonth(end, start);
            return monthDiff<0? 0 : monthDiff+1;
        }
        // A null end means the interval runs to the period end. An interval lying wholly after the
        // period gives a negative difference and so returns 0.
        end = skssqz;
        start = start.after(skssqq) ? start : skssqq;
        int monthDiff=minusMonth(end, start);
        return monthDiff<0? 0 : monthDiff+1;
    }

    /**
     * 计算两个日期相差的月数
     * @param startDate
     * @param endDate
     * @return
     */
    public static Integer minusMonth(Date startDate, Date endDate) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        start.setTime(startDate);
        end.setTime(endDate);
        // Returns the first date's month index minus the second's and ignores days. For example,
        // month 1 of one year against month 12 of the year before gives −11 + 12 = 1.
        int result = start.get(Calendar.MONTH) - end.get(Calendar.MONTH);
        int month = (start.get(Calendar.YEAR) - end.get(Calendar.YEAR)) * 12;
        return (month + result);
    }

}
