/*
 * Regenerates tax account rows for one organization and one tax period from the valid cards stored
 * under "validcard" in the engine model's custom map. deleteData clears earlier rows that have the
 * "system" data source for each card, together with the detail and adjustment rows linked to them
 * by serial number. runEngine matches each card to enabled rules of three rule types by tax item
 * and collection mode. It passes every card and rule pair to an account service chosen by
 * dimension type, then saves the detail and summary lists that the service received. Both methods
 * read the same "validcard" entry, and runEngine also writes the organization's tax office id into
 * the model's custom map.
 */
package kd.taxc.tcret.business.taxsource.egine;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataService;
import kd.taxc.tcret.business.account.service.YhsTaxAccountDataServiceFactory;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.utils.RuleUtils;

public class YhsTaxSourceGatherEngine implements IEngine<EngineModel> {

    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    public static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";

    public static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
    /**
     * The order of this list is the order in which getAllRule loads and appends rules.
     */
    private static final ArrayList<String> RULE_TYPES = Lists.newArrayList(TCSD_RULE_YSHTPZ, TCSD_RULE_CQZYSJ, TCSD_RULE_ZJZB);
    public static final String TAX_ITEM = "taxitem";
    public static final String SUB_TAX_ITEM = "subtaxitem";
    /**
     * A card whose "isverify" is false maps to this value and one whose "isverify" is true maps to
     * HDZS; rules are matched on that value.
     */
    public static final String AQHZ = "aqhz";
    public static final String HDZS = "hdzs";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";

    private static final String ORG = "org";

    private static Log logger = LogFactory.getLog(YhsTaxSourceGatherEngine.class);

    /**
     * Maps each rule entity name to the key that getAllRule passes when it fetches the public
     * rules of that type.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();

    static {
        ruleTypeMap.put(TCSD_RULE_YSHTPZ,"yshtpz");
        ruleTypeMap.put(TCSD_RULE_CQZYSJ,"cqzysj");
        ruleTypeMap.put(TCSD_RULE_ZJZB,"zjzb");
    }

    @Override
    public void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        // Long.parseLong throws NumberFormatException if the org id is not numeric.
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Both period ends must match exactly, so rows for a different or overlapping period are
        // kept.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, "=", startDate).and(new QFilter(SKSSQZ, "=", endDate));
        QFilter datasourceFilter = new QFilter("datasource", "=", "system");

        Object validcard = model.getCustom().get("validcard");
        if (validcard == null) {
            return;
        }
        List<DynamicObject> validCards = (List<DynamicObject>) validcard;
        validCards.forEach(validCard -> {
            QFilter taxitemFilter = new QFilter("taxitem", "=", validCard.get("taxitem"));
            QFilter verifyrateFilter = new QFilter("verifyrate", "=", validCard.get("hdrate"));
            QFilter taxofficeFilter = new QFilter("taxoffice", "=", validCard.get("taxoffice"));
            // Only account rows with pay type "bdjn" are affected.
            QFilter paytypeFilter = new QFilter("paytype", "=", "bdjn");

            // The serial numbers are read before the account rows are deleted at the end of this
            // loop body, because those rows are the only place they can be found.
            DynamicObjectCollection query = QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "org,skssqq,skssqz,serialno,taxitem",
                    new QFilter[]{orgFilter, skssqqzFilter, datasourceFilter, taxitemFilter, verifyrateFilter, taxofficeFilter, paytypeFilter});
            if (query.size() > 0) {
                List<String> serialnos = query.stream().map(row -> row.getString("serialno")).collect(Collectors.toList());

                QFilter serialnoQFilter = new QFilter("serialno", "in", serialnos);

                DeleteServiceHelper.delete(TCRET_YSH_TAX_SOURCE_DE, new QFilter[]{orgFilter, skssqqzFilter, serialnoQFilter});

                // 同时删除对应的调整表数据
                DeleteServiceHelper.delete("tcret_sycj_adjust_detail", new QFilter[]{orgFilter, skssqqzFilter, serialnoQFilter});
            }
            // This runs even when the query found nothing, so account rows are deleted whether or
            // not linked detail rows existed.
            DeleteServiceHelper.delete(TCRET_YHS_TAX_ACCOUNT, new QFilter[]{orgFilter, skssqqzFilter, taxofficeFilter, datasourceFilter,
                    taxitemFilter, verifyrateFilter, paytypeFilter});
        });
    }

    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行应税台账引擎");
            long start = System.currentTimeMillis();
            //有合计行的list
            List<DynamicObject> summaryList = new ArrayList<>();
            //不含合计行的list
            List<DynamicObject> accountDetailList = new ArrayList<>();
            String orgId = engineModel.getOrgId();

            // 获取对应税目的获取规则
            Object validcard = engineModel.getCustom().get("validcard");
            if (validcard == null) {
                return;
            }
            List<DynamicObject> validCards = (List<DynamicObject>) validcard;
            // Rules are loaded before the tax-main check, so this query still runs when the method
            // then returns early.
            List<DynamicObject> allRules = getAllRule(validCards, RULE_TYPES, orgId);
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
            if (!taxResult.isSuccess() || EmptyCheckUtils.isEmpty(taxResult.getData()) || EmptyCheckUtils.isEmpty(validCards)) {
                return;
            }
            // The tax office id is stored on the model, so later calls that receive engineModel
            // can read it.
            long taxOfficeId = ((DynamicObject) taxResult.getData()).getLong("taxoffice.id");
            engineModel.addCustom("taxoffice", taxOfficeId);
            // The dimension type for this org, tax and period decides which service implementation
            // the factory returns.
            String type = ProvisionDimensionHelper.getDimensionType(orgId, DeclareTaxType.YHS.getBaseTaxId(), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()));
            YhsTaxAccountDataService yhsTaxAccountDataService = YhsTaxAccountDataServiceFactory.getService(type);
            Map<String, List<DynamicObject>> taxitemGroup = allRules.stream().collect(Collectors.groupingBy(rule -> String.join("-", rule.getString("taxitem.id"), rule.getString("taxation"))));
            // Both maps are handed to every service call and are not read again in this method.
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            for (DynamicObject yhsCardItem : validCards) {
                String taxation = yhsCardItem.getBoolean("isverify") ? HDZS : AQHZ;
                String join = String.join("-", yhsCardItem.getString("taxitem"), taxation);
                List<DynamicObject> ruleTaxItemList = taxitemGroup.get(join);
                // A card with no matching rule adds no rows.
                if (CollectionUtils.isEmpty(ruleTaxItemList)) {
                    continue;
                }
                for (DynamicObject rule : ruleTaxItemList) {
                    // Every rule under the key is applied to the card, and each call receives the
                    // same two lists that are saved below.
                    yhsTaxAccountDataService.calculateTaxAccount(errorMap, dataMap, summaryList, accountDetailList, engineModel, rule, TCRET_YSH_TAX_SOURCE_DE, yhsCardItem,
                        DeclareTaxType.YHS.getBaseTaxId());
                }
            }
            // Detail rows are saved before summary rows.
            SaveServiceHelper.save(accountDetailList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));

            logger.info("结束执行应税台账引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Any exception, including a checked one, is rethrown unchecked with its message and
            // cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private List<DynamicObject> getAllRule(List<DynamicObject> validCards, ArrayList<String> ruleTypes, String orgId) {
        // Four rules per card is only an initial capacity; the list grows as needed.
        List<DynamicObject> allRules = new ArrayList<>(validCards.size() * 4);
        // 税目编码 + 征收方式，用于筛选匹配的规则
        List<String> collect = validCards.stream().map(
            validCard -> {
                String taxation = validCard.getBoolean("isverify") ? HDZS : AQHZ;
                // This key joins tax number and taxation with no separator, for example "T01" and
                // "hdzs" give "T01hdzs", unlike the hyphenated key in runEngine.
                return validCard.getString("tnumber") + taxation;
            }
        ).collect(Collectors.toList());
        for (String ruleType : ruleTypes) {
            DynamicObjectCollection ruleList = RuleUtils.getRuleList(orgId, "private", ruleType, "nssb");
            // Public rules for the same type are appended to the private ones, so both are
            // filtered together below.
            ruleList.addAll(RuleUtils.getPublicRules(orgId, ruleTypeMap.get(ruleType),"nssb"));
            // Only rules whose "enable" is "1" and whose key matches some card are kept.
            List<Long> ids = ruleList.stream().filter(ruleItem -> StringUtil.equals(ruleItem.getString("enable"), "1"))
                    .filter(ruleItem -> {
                        String key = ruleItem.getString("tnumber") + ruleItem.getString("taxation");
                        return collect.contains(key);
                    })
                    .map(ruleItem -> ruleItem.getLong("id")).collect(Collectors.toList());
            // The selected ids are loaded as full objects through the metadata of the rule type.
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.stream().toArray(),
                    EntityMetadataCache.getDataEntityType(ruleType));
            allRules.addAll(Arrays.stream(load).collect(Collectors.toList()));
        }
        return allRules;
    }

}
