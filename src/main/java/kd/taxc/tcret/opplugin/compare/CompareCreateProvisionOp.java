/*
 * Turns comparison documents into tax accrual requests. The listed fields are requested up front
 * and CreateProvisionValidator gates the operation. At transaction end, each document's entries
 * are grouped by accounting org into one parameter map apiece, and the document is flagged
 * generatebusinessdoc and saved. All maps are then sent in a single JSON call to the tctb
 * TaxprovisionService createTaxprovision service. When the org's share plan for the period enables
 * dimension accrual, each map also carries per-entry details.
 */
package kd.taxc.tcret.opplugin.compare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.common.enums.CompareListEnum;
import kd.taxc.tcret.opplugin.compare.validate.CreateProvisionValidator;

public class CompareCreateProvisionOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read in createParams and addDimensionData are listed here so that they are loaded
        // with the operation's data entities; entry fields use the entryentity. prefix.
        e.getFieldKeys().addAll(Arrays.asList("drafttype", "generatebusinessdoc", "billstatus", "totalbtse", "org", "taxsystem", "taxtype",
                "taxareagroup", "accountsettype", "skssqq", "skssqz", "entryentity.taxitem", "entryentity.btse", "entryentity.accountorg",
                "entryentity.bizdimensiontype", "entryentity.bizdimensionname", "entryentity.bizdimensionid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new CreateProvisionValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 更新生成计提单标识，并集中调用计提服务
        ArrayList<Object> arrayList = new ArrayList<>();
        // Parameters for every document are gathered first, so the service is invoked once for the
        // whole batch rather than once per document.
        for(DynamicObject dataEntity:e.getDataEntities()){
            // 组装计提参数
            arrayList.addAll(createParams(dataEntity));
            //更新生成单据标识
            dataEntity.set("generatebusinessdoc",Boolean.TRUE);
        }
        // The flag is persisted by a separate save before the accrual service is invoked; the call
        // receives the collected list serialized to a single JSON string.
        SaveServiceHelper.save(e.getDataEntities());
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision",
                new Object[]{SerializationUtils.toJsonString(arrayList)});
    }


    /**
     * Example: entries with accountorg ids 10, 10 and 20 give two maps, one for 10 whose total
     * sums its two btse values and one for 20 with its single btse; map order follows the grouping
     * map's iteration, not entry order.
     */
    private List<Map<String,Object>> createParams(DynamicObject dynamicObject){
        DynamicObject org = dynamicObject.getDynamicObject("org");
        // The share plan is looked up once per document by the tax org, not by accounting orgs,
        // and is reused for every group.
        DynamicObject dimensionResult = getDimensionData(org.getLong("id"), dynamicObject.getLong("taxtype.id"), dynamicObject.getDate("skssqq"), dynamicObject.getDate("skssqz"));

        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");

        // 按核算组织分组，每个核算组织生成一条计提
        Map<Long, List<DynamicObject>> accountOrgEntryentityMap= entryEntity.stream().collect(Collectors.groupingBy(d -> d.getLong("accountorg.id")));
        List<Map<String, Object>> params = new ArrayList<>(accountOrgEntryentityMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : accountOrgEntryentityMap.entrySet()) {
            Long accountOrg= entry.getKey();
            List<DynamicObject> dynamicObjects = entry.getValue();
            Map<String, Object> map = new HashMap<>(16);
            // drafttype selects both provistonitem and entitytype through CompareListEnum.
            String drafttype=dynamicObject.getString("drafttype");
            BigDecimal allBtse = BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, "btse");
            map.put("total", allBtse);

            String billno = (String) dynamicObject.get("billno");
            String userId = RequestContext.get().getUserId();
            map.put("taxtype", dynamicObject.getLong("taxtype.id"));
            map.put("taxsystem", dynamicObject.getLong("taxsystem.id"));
            map.put("taxarea", dynamicObject.getLong("taxareagroup.id"));
            map.put("coins", 1);//计提币别
            map.put("provistonitem", CompareListEnum.getProvistonItemByDraftType(drafttype));
            map.put("taxorg", org.getLong("id"));
            map.put("accountorg", accountOrg);
            map.put("startdate", dynamicObject.get("skssqq"));
            map.put("enddate", dynamicObject.get("skssqz"));
            //台账信息
            map.put("entitytype", CompareListEnum.getEntityNameByDraftType(drafttype));
            map.put("entitynumber",billno);
            map.put("creator", userId);
            map.put("modifier", userId);
            map.put("entrydate", dynamicObject.get("skssqz"));


            //启用维度计提时添加明细及维度数据
            boolean isDimension= dimensionResult != null && dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
            if (isDimension) {
                List<Map<String, Object>> details = new ArrayList<>(dynamicObjects.size());
                for (DynamicObject item : dynamicObjects) {
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("taxitem", item.get("taxitem"));
                    addDimensionData(detail, dimensionResult, item);
                    // sjjt takes each entry's btse, the same field summed into the group's total.
                    detail.put("sjjt", item.getBigDecimal("btse"));
                    details.add(detail);
                }
                map.put("details", details);
            }

            params.add(map);
        }
        return params;
    }

    /**
     * 获取组织在所属期内的计提分摊方案
     *
     * @return
     */
    private DynamicObject getDimensionData(Long orgid, Long taxtypeId, Date skssqq, Date skssqz) {
        List<Long> orgids = Collections.singletonList(orgid);

        // Queries under the China tax system constant; when several plans match, the first
        // returned is used.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgids, taxtypeId, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            return taxResult.getData().get(0);
        }
        return null;
    }

    /**
     * accountorg is always set, while the business-dimension fields are added only when the plan's
     * provisiondimension string contains businessdimension and isdimprovision is true.
     */
    private void addDimensionData(Map<String, Object> detail, DynamicObject dimensionResult, DynamicObject entry) {
        boolean isdimprovision = dimensionResult.getBoolean("ruleentity.rule.isdimprovision");
        String provisiondimension = dimensionResult.getString("ruleentity.rule.provisiondimension");

        detail.put("accountorg", entry.getLong("accountorg.id"));
        if (isdimprovision && provisiondimension.contains("businessdimension")) {
            detail.put("bizdimensiontype", entry.getString("bizdimensiontype.id"));
            detail.put("bizdimensionname", entry.getString("bizdimensionname"));
            detail.put("bizdimensionid", entry.get("bizdimensionid"));
        }
    }

}
