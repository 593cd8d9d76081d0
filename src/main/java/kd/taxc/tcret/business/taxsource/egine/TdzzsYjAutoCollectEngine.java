/*
 * Gathers land value-added tax prepayment source rows for one prepayment item (yjxm) and period.
 * deleteData removes rows in three tables that match the declaration id, the exact period bounds
 * and the item; runEngine itself deletes nothing. calSummaryAccountList first runs every enabled
 * rule for the item. It then runs the sharing rules found for each building subtype in the model's
 * prepaymentinfo, submitting each rule through calTask as an AccountDetailTask and collecting
 * every returned row for a single save at the end.
 */
package kd.taxc.tcret.business.taxsource.egine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;

public class TdzzsYjAutoCollectEngine implements IEngine<EngineModel> {


    private static Log logger = LogFactory.getLog(TdzzsYjAutoCollectEngine.class);
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";

    @Override
    public void deleteData(EngineModel model) {
        // sbbid must hold a numeric string, since Long.parseLong throws on null or non-numeric
        // text.
        String sbbid = (String) model.getCustom().get("sbbid");
        QFilter sbbidFliter = new QFilter("sbbid", QCP.equals, Long.parseLong(sbbid));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Rows are removed only when both period bounds equal the model's start and end dates
        // exactly.
        QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.equals, startDate)
                .and(new QFilter(SKSSQZ, QCP.equals, endDate));
        QFilter yjxmFilter = new QFilter("yjxm", QCP.equals, model.getCustom().get("yjxm"));
        DeleteServiceHelper.delete("tcret_tdzzs_yj_det_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
        DeleteServiceHelper.delete("tcret_tdzzsyj_adjust_de_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
        DeleteServiceHelper.delete("tcret_tdzzdyj_edit_tp", new QFilter[]{sbbidFliter, skssqqzFilter, yjxmFilter});
    }


    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行土地增值税预缴税源取数引擎");
            long start = System.currentTimeMillis();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            calSummaryAccountList(summaryAccountingList, errorMap, dataMap, engineModel);
            logger.info("结束土地增值税预缴税源取数引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Runs two passes, first over the enabled rules for the item and then over the sharing rules
     * for each building subtype, and saves the rows from both passes together at the end.
     */
    private void calSummaryAccountList(List<DynamicObject> summaryAccountingList, Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, EngineModel engineModel) throws Exception {
        QFilter q2 = new QFilter("enable", QCP.equals, "1");
        QFilter q3 = new QFilter("yjxm", QCP.equals, engineModel.getCustom().get("yjxm"));
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_lvat_rule", "id", new QFilter[]{q2, q3});
        List<Long> ids = query.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        DynamicObject[] rules = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("tcret_lvat_rule"));
        for (DynamicObject rule : rules) {
            calTask(summaryAccountingList, dataMap, errorMap, rule, engineModel);
        }

        //按预缴信息的房产类型取分摊规则
        DynamicObjectCollection prepaymentinfo = engineModel.getCustom().get("prepaymentinfo") == null ? new DynamicObjectCollection() : (DynamicObjectCollection) engineModel.getCustom().get("prepaymentinfo");
        QFilter orgqFilter = new QFilter("orgentity.orgid", QCP.equals, Long.valueOf(engineModel.getOrgId()));
        QFilter prepayqFilter = new QFilter("prepayentity.prepayid", QCP.equals, engineModel.getCustom().get("yjxm"));
        for (DynamicObject dynamicObject : prepaymentinfo) {
            // Sharing rules are looked up by org, prepayment item and the row's building subtype,
            // and the rule ids come from each match's rule entry.
            QFilter fclxzmqFilter = new QFilter("fclxzmentity.fclxzmid", QCP.equals, dynamicObject.getLong("subbuildingtype.id"));
            DynamicObjectCollection sharings = QueryServiceHelper.query("tcret_tdzzs_share", "ruleentity.ruleid as ruleid", new QFilter[]{orgqFilter, prepayqFilter, fclxzmqFilter});
            List<Long> ruleIds = sharings.stream().map(s -> s.getLong("ruleid")).collect(Collectors.toList());
            DynamicObject[] sharingRules = BusinessDataServiceHelper.load(ruleIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("tcret_lvat_rule"));
            for (DynamicObject rule : sharingRules) {
                // The item, building type and subtype are set on the loaded rule object before the
                // task runs, so the task sees these values for this prepayment row; the rule
                // itself is not saved.
                rule.set("yjxm", engineModel.getCustom().get("yjxm"));
                rule.set("buildingtype", dynamicObject.getLong("buildingtype.id"));
                rule.set("subbuildingtype", dynamicObject.getLong("subbuildingtype.id"));
                calTask(summaryAccountingList, dataMap, errorMap, rule, engineModel);
            }
        }
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));

    }

    private void calTask(List<DynamicObject> summaryAccountingList, Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule, EngineModel engineModel) throws Exception {
        // Each task gets a fresh random serial number, and unlike the rental engine no entry id is
        // passed, so the rows are tied only to the rule and the model.
        String serialNo = UUID.randomUUID();
        AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, rule.getDynamicObjectCollection("entryentity"), serialNo, "tcret_tdzzs_yj_det_tp", null, rule.getDataEntityType().getName(), null, DeclareTaxType.TDZZS.getBaseTaxId(), null);
        List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
        List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
        summaryAccountingList.addAll(accountingList);
    }

}
