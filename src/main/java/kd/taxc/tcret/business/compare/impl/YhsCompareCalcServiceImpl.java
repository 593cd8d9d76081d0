/*
 * Builds the detail rows of a comparison object by matching accrual entries against payment record
 * entries for the object's organization and period. doCalcCompareDetails reads the first share
 * plan to learn whether amounts are split by accounting org and by business dimension. It queries
 * both sides and groups each one with a key function built from those same settings.
 * setCompareEntryEntities then walks the union of keys, so each group from either side becomes one
 * row holding the summed accrual amount, the summed paid amount and their difference. The new rows
 * replace the object's existing entries in place.
 */
package kd.taxc.tcret.business.compare.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.common.utils.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;

public class YhsCompareCalcServiceImpl implements CompareCalcService {
    private static final String SPLIT = "#";
    /**
     * The aliases expose taxitem, taxlimit and accountorg under the names that the grouping key
     * and the row filler read.
     */
    private static final String YHS_ACCRUAL_ENTITY_FIELDS = "entryentity.taxitem as taxitem,entryentity.taxlimit as taxlimit,entryentity.accorg as accountorg," +
            "entryentity.jtynse as jtynse,entryentity.bizdimensiontype as bizdimensiontype,entryentity.bizdimensionname as bizdimensionname,entryentity.bizdimensionid as bizdimensionid";


    /**
     * Payment rows carry no tax limit, so the period dates are fetched for the key to derive one
     * from.
     */
    private static final String YHS_PAY_RECORD_ENTITY_FIELDS = "skssqq,skssqz,entryentity.taxitem as taxitem,entryentity.yjjemx as yjjemx,entryentity.accorg as accountorg," +
            "entryentity.bizdimensiontype as bizdimensiontype,entryentity.bizdimensionname as bizdimensionname,entryentity.bizdimensionid as bizdimensionid";


    @Override
    public DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj) {
        long orgId = compareObj.getLong("org.id");
        Date skssqq = compareObj.getDate("skssqq");
        Date skssqz = compareObj.getDate("skssqz");
        String frequency = compareObj.getString("frequency");
        // These defaults mean no dimension split. When no plan is found, keys use only tax item
        // and tax limit, and every row takes the default accounting org.
        boolean isdimprovision = false;
        String provisiondimension = null;
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        //查询分摊方案，取是否按维度计提及计提维度
        if (taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            DynamicObjectCollection dataList = taxResult.getData();
            // Only the first plan returned is used, even if several plans cover the period.
            DynamicObject object = dataList.get(0);
            isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            provisiondimension = object.getString("ruleentity.rule.provisiondimension");
        }
        // This org is used for every row whenever rows are not split by accounting org.
        Long defaultAccountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();
        //查询计提
        List<DynamicObject> yhsAccrualEntryEntities = queryYhsAccrualEntryEntities(frequency, orgId, skssqq, skssqz);
        // Both sides must be grouped with the same dimension settings, or their keys would never
        // match and each group would end up as a separate row.
        Map<String, List<DynamicObject>> yhsAccrualEntryEntityMap = yhsAccrualEntryEntities.stream()
                .collect(Collectors.groupingBy(getYhsEntryEntityGroupFunction(isdimprovision, provisiondimension, false)));
        //查询缴纳
        List<DynamicObject> yhsPayRecordEntryEntities = queryYhsPayRecordEntryEntities(frequency, orgId, skssqq, skssqz);
        // The true flag derives the limit from each payment row's dates. A payment group therefore
        // meets an accrual group only when that derived string equals the accrual's taxlimit
        // value.
        Map<String, List<DynamicObject>> yhsPayRecordEntityMap = yhsPayRecordEntryEntities.stream()
                .collect(Collectors.groupingBy(getYhsEntryEntityGroupFunction(isdimprovision, provisiondimension, true)));
        //设置分录
        return setCompareEntryEntities(compareObj, isdimprovision, provisiondimension, defaultAccountOrg, yhsAccrualEntryEntityMap, yhsPayRecordEntityMap);
    }

    /**
     * Key parts are joined by '#' in a fixed order: tax item, tax limit, accounting org, then
     * business dimension type and name. For example, item A, limit season, org 100 and no business
     * dimension give 'A#season#100'. The dimension checks use contains on the plan string, so any
     * value that includes 'accountorg' turns that part on.
     */
    private Function<DynamicObject, String> getYhsEntryEntityGroupFunction(boolean isdimprovision, String provisiondimension, boolean calculateTaxLimitBySkssq) {
        return d -> {
            String key;
            if (calculateTaxLimitBySkssq) {
                key = d.getString("taxitem") + SPLIT + DateUtils.getTaxLimit(d.getDate("skssqq"), d.getDate("skssqz"));
            } else {
                key = d.getString("taxitem") + SPLIT + d.getString("taxlimit");
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                key = key + SPLIT + d.getString("accountorg");
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                // bizdimensionid is left out of the key, so rows with the same type and name but
                // different ids fall into one group.
                key = key + SPLIT + d.getString("bizdimensiontype") + SPLIT + d.getString("bizdimensionname");
            }
            return key;
        };
    }

    private DynamicObjectCollection setCompareEntryEntities(DynamicObject compareObj, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg, Map<String, List<DynamicObject>> yhsAccrualEntryEntityMap, Map<String, List<DynamicObject>> yhsPayRecordEntityMap) {
        //将分组好的计提缴纳两边，组合一下然后去生成分录
        Set<String> keys = new HashSet<>();
        keys.addAll(yhsAccrualEntryEntityMap.keySet());
        keys.addAll(yhsPayRecordEntityMap.keySet());
        //设置分录
        DynamicObjectCollection entryentity = compareObj.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        // Clearing drops rows from an earlier run, so repeated calls rebuild the entries instead
        // of appending to them. The collection returned is the object's own entry list.
        entryentity.clear();
        for (String key : keys) {
            DynamicObject entity = entryentity.addNew();
            //设置计提金额
            List<DynamicObject> yhsAccrualEntryEntityList = yhsAccrualEntryEntityMap.get(key);
            if (EmptyCheckUtils.isNotEmpty(yhsAccrualEntryEntityList)) {
                // Descriptive fields come from the first row of the group. All rows in the group
                // share the key fields, and only the amount is summed over the whole group.
                DynamicObject yhsAccrualEntryEntity = yhsAccrualEntryEntityList.get(0);
                entity.set("taxitem", yhsAccrualEntryEntity.getString("taxitem"));
                entity.set("taxlimit", yhsAccrualEntryEntity.getString("taxlimit"));
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties,"accountorg",yhsAccrualEntryEntity.getLong("accountorg")));
                } else {
                    //未按核算组织计提时使用默认核算组织
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties,"accountorg",defaultAccountOrg));
                }
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                    entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties,"bizdimensiontype", yhsAccrualEntryEntity.getString("bizdimensiontype")));
                    entity.set("bizdimensionname", yhsAccrualEntryEntity.getString("bizdimensionname"));
                    entity.set("bizdimensionid", yhsAccrualEntryEntity.getString("bizdimensionid"));
                }
                entity.set("jtse", BigDecimalUtil.sumDynamicObjectAmount(yhsAccrualEntryEntityList, "jtynse"));
            }
            //设置税额缴纳金额
            List<DynamicObject> yhsPayRecordEntryEntityList = yhsPayRecordEntityMap.get(key);
            if (EmptyCheckUtils.isNotEmpty(yhsPayRecordEntryEntityList)) {
                // The payment block runs second. Its tax item and accounting org, plus the
                // dimension fields when those are enabled, overwrite the values set from the
                // accrual side for the same key.
                DynamicObject yhsPayRecordEntryEntity = yhsPayRecordEntryEntityList.get(0);
                entity.set("taxitem", yhsPayRecordEntryEntity.getString("taxitem"));
                //没有计提期限时按税款所属期计算期限
                if (EmptyCheckUtils.isEmpty(entity.getString("taxlimit"))) {
                    entity.set("taxlimit", DateUtils.getTaxLimit(yhsPayRecordEntryEntity.getDate("skssqq"), yhsPayRecordEntryEntity.getDate("skssqz")));
                }
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                    entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties,"bizdimensiontype",yhsPayRecordEntryEntity.getString("bizdimensiontype")));
                    entity.set("bizdimensionname", yhsPayRecordEntryEntity.getString("bizdimensionname"));
                    entity.set("bizdimensionid", yhsPayRecordEntryEntity.getString("bizdimensionid"));
                }
                if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties,"accountorg",yhsPayRecordEntryEntity.getLong("accountorg")));
                } else {
                    //未按核算组织计提时使用默认核算组织
                    entity.set("accountorg", DynamicUtils.setDynamicObject(properties,"accountorg",defaultAccountOrg));
                }
                entity.set("sbse", BigDecimalUtil.sumDynamicObjectAmount(yhsPayRecordEntryEntityList, "yjjemx"));
            }
            // The difference is paid minus accrued. A row present on only one side still gets a
            // value, while the other amount field is never set by this loop.
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
        return entryentity;

    }

    private List<DynamicObject> queryYhsPayRecordEntryEntities(String frequency, long orgId, Date skssqq, Date skssqz) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        // Yearly comparisons take only payment records whose period equals the whole range
        // exactly. Other frequencies accept any record lying within the range.
        if ("year".equals(frequency)) {
            q2 = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        }
        QFilter q3 = new QFilter("taxtype", "=", "yhs");
        // Rows without a tax item are excluded, because the item is the first part of every
        // grouping key.
        QFilter q4 = new QFilter("entryentity.taxitem", "is not null", null);
        return QueryServiceHelper.query("bdtaxr_pay_record", YHS_PAY_RECORD_ENTITY_FIELDS, new QFilter[]{q1, q2, q3, q4});
    }

    private List<DynamicObject> queryYhsAccrualEntryEntities(String frequency, long orgId, Date skssqq, Date skssqz) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        QFilter q3 = new QFilter("taxtype", "=", BaseTaxCategory.YHS);
        QFilter q4 = new QFilter("billstatus", "=", "C");
        // Accrual entries are kept only when their tax limit equals the comparison frequency. For
        // season, entries marked single are accepted as well.
        QFilter q5 = new QFilter("entryentity.taxlimit", "=", frequency);
        if ("season".equals(frequency)) {
            q5.or("entryentity.taxlimit", "=", "single");
        }
        return QueryServiceHelper.query("tcret_yhs_acccrual", YHS_ACCRUAL_ENTITY_FIELDS, new QFilter[]{q1, q2, q3, q4, q5});
    }
}
