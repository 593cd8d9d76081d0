/*
 * Collects the tax-source rows of declare type acsb for one organisation and tax office whose
 * period ends by the declaration month. It makes copies of them bound to declaration form sbbid,
 * then replaces the stored copies by deleting edit rows with the same ids and saving again. Before
 * that save, addXgm groups the copies by organisation, tax item and period. When a relief policy
 * is set in the custom map, it saves one relief row per group holding half the tax still due,
 * adjusted by any organisation change record. The relief rows are saved on their own and are not
 * part of the list returned in the ApiResult.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * Builds the per-occurrence declaration tax-source rows for declaration form sbbid, plus derived
 * small-scale relief rows, and saves them under that form.
 */
public class YhsacEngineServiceImpl implements EngineService {

    /**
     * Source entity name taken from the YHSAC enum entry; runEngine derives the edit entity it
     * writes to from this name.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAC.getEntryEntity();
    private static final String DECLARE_TYPE = "acsb";
    /**
     * Share of the remaining tax counted as relief: each row contributes (ynse - deducttax) × 0.5
     * to its group.
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);
    /**
     * Maps the reliefPolicy value from the model's custom map to the deductioncode stored on
     * relief rows; a policy not listed here yields 0L.
     */
    private static final Map<String, Long> itemMap = new HashMap<>();

    static {
        itemMap.put("xgmnsr", 1218702811781430272L);
        itemMap.put("gtgsh", 1381170168142543877L);
        itemMap.put("xxwlqy", 1381170168142542854L);
    }

    @Override
    public ApiResult runEngine(EngineModel model) {
        // sbbid may sit in the custom map as any type, so it is converted through its string form;
        // a missing entry becomes the string "null" and Long.valueOf then throws.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        Long orgid = Long.valueOf(model.getOrgId());
        //申报类型
        QFilter q1 = new QFilter("declaretype", "=", DECLARE_TYPE);
        QFilter q2 = new QFilter("org", "=", orgid);
        // Takes rows not yet bound to any form (sbbid 0) as well as rows already bound to this
        // form, so rerunning the engine picks up the same rows again.
        QFilter q3 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        //申报月份
        Date declaremonth = (Date) model.getValue("declaremonth");
        //所属期止不晚于申报月份最后一天
        QFilter q4 = new QFilter("skssqz", "<=", DateUtils.getDayLast(declaremonth));
        //税务机关
        Long taxofficeid = Long.valueOf(model.getCustom().get("taxoffice").toString());
        QFilter q5 = new QFilter("taxoffice", "=", taxofficeid);
        // Only ids are queried here; the full rows are loaded next by those ids.
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id", new QFilter[]{q1, q2, q3, q4, q5});
        //加载税源数据并复制到编辑实体
        DynamicObject[] load = BusinessDataServiceHelper.load(objects.stream().map(e -> e.getLong("id")).toArray(Long[]::new), EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_SOURCE_INFO));
        List<DynamicObject> objectList = new ArrayList<>(load.length);
        // Copies are created in the edit-mode entity mapped from the source entity, and only those
        // copies are written.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, TCRET_YHS_TAX_SOURCE_INFO);
        for (DynamicObject object : load) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            BeanCopyUtils.copyDynamicObject(object, target);
            // Each copy is bound to this declaration form; the loaded source rows themselves are
            // not saved.
            target.set("sbbid", sbbid);
            objectList.add(target);
        }
        // Relief rows are built from the copies, which already carry the new sbbid.
        addXgm(model, sbbid, objectList, entityName, itemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0L));
        //删除同id的已有数据后重新保存
        QFilter filter = new QFilter("id", "in", objectList.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        // Rows of the edit entity with the copies' ids are removed before the copies are saved, so
        // each id ends up holding the newly copied values; relief rows saved inside addXgm fall
        // outside this delete.
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
        SaveServiceHelper.save(objectList.toArray(new DynamicObject[]{}));
        // The saved copies are returned as the success payload.
        return ApiResult.success(objectList);
    }

    /**
     * 生成小规模
     */
    private void addXgm(EngineModel model, Long sbbid, List<DynamicObject> objectList, String entityName, Long deductioncode) {
        // Every relief row is assigned to the model's organisation, not to the group's own org
        // value.
        Long orgid = Long.valueOf(model.getOrgId());
        //按组织、税目、所属期分组 进行小规模计算
        Map<String, List<DynamicObject>> collect = objectList.stream().collect(
                Collectors.groupingBy(entry -> entry.getString("org_id") + entry.getString("taxitem_id") + DateUtils.format(entry.getDate("skssqq")) + DateUtils.format(entry.getDate("skssqz")))
        );
        //等于0不生成小规模 大于0生成小规模行
        List<DynamicObject> xgmList = new ArrayList<>();
        //按组织和所属期缓存变更记录
        Map<String, DynamicObject> changeRecordMap = new HashMap<>();
        //迭代每组
        collect.forEach((groupKey, group) -> {
            // Group keys join org_id, taxitem_id and the formatted period start and end with no
            // separator; groupingBy never makes an empty group, so the first row safely supplies
            // the shared period, tax item and rate.
            DynamicObject firstRow = group.get(0);
            //组织+所属期
            String key = firstRow.getString("org") + DateUtils.format(firstRow.getDate("skssqq")) + DateUtils.format(firstRow.getDate("skssqz"));
            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            // A blank reliefPolicy builds no relief rows at all, and the final save then receives
            // an empty array.
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                object.set("org", orgid);
                object.set("skssqq", firstRow.getDate("skssqq"));
                object.set("skssqz", firstRow.getDate("skssqz"));
                object.set("taxitem", firstRow.get("taxitem"));
                object.set("taxrate", firstRow.get("taxrate"));
                object.set("deductioncode", deductioncode);
                object.set("declaretype", "acsb");
                object.set("sbbid", sbbid);
                object.set("isxgm", "1");
                BigDecimal deducttax = BigDecimal.ZERO;
                for (DynamicObject detail : group) {
                    // Example: a detail with ynse 100 and deducttax 20 leaves 80, which adds 80 ×
                    // 0.5 = 40 to the group total; the multiply is given scale 2 and mode 4.
                    BigDecimal amount = BigDecimalUtil.subtractObject(detail.getBigDecimal("ynse"), detail.getBigDecimal("deducttax"));
                    deducttax = BigDecimalUtil.addObject(deducttax, BigDecimalUtil.multiplyObject(amount, RATE, 2, 4));
                }
                //分公司实际减免税额
                DynamicObject changeRecord = changeRecordMap.computeIfAbsent(key, recordKey ->
                        OrgChangeRecordUtil.loadChangeRecord(firstRow.getString("org_id"), firstRow.getDate("skssqq"), firstRow.getDate("skssqz")));
                // Without a change record the summed total is kept; otherwise ajustJmse recomputes
                // it from the policy, the record and the period.
                if (changeRecord != null) {
                    deducttax = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, firstRow.getDate("skssqq"), firstRow.getDate("skssqz"), deducttax);
                }
                object.set("deducttax", deducttax);
                if (deducttax.compareTo(BigDecimal.ZERO) > 0) {
                    xgmList.add(object);
                }
            }
        });
        // Relief rows are saved here, before runEngine deletes and saves the copied rows.
        SaveServiceHelper.save(xgmList.toArray(new DynamicObject[]{}));
    }
}
