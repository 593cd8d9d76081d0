/*
 * Collects the tax-source rows of declare type aqsb for one organisation and tax office whose
 * period start and end match the model's period exactly, leaving out relief rows. It makes copies
 * of them bound to declaration form sbbid. addXgm then groups the loaded source rows by
 * organisation, tax item and period and saves one relief row per group. Each relief row holds half
 * of the group's remaining tax, adjusted by any organisation change record. The zero-declare
 * parameter can suppress this for policy xxwlqy. runEngine finally deletes edit rows with the
 * copies' ids, saves the copies and returns a plain success message.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * Builds the per-period declaration tax-source rows for declaration form sbbid and adds
 * derived small-scale relief rows.
 */
public class YhsaqEngineServiceImpl implements EngineService {

    /**
     * Source entity name taken from the YHSAQ enum entry; the edit entity written to is derived
     * from it in runEngine.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAQ.getEntryEntity();
    private static final String DECLARE_TYPE = "aqsb";
    /**
     * Each source row contributes (ynse - deducttax) × 0.5 to its group's relief total.
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);
    /**
     * Maps the reliefPolicy value to the deductioncode put on relief rows; an absent or unlisted
     * policy falls back to 0L.
     */
    private static final Map<String, Long> itemMap = new HashMap<>();

    static {
        itemMap.put("xgmnsr", 1218702811781430272L);
        itemMap.put("gtgsh", 1381170168142543877L);
        itemMap.put("xxwlqy", 1381170168142542854L);
    }

    @Override
    public ApiResult runEngine(EngineModel model) {
        // The custom-map value is converted through its string form, so a missing sbbid becomes
        // "null" and Long.valueOf throws.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        //申报类型
        QFilter q1 = new QFilter("declaretype", "=", DECLARE_TYPE);
        //税款所属期起
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        //税款所属期止
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        //所属期起止
        QFilter q2 = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        //组织
        QFilter q3 = new QFilter("org", "=", Long.valueOf(model.getOrgId()));
        //申报表id
        QFilter q4 = new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid);
        //税务机关
        Long taxofficeid = Long.valueOf(model.getCustom().get("taxoffice").toString());
        QFilter q5 = new QFilter("taxoffice", "=", taxofficeid);
        // Only rows with isxgm "0" are read, which leaves out rows flagged "1", the flag addXgm
        // puts on its relief rows.
        QFilter q6 = new QFilter("isxgm", "=", "0");

        // All six filters apply together: aqsb rows, the exact period, this organisation and tax
        // office, rows unbound (sbbid 0) or bound to this form, and non-relief rows.
        DynamicObjectCollection objects = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id", new QFilter[]{q1, q2, q3, q4, q5, q6});
        //加载税源数据并复制到编辑实体
        DynamicObject[] load = BusinessDataServiceHelper.load(objects.stream().map(e -> e.getLong("id")).toArray(Long[]::new), EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_SOURCE_INFO));
        List<DynamicObject> objectList = new ArrayList<>(load.length);
        // Copies are made in the edit-mode entity mapped from the source entity; only these copies
        // and the relief rows are saved.
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, TCRET_YHS_TAX_SOURCE_INFO);
        for (DynamicObject object : load) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
            BeanCopyUtils.copyDynamicObject(object, target);
            target.set("sbbid", sbbid);
            objectList.add(target);
        }
        // Relief totals are grouped from the loaded source rows, not the rebound copies, so their
        // sbbid plays no part in grouping.
        addXgm(model, Arrays.asList(load), entityName, itemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0L));
        //删除同id的已有数据后重新保存
        QFilter filter = new QFilter("id", "in", objectList.stream().map(item -> item.getLong("id")).collect(Collectors.toList()));
        // Edit rows sharing the copies' ids are removed first, so after the save each id holds the
        // newly copied values.
        DeleteServiceHelper.delete(entityName, new QFilter[]{filter});
        SaveServiceHelper.save(objectList.toArray(new DynamicObject[]{}));
        // The caller gets only a fixed message, not the saved rows.
        return ApiResult.success("success");
    }


    /**
     * 生成小规模
     */
    private void addXgm(EngineModel model, List<DynamicObject> objectList, String entityName, Long deductioncode) {
        // Here sbbid is cast directly from the custom map, so this path needs the stored value to
        // already be a Long.
        Long sbbid = (Long) model.getCustom().get("sbbid");
        Long orgid = Long.valueOf(model.getOrgId());
        // Read once per call for this organisation and applied to every group below.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgid);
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
            // groupingBy never yields an empty group, so the first row supplies the period, tax
            // item and rate shared by its group.
            DynamicObject firstRow = group.get(0);
            //组织+所属期
            String key = firstRow.getString("org") + DateUtils.format(firstRow.getDate("skssqq")) + DateUtils.format(firstRow.getDate("skssqz"));
            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            // Example: policy "gtgsh" builds rows whatever zeroDeclare is; "xxwlqy" builds rows
            // only when zeroDeclare is false; a blank policy builds none.
            if (StringUtil.isNotBlank(reliefPolicyType) && (!zeroDeclare || !"xxwlqy".equals(reliefPolicyType))) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                object.set("org", orgid);
                object.set("skssqq", firstRow.getDate("skssqq"));
                object.set("skssqz", firstRow.getDate("skssqz"));
                object.set("taxitem", firstRow.get("taxitem"));
                object.set("taxrate", firstRow.get("taxrate"));
                object.set("deductioncode", deductioncode);
                object.set("declaretype", "aqsb");
                object.set("sbbid", sbbid);
                object.set("isxgm", "1");
                BigDecimal deducttax = BigDecimal.ZERO;
                for (DynamicObject detail : group) {
                    // The difference is taken with scale argument 2; e.g. ynse 100.00 and
                    // deducttax 20.00 leave 80.00, adding 40.00 to the total.
                    BigDecimal amount = BigDecimalUtil.subtractObject(detail.getBigDecimal("ynse"), detail.getBigDecimal("deducttax"), 2);
                    //减免税额
                    deducttax = BigDecimalUtil.addObject(deducttax, BigDecimalUtil.multiplyObject(amount, RATE, 2, 4));
                }
                //分公司实际减免税额
                DynamicObject changeRecord = changeRecordMap.computeIfAbsent(key, recordKey ->
                        OrgChangeRecordUtil.loadChangeRecord(firstRow.getString("org_id"), firstRow.getDate("skssqq"), firstRow.getDate("skssqz")));
                // The cache key is organisation plus period without the tax item, so one lookup
                // serves all tax items of that period; with no record the summed total stands,
                // otherwise ajustJmse recomputes it.
                if (changeRecord != null) {
                    deducttax = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, firstRow.getDate("skssqq"), firstRow.getDate("skssqz"), deducttax);
                }
                object.set("deducttax", deducttax);
                if (deducttax.compareTo(BigDecimal.ZERO) > 0) {
                    xgmList.add(object);
                }
            }
        });
        // Relief rows are saved on their own, before runEngine deletes and saves the copies, and
        // they fall outside that delete.
        SaveServiceHelper.save(xgmList.toArray(new DynamicObject[]{}));
    }
}
