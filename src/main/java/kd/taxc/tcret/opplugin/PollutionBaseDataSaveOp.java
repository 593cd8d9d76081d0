/*
 * Before pollution base-data records are saved, they are checked by a pollution validator and the
 * shared source-info dimension validator for HBS. Then any dimension fields that the org's
 * provision share plan does not use are cleared. One query fetches the share plans for all orgs in
 * the batch and keys them by org. A record keeps accountorg only when its plan enables dimensional
 * provision and names accountorg. The same rule decides whether the three business-dimension
 * fields stay, using businessdimension. Records with no plan lose all four fields.
 */
package kd.taxc.tcret.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class PollutionBaseDataSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PollutionBaseDataSaveValidator());
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.HBS));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] pollutionArr = e.getDataEntities();
        // The plans are loaded once for the whole batch, so the loop below does not query per
        // record.
        Map<Long, DynamicObject> orgProvisionDyMap = getProvisionPlanMap(pollutionArr);
        for (DynamicObject pollution : pollutionArr) {
            long orgId = pollution.getLong("org.id");

            DynamicObject sharePlan = orgProvisionDyMap.get(orgId);
            if (sharePlan != null) {
                boolean isDimProvision = sharePlan.getBoolean("ruleentity.rule.isdimprovision");
                String provisionDimension = sharePlan.getString("ruleentity.rule.provisiondimension");
                 
                // A false isdimprovision clears the field whatever the dimension text says, and
                // contains is a plain substring test.
                if (!isDimProvision || !provisionDimension.contains("accountorg")) {//核算组织
                    pollution.set("accountorg", null);
                }
                
                if (!isDimProvision || !provisionDimension.contains("businessdimension")) {//业务维度
                    pollution.set("bizdimensiontype", null);
                    pollution.set("bizdimensionname", null);
                    pollution.set("bizdimensionid", null);
                }

            } else {
                // If no plan was found for this org, the record keeps no accounting org and no
                // business dimension.
                pollution.set("accountorg", null);
                pollution.set("bizdimensiontype", null);
                pollution.set("bizdimensionname", null);
                pollution.set("bizdimensionid", null);

            }
        }
    }

    private Map<Long, DynamicObject> getProvisionPlanMap(DynamicObject[] pollutionArr) {
        // Every record's org id is passed in, including repeats when several records share an org.
        List<Long> orgIdList = Arrays.stream(pollutionArr).map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
        // Both date arguments are the same current moment.
        TaxResult<DynamicObjectCollection> sharePlanResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIdList, BaseTaxCategory.HBS, AccrualConstant.TAXSYSTEM_CHINA, new Date(),new Date());
        Map<Long, DynamicObject> orgProvisionDyMap = new HashMap<>();
        // If the query fails or returns nothing, the map stays empty, so every record takes the
        // clearing branch.
        if (sharePlanResult.isSuccess() && EmptyCheckUtils.isNotEmpty(sharePlanResult.getData())) {
            // When several plans carry the same org, the first one returned is kept and the rest
            // are ignored.
            orgProvisionDyMap = sharePlanResult.getData().stream().collect(Collectors.toMap(dy -> dy.getLong("orgentity.org"),
                    Function.identity(), (o1, o2) -> o1));
        }
        return orgProvisionDyMap;
    }
}
