/*
 * Collects rental income for the enabled house-rental records of one org over the model's period
 * and appends a new rent entry to each record that qualifies. runEngine creates the shared lists
 * and concurrent maps, calSummaryAccountList fills them, and then the accounting rows are saved
 * before the updated rental records. For each record whose gather status is 0, every rule found
 * for it runs as an AccountDetailTask on the thread pool. The amounts it returns are summed into
 * the entry's rentincome, and that income is then split into one sub-row per tax period. errorMap
 * and dataMap are shared with every task.
 */
package kd.taxc.tcret.business.taxsource.egine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.business.taxsource.task.AccountDetailTask;
import kd.taxc.tcret.common.utils.HouseRentEngineUtils;

public class HouseRentAutoCollectEngine implements IEngine<EngineModel> {


    private static final String TDM_HOUSE_RENTAL_INFO = "tdm_house_rental_info";
    private static final String TCRET_ZJCJ_ACCDET = "tcret_zjcj_accdet";
    /**
     * Period codes read from a record's fcsbyhirelimit field; getTaxLimitNo maps each one to its
     * number of months, and any other code maps to DEFAULT_VALUE.
     */
    private static final String MONTH = "month";
    private static final String SEASON = "season";
    private static final String YEAR = "year";
    private static final String HALF_YEAR = "halfyear";
    private static final int MONTH_VALUE = 1;
    private static final int SEASON_VALUE = 3;
    private static final int YEAR_VALUE = 12;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int DEFAULT_VALUE = 0;

    /**
     * Day-difference thresholds that getMonthNo uses to round a partial month up or down.
     */
    private static final int HALF_MONTH_VALUE = 15;
    private static final int MINUS_HALF_MONTH_VALUE = -15;
    private static Log logger = LogFactory.getLog(HouseRentAutoCollectEngine.class);

    @Override
    public void deleteData(EngineModel model) {

    }


    /**
     * Both saves happen only after every record has been calculated, so an exception during
     * calculation saves nothing; any exception is rethrown unchecked with its message and cause
     * kept.
     */
    @Override
    public void runEngine(EngineModel engineModel) {
        try {
            logger.info("开始执行房产出租台账引擎");
            long start = System.currentTimeMillis();
            List<DynamicObject> summaryList = new ArrayList<>();
            List<DynamicObject> summaryAccountingList = new ArrayList<>();
            Map<String, Map<String, Object>> errorMap = new ConcurrentHashMap<>();
            Map<String, String> dataMap = new ConcurrentHashMap<>();
            calSummaryAccountList(summaryList, summaryAccountingList, errorMap, dataMap, engineModel);
            SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
            logger.info("结束执行房产出租台账引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Fills summaryList with the rental records that received a new rent entry and
     * summaryAccountingList with every accounting row the rule tasks return; it saves nothing
     * itself.
     */
    public void calSummaryAccountList(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList, Map<String, Map<String, Object>> errorMap, Map<String, String> dataMap, EngineModel engineModel) throws Exception {

        Date startdate = DateUtils.stringToDate(engineModel.getStartDate());
        Date enddate = DateUtils.stringToDate(engineModel.getEndDate());
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(engineModel.getOrgId()));
        QFilter q2 = new QFilter("enable", QCP.equals, "1");
        QFilter q3 = null;
        // The tax-authority condition is built only when the model's custom map holds a non-empty
        // taxauthority value.
        if (EmptyCheckUtils.isNotEmpty(engineModel.getCustom().get("taxauthority"))) {
            q3 = new QFilter("taxauthority", QCP.equals, engineModel.getCustom().get("taxauthority"));
        }
        List<Object> houseRentalIds = QueryServiceHelper.queryPrimaryKeys(TDM_HOUSE_RENTAL_INFO, new QFilter[]{q1, q2, q3}, null, -1);
        DynamicObject[] summarys = BusinessDataServiceHelper.load(houseRentalIds.toArray(), MetadataServiceHelper.getDataEntityType(TDM_HOUSE_RENTAL_INFO));

        // Rules are grouped by rental record id, so each record below looks up its own rule list.
        Map<Long, List<DynamicObject>> ruleMap = HouseRentServiceHelper.fetchRules(houseRentalIds, Long.parseLong(engineModel.getOrgId()));

        for (int i = 0; i < summarys.length; i++) {
            DynamicObject summary = summarys[i];
            Long fcsRentalId = summary.getLong("id");


            // Only records whose gather status is 0 get a new entry and are added to summaryList;
            // records with any other status are left out of the save.
            int gatherStatus = HouseRentServiceHelper.getGatherStatus(ruleMap, fcsRentalId, startdate, enddate);
            if (gatherStatus == 0) {
                // The entry id is fetched up front so it can be passed to each AccountDetailTask
                // as a string, which lets the accounting rows refer to this entry before it is
                // saved.
                long rentid = DBUtils.getLongId("t_tdm_house_rental_entity");
                DynamicObjectCollection rententryentityCollection = summary.getDynamicObjectCollection("rententryentity");
                DynamicObject rententryentity = rententryentityCollection.addNew();
                rententryentity.set("id",rentid);
                rententryentity.set("modifiername", RequestContext.get().getCurrUserId());
                rententryentity.set("modifydatetime", new Date());
                // The hire area is carried over from the record's latest earlier entry; findarea
                // gives "0" when there is none.
                rententryentity.set("hirearea", findarea(fcsRentalId, DateUtils.stringToDate(engineModel.getStartDate())));
                rententryentity.set("startdate", startdate);
                rententryentity.set("enddate", enddate);

                // Records a success message for this period, house number and lease contract
                // through the operation dialog helper.
                String operateName = ResManager.loadKDString("确定","HouseRentAutoCollectEngine_0",  "taxc-tdm-formplugin", new Object[0]);
                String operateDescription = String.format(ResManager.loadKDString("属期%1$s至%2$s,房产编号%3$s,租赁项目编号%4$s租金采集成功", "HouseRentAutoCollectEngine_1", "taxc-tdm-formplugin", new Object[0]),
                        DateUtils.format(startdate), DateUtils.format(enddate),
                        summary.getString("number"), summary.getString("leasecontractno"));
                OperatorDialogUtils.operateDialog("ccxws","tcret_house_autocollect",operateName,operateDescription);

                rententryentity.set("houserentalinfo", fcsRentalId);
                rententryentity.set("accountorg", Long.valueOf(engineModel.getOrgId()));
                List<DynamicObject> rules = ruleMap.get(summary.getLong("id"));
                // Each rule runs as its own task, and the amounts it returns are added to
                // rentincome, so the entry ends up holding the total over all rules.
                for (DynamicObject rule : rules) {
                    AccountDetailTask ruleSettingTask = new AccountDetailTask(dataMap, errorMap, rule, engineModel, rule.getDynamicObjectCollection("entryentity"), fcsRentalId.toString(), TCRET_ZJCJ_ACCDET, String.valueOf(rentid), rule.getDataEntityType().getName(), null, DeclareTaxType.FCS.getBaseTaxId(), null);
                    List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleSettingTask);
                    List<DynamicObject> accountingList = EngineTask.getFutureList(futures);
                    summaryAccountingList.addAll(accountingList);

                    BigDecimal amount = getAccountingAmount(accountingList);
                    BigDecimal sumAmount = rententryentity.getBigDecimal("rentincome").add(amount);

                    rententryentity.set("rentincome", sumAmount);
                }
                // eachincome stays zero unless the income is positive and the lease-limit code is
                // one of the four known period codes.
                BigDecimal rentincome = rententryentity.getBigDecimal("rentincome");
                String limit = summary.getString("fcsbyhirelimit");
                int taxLimitNo = getTaxLimitNo(limit);
                int monthNo = getMonthNo(startdate, enddate);
                BigDecimal eachincome = BigDecimal.ZERO;
                if (rentincome.compareTo(BigDecimal.ZERO) > 0 && taxLimitNo > 0) {
                    eachincome = HouseRentEngineUtils.getEachIncome(rentincome, monthNo, taxLimitNo);
                }
                rententryentity.set("rentmonth", monthNo);
                rententryentity.set("eachrentincome", eachincome);
                DynamicObjectCollection subentryentityCollection = rententryentity.getDynamicObjectCollection("subentryentity");
                List<String> allSkssq = HouseRentEngineUtils.getAllSkssq(limit, startdate, enddate);
                // With one tax period, that period gets eachincome rather than the whole
                // rentincome.
                if (allSkssq.size() == 1) {
                    DynamicObject dynamicObject = subentryentityCollection.addNew();
                    dynamicObject.set("skperiod", allSkssq.get(0));
                    dynamicObject.set("rental", eachincome);
                }
                else if(allSkssq.size()==2){  //跨两个属期时，按实际月份拆分
                    DynamicObject dynamicObject = subentryentityCollection.addNew();
                    BigDecimal firstPeriodMonth = BigDecimal.valueOf(HouseRentEngineUtils.getFirstMonthNum(limit,startdate));
                    //首个属期的租金
                    BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2);
                    dynamicObject.set("skperiod", allSkssq.get(0));
                    dynamicObject.set("rental", firstPeriodAmount);
                    //第二个属期的租金
                    dynamicObject = subentryentityCollection.addNew();
                    dynamicObject.set("skperiod", allSkssq.get(1));
                    dynamicObject.set("rental", rentincome.subtract(firstPeriodAmount));
                }
                else {
                    // With three or more periods, each row first gets eachincome. The last row
                    // gets rentincome minus eachincome × (count − 2) minus the first period's
                    // prorated amount, and the first row is reset to that prorated amount. For
                    // example, with 3 periods, rentincome 1000, eachincome 300 and a first amount
                    // of 200, the rows become 200, 300 and 500.
                    for (int row = 0; row < allSkssq.size(); row++) {
                        DynamicObject dynamicObject = subentryentityCollection.addNew();
                        BigDecimal eachIncome;
                        if (row == allSkssq.size() - 1) {
                            BigDecimal firstPeriodMonth = BigDecimal.valueOf(HouseRentEngineUtils.getFirstMonthNum(limit,startdate));
                            //首个属期的租金
                            BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO : BigDecimalUtil.divideObject(rentincome.multiply(firstPeriodMonth), monthNo, 2);
                            if (eachincome != null) {
                                eachIncome = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(rentincome, eachincome.multiply(new BigDecimal(allSkssq.size() - 2))), firstPeriodAmount);
                            } else {
                                eachIncome = BigDecimal.ZERO;
                            }
                            //首个属期按实际月份重设租金
                            DynamicObject oldobject = subentryentityCollection.get(0);
                            oldobject.set("rental", firstPeriodAmount);

                        } else {
                            eachIncome = eachincome;
                        }
                        dynamicObject.set("skperiod", allSkssq.get(row));
                        dynamicObject.set("rental", eachIncome);
                    }
                }
                summaryList.add(summary);
            }
        }
    }

    /**
     * Picks the hire area of the entry with the latest end date on or before startdate, by sorting
     * end dates descending and taking one row.
     */
    private String findarea(Long id, Date startdate) {
        QFilter dateFilter = new QFilter("rententryentity.enddate", QCP.less_equals, startdate);
        QFilter pkFilter = new QFilter("id", QCP.equals, id);
        DynamicObjectCollection object = QueryServiceHelper.query(TDM_HOUSE_RENTAL_INFO, "rententryentity.hirearea,rententryentity.startdate,rententryentity.enddate", new QFilter[]{dateFilter, pkFilter}, "rententryentity.enddate desc", 1);
        if (null != object && !object.isEmpty()) {
            return object.get(0).getString("rententryentity.hirearea");
        }
        return "0";
    }

    /**
     * 获取月数
     */
    private int getMonthNo(Date start, Date end) {
        //计算月数，不满半个月不算，超过半个月算一个月
        int dateNo = HouseRentEngineUtils.getLocalDate(end).getDayOfMonth() - HouseRentEngineUtils.getLocalDate(start).getDayOfMonth();
        if (dateNo > HALF_MONTH_VALUE) {
            dateNo = 1;
        } else if (dateNo < MINUS_HALF_MONTH_VALUE) {
            dateNo = -1;
        } else {
            dateNo = 0;
        }
        int monthNo = (DateUtils.getYearOfDate(end) - DateUtils.getYearOfDate(start)) * 12 + (DateUtils.getMonthOfDate(end) - DateUtils.getMonthOfDate(start)) + dateNo;
        return monthNo >= 0 ? monthNo : 0;
    }

    /**
     * 获取收入
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> source) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : source) {
            //总金额
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    /**
     * 获取月限
     */
    private int getTaxLimitNo(Object taxLimit) {
        // A null code gives 0; otherwise the value is cast to String and any unrecognised code
        // also gives 0, which keeps eachincome at zero in calSummaryAccountList.
        if (null == taxLimit) {
            return DEFAULT_VALUE;
        }
        switch ((String) taxLimit) {
            case MONTH:
                return MONTH_VALUE;
            case SEASON:
                return SEASON_VALUE;
            case YEAR:
                return YEAR_VALUE;
            case HALF_YEAR:
                return HALF_YEAR_VALUE;
            default:
                return DEFAULT_VALUE;
        }
    }
}
