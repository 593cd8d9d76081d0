/*
 * Declares the single operation that computes tax account data for one execution rule;
 * implementations append their results to the caller's summaryList and accountDetailList instead
 * of returning them, and YhsTaxAccountDataServiceFactory chooses the implementation.
 */
package kd.taxc.tcret.business.account.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface YhsTaxAccountDataService {
    void calculateTaxAccount(Map<String, Map<String, Object>> errorMap,
                             Map<String, String>dataMap,
                             List<DynamicObject> summaryList,
                             List<DynamicObject> accountDetailList,
                             EngineModel engineModel,
                             DynamicObject rule,
                             String sourceDetailEntity,
                             DynamicObject yhsCardItem, Long baseTaxId) throws Exception;

}
