/*
 * Builds vehicle and vessel tax declaration rows from ledger records. runEngine reads the tax type
 * from the model's custom map. queryData then selects the matching ledger records, and initialObj
 * maps each one to a new declaration object. initialObj works out the tax due over the months
 * taxed in the period, and setJmAmount adds the overlapping exemption lines and their prorated
 * amounts. All built objects are saved in one batch and returned in the result.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import static java.math.BigDecimal.ROUND_HALF_UP;
import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 车船税申报表 生成引擎
 */
public class CcsEngineServiceImpl implements EngineService {

    /**
     * Keyed by the tax type's getType() text directly followed by the ledger's itemcollection
     * value, which is how initialObj builds its lookup key. A key with no entry here returns null,
     * so the loadKDString call in initialObj throws NullPointerException. The map is filled once
     * by an instance initializer of an anonymous HashMap subclass.
     */
    private static final Map<String, MultiLangEnumBridge> CcTypeMap = new HashMap<String, MultiLangEnumBridge>() {
        {
            put("ccscl1", new MultiLangEnumBridge("1.0升（含）以下的乘用车", "CcsEngineServiceImpl_0", "taxc-tcret"));
            put("ccscl2", new MultiLangEnumBridge("1.0升以上至1.6升（含）的乘用车", "CcsEngineServiceImpl_1", "taxc-tcret"));
            put("ccscl3", new MultiLangEnumBridge("1.6升以上至2.0升（含）的乘用车", "CcsEngineServiceImpl_2", "taxc-tcret"));
            put("ccscl4", new MultiLangEnumBridge("2.0升以上至2.5升（含）的乘用车", "CcsEngineServiceImpl_3", "taxc-tcret"));
            put("ccscl5", new MultiLangEnumBridge("2.5升以上至3.0升（含）的乘用车", "CcsEngineServiceImpl_4", "taxc-tcret"));
            put("ccscl6", new MultiLangEnumBridge("3.0升以上至4.0升（含）的乘用车", "CcsEngineServiceImpl_5", "taxc-tcret"));
            put("ccscl7", new MultiLangEnumBridge("4.0升以上的乘用车", "CcsEngineServiceImpl_6", "taxc-tcret"));
            put("ccscl8", new MultiLangEnumBridge("核定载客人数20人以下客车", "CcsEngineServiceImpl_7", "taxc-tcret"));
            put("ccscl9", new MultiLangEnumBridge("核定载客人数20人（含）以上客车", "CcsEngineServiceImpl_8", "taxc-tcret"));
            put("ccscl10", new MultiLangEnumBridge("货车", "CcsEngineServiceImpl_9", "taxc-tcret"));
            put("ccscl11", new MultiLangEnumBridge("挂车", "CcsEngineServiceImpl_10", "taxc-tcret"));
            put("ccscl12", new MultiLangEnumBridge("专用作业车", "CcsEngineServiceImpl_11", "taxc-tcret"));
            put("ccscl13", new MultiLangEnumBridge("轮式专用机械车", "CcsEngineServiceImpl_12", "taxc-tcret"));
            put("ccscl14", new MultiLangEnumBridge("摩托车", "CcsEngineServiceImpl_13", "taxc-tcret"));
            put("ccscb1", new MultiLangEnumBridge("净吨位不超过200吨的机动船舶", "CcsEngineServiceImpl_14", "taxc-tcret"));
            put("ccscb2", new MultiLangEnumBridge("净吨位超过200吨但不超过2000吨的机动船舶", "CcsEngineServiceImpl_15", "taxc-tcret"));
            put("ccscb3", new MultiLangEnumBridge("净吨位超过2000吨但不超过10000吨的机动船舶", "CcsEngineServiceImpl_16", "taxc-tcret"));
            put("ccscb4", new MultiLangEnumBridge("净吨位超过10000吨的机动船舶", "CcsEngineServiceImpl_17", "taxc-tcret"));
            put("ccscb5", new MultiLangEnumBridge("艇身长度不超过10米的游艇", "CcsEngineServiceImpl_18", "taxc-tcret"));
            put("ccscb6", new MultiLangEnumBridge("艇身长度超过10米但不超过18米的游艇", "CcsEngineServiceImpl_19", "taxc-tcret"));
            put("ccscb7", new MultiLangEnumBridge("艇身长度超过18米但不超过30米的游艇", "CcsEngineServiceImpl_20", "taxc-tcret"));
            put("ccscb8", new MultiLangEnumBridge("艇身长度超过30米的游艇", "CcsEngineServiceImpl_21", "taxc-tcret"));
            put("ccscb9", new MultiLangEnumBridge("净吨位不超过200吨的拖船、非机动驳船", "CcsEngineServiceImpl_22", "taxc-tcret"));
            put("ccscb10", new MultiLangEnumBridge("净吨位超过200吨但不超过2000吨的拖船、非机动驳船", "CcsEngineServiceImpl_23", "taxc-tcret"));
            put("ccscb11", new MultiLangEnumBridge("净吨位超过2000吨但不超过10000吨的拖船、非机动驳船", "CcsEngineServiceImpl_24", "taxc-tcret"));
            put("ccscb12", new MultiLangEnumBridge("净吨位超过10000吨的拖船、非机动驳船", "CcsEngineServiceImpl_25", "taxc-tcret"));
            put("ccscb13", new MultiLangEnumBridge("辅助动力帆船", "CcsEngineServiceImpl_26", "taxc-tcret"));
        }};

    @Override
    public ApiResult runEngine(EngineModel model) {
        // The same enum value drives every later step: the ledger entity and field names in
        // queryData, and the target entity and field mapping in initialObj.
        CcsTypeEnum taxtype = CcsTypeEnum.getByTaxType((String) model.getCustom().get("taxtype"));
        DynamicObject[] sourceObjects = queryData(model, taxtype);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject sourceObject : sourceObjects) {
            DynamicObject object = initialObj(sourceObject, taxtype, model);
            if (null != object) {
                dynamicObjects.add(object);
            }

        }
        // Saving happens only after every record has been built, in one call. When no ledger
        // records match, an empty array is saved and an empty list is returned.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
        return ApiResult.success(dynamicObjects);
    }

    /**
     * Queries only ids first and then loads the full records by id, so each loaded record carries
     * its entryentity rows that setJmAmount reads. With no match it returns an empty array, and
     * runEngine's loop does nothing.
     */
    public DynamicObject[] queryData(EngineModel model, CcsTypeEnum type) {
        // Long.valueOf throws NumberFormatException if the org id or the taxoffice value is
        // missing or not numeric.
        Long orgId = Long.valueOf(model.getOrgId());
        String taxoffice = (String) model.getCustom().get("taxoffice");
        Date declaremonth = (Date) model.getCustom().get("declaremonth");

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("withheld", "=", "0"));
        qFilters.add(new QFilter(type.getOrg(), "=", orgId));
        qFilters.add(new QFilter("taxauthority", "=", Long.valueOf(taxoffice)));
        // 申报期限 需要与申报月份一致
        int month = DateUtils.getMonthOfDate(declaremonth);
        // The month number is compared as text against the ledger's filing-period field.
        qFilters.add(new QFilter(type.getSbqx(), "=", String.valueOf(month)));
        // 车船注册日期 需要小于等于 申报月份所在年度的最后一天
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declaremonth);
        qFilters.add(new QFilter(type.getStart(), "<=", lastDateOfYear));
        // 注销日期 为空或大于等于申报月份所在年度的第一天
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declaremonth);
        // The two closing-date conditions are joined with OR into one filter, so a record
        // qualifies when either holds.
        qFilters.add(new QFilter("closedate", "is null", null).or(new QFilter("closedate", ">=", firstDateOfYear)));

        String entityName = type.getSourceEntity();
        // Only the id column is read here; the full records are loaded below.
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", qFilters.toArray(new QFilter[qFilters.size()]));
        if (CollectionUtils.isNotEmpty(ids)) {
            return BusinessDataServiceHelper.load(ids.stream().map(e -> e.get("id")).toArray(),
                    EntityMetadataCache.getDataEntityType(entityName));
        }
        return new DynamicObject[]{};
    }

    /**
     * 构建车船税数据,需要进行月缴纳数和减免数据计算
     *
     * @param sourceObject 源数据
     * @param ccsTypeEnum  表类型
     * @param model        模型
     * @return 车船税申报数据
     */
    public DynamicObject initialObj(DynamicObject sourceObject, CcsTypeEnum ccsTypeEnum, EngineModel model) {
        // 获取申报表id
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        // Resolves the target entity name for the EDIT operation status from the tax type's entity
        // name.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, ccsTypeEnum.getEntityName());
        DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        targetObject.set("taytype", ccsTypeEnum.getType());
        targetObject.set("ccsbdm", sourceObject.get(ccsTypeEnum.getCcsbdm()));
        targetObject.set("ccpzdm", sourceObject.get(ccsTypeEnum.getCcpzdm()));
        // 车船计税依据 直接从台账获取，车辆为整备质量或按辆计，船舶为艇身长度或净吨位
        if (ccsTypeEnum == CcsTypeEnum.CCSCL) {
            // When itemcollection is in the enum's jsyj set, the basis is zbzl; otherwise it is 1,
            // so the row is taxed once per vehicle.
            targetObject.set("taxbasis", ccsTypeEnum.getJsyj().contains(sourceObject.get("itemcollection")) ? sourceObject.get("zbzl") : BigDecimal.ONE);
        } else {
            // For vessels the basis is hulllength when itemcollection is in jsyj and jdw
            // otherwise.
            targetObject.set("taxbasis", ccsTypeEnum.getJsyj().contains(sourceObject.get("itemcollection")) ? sourceObject.get("hulllength") : sourceObject.get("jdw"));
        }
        // 车船注册日期
        targetObject.set("cczcrq", sourceObject.get(ccsTypeEnum.getStart()));
        // The label is looked up with the same concatenated key used to fill CcTypeMap.
        targetObject.set("cclx", CcTypeMap.get(ccsTypeEnum.getType() + sourceObject.get("itemcollection")).loadKDString());
        // 注销日期
        targetObject.set("zxrq", sourceObject.get("closedate"));
        // 单位税额
        targetObject.set("taxrate", sourceObject.get("dwse"));
        // 纳税时间也需要取 模型和车船信息的交集
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        // The model's start and end date strings bound the declaration period; the same values are
        // stored as skssqq and skssqz below.
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 取注销日期和当前月的最小值与注册日期和当前月的最大值的交集 就是实际缴纳月数
        Date closedate = sourceObject.getDate("closedate");
        // The closing date is moved back one month before it is compared, so the month of closing
        // is not counted as a taxed month.
        Date minEndDate = DateUtils.getMinDate(new Date[]{skssqz, closedate != null ? DateUtils.addMonth(closedate, -1) : null});
        Date maxStartDate = DateUtils.getMaxDate(new Date[]{skssqq, sourceObject.getDate(ccsTypeEnum.getStart())});
        // The result plus one is the inclusive count of taxed months used in ynse.
        int monthDiff = DateUtils.subtractDatesForMonth(minEndDate, maxStartDate);
        // All multiplications run before the single divide, so rounding to 2 decimals with
        // ROUND_HALF_UP happens only once. For example, taxbasis 1, dwse 480 and 5 taxed months
        // give 480 × 5 / 12 = 200.00, and 12 months give 480.00.
        BigDecimal ynse = targetObject.getBigDecimal("taxbasis")
                .multiply(sourceObject.getBigDecimal("dwse"))
                .multiply(valueOf(monthDiff + 1))
                .divide(valueOf(12), 2, ROUND_HALF_UP);
        targetObject.set("ynse", ynse);
        // setJmAmount reads these two dates back from the target, so they must be set before it is
        // called.
        targetObject.set("skssqq", skssqq);
        targetObject.set("skssqz", skssqz);
        targetObject.set("org", sourceObject.get(ccsTypeEnum.getOrg()));
        targetObject.set("sbbid", sbbid);
        targetObject.set("sourceid", sourceObject.getLong("id"));
        // maxStartDate and minEndDate are passed as the taxed span, so exemptions are prorated
        // over the same months that produced ynse.
        setJmAmount(sourceObject, targetObject, targetObject.getDate("skssqq"), targetObject.getDate("skssqz"), ynse,
                maxStartDate, minEndDate);
        return targetObject;
    }

    /**
     * The declaration period dates decide which exemption lines overlap. The taxed span decides
     * how much of ynse each line takes.
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz, BigDecimal ynse,
                             Date taxStart, Date taxEnd) {
        //减免的税额
        BigDecimal totalJmamount = ZERO;
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        // ynse is the tax of the months taxStart..taxEnd
        int taxMonths = DateUtils.subtractDatesForMonth(taxEnd, taxStart) + 1;
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // An exemption line is kept when it began on or before the period end and has no end
            // or ends on or after the period start, so it overlaps the period. A line that covers
            // only part of the period counts only the taxed months inside it, and a null start throws.
            if (start.compareTo(skssqz) <= 0 && (end == null || end.compareTo(skssqq) >= 0)) {
                // Each matching source line is copied to a new row appended to the target's own
                // entryentity collection.
                DynamicObject entry = entryentity.addNew();
                entry.set("taxdeduction", object.get("taxdeduction"));
                entry.set("jmbl", object.get("ratio"));
                entry.set("start", object.get("start"));
                entry.set("end", object.get("end"));
                // Each exemption is ynse times its ratio for the taxed months it covers, rounded on
                // its own. Because the lines are added together, several matching lines can add up
                // to more than ynse.
                int coverMonths = DateUtils.subtractDatesForMonth(DateUtils.getMinDate(new Date[]{taxEnd, end}),
                        DateUtils.getMaxDate(new Date[]{taxStart, start})) + 1;
                // A line whose cover count is zero or less adds nothing. For example, ynse 480.00,
                // ratio 0.5, 6 covered months and 12 taxed months give 480 × 0.5 × 6 / 12 =
                // 120.00.
                BigDecimal jmamount = coverMonths <= 0 ? ZERO : ynse.multiply(object.getBigDecimal("ratio"))
                        .multiply(valueOf(coverMonths))
                        .divide(valueOf(taxMonths), 2, ROUND_HALF_UP);
                entry.set("jmamount", jmamount);
                totalJmamount = totalJmamount.add(jmamount);
            }
        }
        // jmse is the plain sum of the per-line amounts, and it stays ZERO when the source has no
        // lines or none overlap the period.
        targetObject.set("jmse", totalJmamount);
    }
}
