/*
 * Produces tax source details for all rows of one rule through a single AccountDetailTask run on
 * the shared thread pool, then writes at most one summary account record carrying the total
 * amount. Details are appended to the caller's list before the summary check, so they are kept
 * even when the summary is skipped.
 */
package kd.taxc.tcret.business.account.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;

public class GenericYhsTaxAccountDataServiceImpl implements YhsTaxAccountDataService{
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";

    @Override
    public void calculateTaxAccount(Map<String, Map<String, Object>> errorMap,
                                    Map<String, String>dataMap,
                                    List<DynamicObject> summaryList,
                                    List<DynamicObject> accountDetailList,
                                    EngineModel engineModel,
                                    DynamicObject rule,
                                    String sourceDetailEntity,
                                    DynamicObject yhsCardItem,
                                    Long baseTaxId) throws Exception {
        // The serial number goes both to the task and to the summary, tying them together.
        String serialNo = UUID.randomUUID();
        // 执行规则实体
        String ruleEntityName = rule.getDataEntityType().getName();
        DynamicObjectCollection ruleSettingList = rule.getDynamicObjectCollection("entryentity");
        // The whole rule-row collection goes into one task rather than one task per row, and the
        // detail entity is fixed to tcret_ysh_tax_source_de.
        AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, ruleSettingList, serialNo, TCRET_YSH_TAX_SOURCE_DE, "", ruleEntityName, yhsCardItem, DeclareTaxType.YHS.getBaseTaxId(), null);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
        accountDetailList.addAll(accountingList);
        BigDecimal calctaxamount = BigDecimalUtil.sumDynamicObjectAmount(accountingList, "amount");
        // The summary is skipped only when the total is zero or negative and the card item's
        // declaretype is "acsb". For example, details of 30 and -30 total 0, which gives no
        // summary under "acsb" but a zero summary under any other declare type.
        if (calctaxamount.compareTo(BigDecimal.ZERO) <= 0 && "acsb".equals(yhsCardItem.get("declaretype"))) {
            return;
        }
        //生成汇总台账
        DynamicObject summary = YhsAccountServiceHelper.createTaxAccountDynamicObject(engineModel, rule, yhsCardItem, serialNo, calctaxamount);
        summaryList.add(summary);
    }
}
