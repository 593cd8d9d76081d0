/*
 * Builds stamp-duty prepayment ledger records from tax-source ledger rows. runEngine takes each
 * source row, finds its tax-item mapping and collects declared prepayment bills whose tax period
 * equals the row's effective-to-expiry span or any single month inside it, optionally grouped by
 * accounting org. calcPrePay looks up the matching prepayment project entries and, in a new
 * transaction, has deleteAccount remove earlier generated records for the same key before
 * prepayAccountCalculate builds one summary and at most one detail and saves them. The summary and
 * detail share one generated id, and the detail's taxaccountserialno holds that id as text, which
 * is how deleteAccount finds details on the next run.
 */
package kd.taxc.tcret.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;

/**
 * @Description 印花税预缴台账计算
 */
public class PrePayAccountServiceHepler {

    /**
     * Keys of the source row's period start and end; together they are the tax period used in
     * every query, delete filter and saved record.
     */
    private static final String EFFECTIVEDATE = "effectivedate";

    private static final String EXPIRYDATE = "expirydate";

    /**
     * 台账任务开始执行
     * @param queryprepay
     * @param gathernumber
     */
    public static void runEngine(DynamicObjectCollection queryprepay, String gathernumber) {
        for (DynamicObject object : queryprepay) {
            Long taxorg = object.getLong("orgid");
            //利用台账维度判断是否按台账主体取数
            boolean dimensionByAccountOrg = ProvisionDimensionHelper.isDimensionByAccountOrg(taxorg,DeclareTaxType.YHS.getBaseTaxId(),object.getDate(EFFECTIVEDATE),object.getDate(EXPIRYDATE));
            //根据税源台账的税目查询税目映射表
            QFilter[] filters = new QFilter[]{
                    new QFilter("orgentryentity.orgid", "=", taxorg),
                    new QFilter("entryentity.taxitem.number", "=", object.get("tnumber"))
            };
            // Returns one row or null; a source row with no mapping for its org and tax item
            // number is skipped entirely, so its earlier prepay records are neither deleted nor
            // rebuilt.
            DynamicObject mappingObject = QueryServiceHelper.queryOne("tcret_taxitem_mapping", "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,entryentity.subitem.value,orgentryentity.orgid", filters);
            if (mappingObject != null) {
                //根据税源台账生效日期和失效日期获取月份
                List<String> monthBetween = DateUtils.getMonthBetween(object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE), "yyyy-MM-dd");
                //月份字符串转Date
                List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
                //获取税款所属期符合预缴台账明细税款所属期的预缴申报单表头，增加户口和申报状态为已申报筛选条件
                QFilter filter = new QFilter("org", "=", taxorg).and(new QFilter("billstatus", "=", "C"));
                //税款所属期，税源台账生效日期至失效日期
                QFilter timefilter = new QFilter("skssqq", "=", object.getDate(EFFECTIVEDATE)).and(new QFilter("skssqz", "=", object.getDate(EXPIRYDATE)));
                //按月循环拼接税款所属期
                monthList.forEach(s -> {
                    // The result of or is discarded, so this relies on or extending timefilter
                    // itself; a three-month span matches bills for the whole span plus each of its
                    // three single-month periods.
                    timefilter.or(new QFilter("skssqq", "=", s).and(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth2(s))));
                });
                // Bills are limited to the row's org and billstatus C, which the comment above
                // calls declared.
                DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", "sbbid,declareserialno,accountorg", new QFilter[]{filter, timefilter});
                if (dimensionByAccountOrg){
                    // 预缴主表根据台账主体分组
                    Map<Long, List<DynamicObject>> prepayDeclareBillMap = prepayDeclareQuery.stream().collect(Collectors.groupingBy(d -> d.getLong("accountorg")));
                    // Each accounting org gets its own calcPrePay call, and so its own transaction
                    // and summary; an org with no bills in this run gets no call, and its older
                    // records stay.
                    for (Map.Entry<Long, List<DynamicObject>> entry : prepayDeclareBillMap.entrySet()) {
                        Long accountorg = entry.getKey();
                        calcPrePay(gathernumber, object, taxorg, accountorg, mappingObject, entry.getValue());
                    }
                }else {
                    // Passing 0 keeps records unsplit; deleteAccount then filters accountorg = 0,
                    // so only unsplit records are replaced.
                    calcPrePay(gathernumber, object, taxorg, 0L, mappingObject, prepayDeclareQuery);
                }
            }
        }
    }

    /**
     * 预缴台账计算
     * @param gathernumber
     * @param object
     * @param taxorg
     * @param accountorg
     * @param mappingObject
     * @param prepayDeclareQuery 预缴表头数据集
     */
    private static void calcPrePay(String gathernumber, DynamicObject object, Long taxorg, Long accountorg, DynamicObject mappingObject, List<DynamicObject> prepayDeclareQuery) {
        // With no bills, nothing is deleted or recalculated for this row and org.
        if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
            //根据预缴申报单查询预缴项目明细表
            List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
            //加入印花税项目
            QFilter accountFilter = new QFilter("orgid", "=", taxorg)
                    .and(new QFilter("declareserialno", "in", declareserialnoList))
                    .and(new QFilter("prepaytype", "in", YhsPrepayTypeEnum.getTypeByItem(mappingObject.getString("entryentity.precollectitem"))))
                    .and(new QFilter("taxoffice", "=", object.get("taxoffice")))
                    .and(new QFilter("entryentity.taxtype", "=", ResManager.loadKDString("印花税", "PrePayAccountServiceHepler_0", "taxc-tcret", new Object[0])));
            // Only entries of the prepay types mapped from the precollect item, in the row's tax
            // office and with the stamp-duty tax type, count; without any, the existing records
            // are left untouched.
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account",
                    "orgid,taxoffice,prepaytype,declareserialno,entryentity.taxtype,entryentity.prepayrate", new QFilter[]{accountFilter});
            if (prepayAccount != null && prepayAccount.size() > 0) {
                // A new transaction commits the delete and the save together, separate from any
                // caller transaction.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // 删除预缴税源数据
                        deleteAccount(accountorg,object);
                        //数据集保存
                        prepayAccountCalculate(accountorg, object, gathernumber, prepayAccount, mappingObject);
                    } catch (Throwable e) {
                        // Marks rollback before rethrowing so a failed save does not leave the
                        // delete committed; the wrapped exception leaves runEngine and stops the
                        // remaining source rows.
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * 删除预缴税源数据
     * @param accountorg
     * @param object
     */
    private static void deleteAccount(Long accountorg, DynamicObject object) {
        //户口主体
        QFilter orgFilter = new QFilter("org", "=", object.get("orgid"));
        //台账主体,不按台账主体取数时为0
        QFilter accountorgFilter = new QFilter("accountorg", "=", accountorg);
        //税款所属期，税源台账生效日期至失效日期
        QFilter skssqqzFilter = new QFilter("skssqq", "=", object.getDate(EFFECTIVEDATE))
                .and(new QFilter("skssqz", "=", object.getDate(EXPIRYDATE)));
        //品目，印花税
        QFilter taxitemFilter = new QFilter("taxitem", "=", object.get("taxitem"));
        //核定比例
        QFilter verifyrateFilter = new QFilter("verifyrate","=",object.get("hdrate"));
        //缴纳方式,预缴
        QFilter paytypeFilter = new QFilter("paytype", "=", "ydjn");
        //主管税务机关
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", object.get("taxoffice"));

        //先根据台账主表删除预缴明细数据
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_yhs_tax_account", "id,org,skssqq,skssqz,taxitem",
                new QFilter[]{orgFilter, accountorgFilter,skssqqzFilter, new QFilter("datasource", "=", "prepay"), taxitemFilter, verifyrateFilter, taxofficeFilter, paytypeFilter});
        // The filter key (org, accountorg, period, datasource prepay, taxitem, verifyrate,
        // taxoffice, paytype ydjn) matches what getSummaryObject and prepayAccountCalculate write,
        // so a rerun replaces its own output; changing either side alone leaves duplicates.
        if (query.size() > 0) {
            List<String> ids = (List) query.stream().map(b -> b.getString("id")).collect(Collectors.toList());
            QFilter serialnoQFilter = new QFilter("taxaccountserialno", "in", ids);
            // Details are found through taxaccountserialno, which holds the summary id as a
            // string, so they must be deleted before the summaries whose ids are read here.
            DeleteServiceHelper.delete("tcret_yhs_prepay_deta", new QFilter[]{orgFilter, skssqqzFilter, serialnoQFilter});
        }
        //删除预缴台账主表数据
        DeleteServiceHelper.delete("tcret_yhs_tax_account", new QFilter[]{orgFilter, accountorgFilter, skssqqzFilter,taxofficeFilter, new QFilter("datasource", "=", "prepay"),
                taxitemFilter, verifyrateFilter, paytypeFilter});
    }

    /**
     * 预缴台账数据计算
     * @param accountorg
     * @param object
     * @param gathernumber
     * @param prepayAccount
     * @param mappingObject
     */
    private static void prepayAccountCalculate(Long accountorg, DynamicObject object, String gathernumber, DynamicObjectCollection prepayAccount, DynamicObject mappingObject) {
        // The two lists are filled and saved separately so details are stored before the summary.
        List<DynamicObject> summaryAccountingList = new ArrayList<>(prepayAccount.size());
        List<DynamicObject> summaryList = new ArrayList<>(prepayAccount.size());
        List<DynamicObject> prepayDetailList = new ArrayList<>(1);
        // Holds one serial number per project entry, so repeats are possible; the in filter below
        // ignores them.
        List<String> declareserialnoList = prepayAccount.stream().map(a -> a.getString("declareserialno")).collect(Collectors.toList());
        //主表id
        long id = DBUtils.getLongId("tcret_yhs_tax_account");
        // The summary is built first so setPrepayDetailList can overwrite its taxrate with the
        // declared prepay rate.
        DynamicObject summary = getSummaryObject(id, accountorg, object, gathernumber, mappingObject);
        //赋值预缴明细
        setPrepayDetailList(object.getLong("orgid"),object.getDate(EFFECTIVEDATE),object.getDate(EXPIRYDATE),prepayDetailList, declareserialnoList, id, prepayAccount, summary);
        // Set here because getSummaryObject does not set it, yet deleteAccount filters on
        // taxoffice.
        summary.set("taxoffice",object.get("taxoffice"));//预缴台账主表主管税务机关与税源台账相同
        // The list holds at most one detail, so calctaxamount is that detail's amount.
        BigDecimal totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
        summary.set("calctaxamount", totalTaxableitem);
        //汇总台账
        summaryAccountingList.addAll(prepayDetailList);
        summaryList.add(summary);
        //保存
        SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
    }

    /**
     * 预缴金额数据转换，赋值
     * @param taxorg
     * @param startDate
     * @param endDate
     * @param summaryAccountingList
     * @param declareserialnoList
     * @param id
     * @param prepayAccount
     * @param summary
     */
    private static void setPrepayDetailList(Long taxorg, Date startDate, Date endDate, List<DynamicObject> summaryAccountingList, List<String> declareserialnoList, long id, DynamicObjectCollection prepayAccount, DynamicObject summary) {
        //根据申报流水号查询预缴申报单
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill","sbbid,modifytime,declareserialno", new QFilter[]{new QFilter("declareserialno", "in", declareserialnoList)});
        // Bill ids used later to sum the sale amounts of all matched bills.
        List<String> sbbidList = prepayDeclareQuery.stream().map(p -> p.getString("sbbid")).collect(Collectors.toList());
        //根据预缴申报单修改时间由小到大排序，取第一条数据的申报流水号，获取预缴项目的预征率
        List<DynamicObject> modifytimeList = prepayDeclareQuery.stream().sorted(Comparator.comparing(s -> s.getDate("modifytime"))).collect(Collectors.toList());
        // The earliest-modified bill's serial picks the project entry; if none matches with the
        // stamp-duty tax type, the summary keeps the rate from getSummaryObject.
        Optional<DynamicObject> first = prepayAccount.stream().filter(s -> s.get("declareserialno").equals(modifytimeList.get(0).get("declareserialno")) && s.get("entryentity.taxtype").equals(ResManager.loadKDString("印花税", "PrePayAccountServiceHepler_0", "taxc-tcret", new Object[0]))).findFirst();
        if (first.isPresent()) {
            String taxrate = first.get().getString("entryentity.prepayrate");
            // A percent rate becomes per mille: "0.05%" gives 0.05 × 10 = 0.50, stored as "0.50‰";
            // a rate without "%" is stored unchanged.
            if (taxrate.contains("%")){
                // 百分比转换为千分比
                BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("%",""));
                taxrateBigDecimal = taxrateBigDecimal.multiply(BigDecimal.valueOf(10));
                taxrate = taxrateBigDecimal.toString() + "‰";
            }
            summary.set("taxrate", taxrate);
        }
        //据预缴申报子表查询预缴明细表
        DynamicObject prepayDeclare = QueryServiceHelper.queryOne("tcvat_prepay", "sum(sale) as amount", new QFilter[]{new QFilter("sbbid", "in", sbbidList),
        new QFilter("ewblxh", "=", YhsPrepayTypeEnum.getRowkeyByType(prepayAccount.get(0).get("prepaytype").toString()))});
        // The row key comes from the first project entry's prepay type only, and the sum covers
        // every matched bill id; when queryOne returns null no detail is made.
        if (null != prepayDeclare) {
            //创建实体对象，汇总台账预缴
            DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_prepay_deta");
            // The detail reuses the summary id; the two are different entities.
            detailObject.set("id",id);
            // This text id links the detail to its summary and is what deleteAccount searches on.
            detailObject.set("taxaccountserialno",String.valueOf(id));
            // The source row's orgid fills both org and taxorg.
            detailObject.set("org",taxorg);
            detailObject.set("skssqq",startDate);
            detailObject.set("skssqz",endDate);
            detailObject.set("taxorg",taxorg);
            detailObject.set("amount",prepayDeclare.getBigDecimal("amount"));
            // The prepay item is derived from the same first entry's prepay type as the row key
            // above.
            detailObject.set("prepayitem",YhsPrepayTypeEnum.getItemByType(prepayAccount.get(0).get("prepaytype").toString()));
            summaryAccountingList.add(detailObject);
        }
    }

    /**
     * 赋值预缴台账主表实体对象
     * @param id
     * @param accountorg
     * @param object
     * @param gathernumber
     * @param mappingObject
     * @return
     */
    private static DynamicObject getSummaryObject(long id, Long accountorg, DynamicObject object, String gathernumber, DynamicObject mappingObject) {
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_tax_account");
        summary.set("id",id);
        summary.set("org", object.get("orgid"));
        summary.set("accountorg",accountorg);
        summary.set("skssqq", object.getDate(EFFECTIVEDATE));
        summary.set("skssqz", object.getDate(EXPIRYDATE));
        // The number is requested after org, accountorg and period are set, so they are on the
        // object handed to the code rule service.
        String billno = CodeRuleServiceHelper.getNumber("tcret_yhs_tax_account", summary, null);
        summary.set("billno", billno);
        summary.set("taxitem", object.get("taxitem"));
        // New summaries start in billstatus A.
        summary.set("billstatus", "A");
        summary.set("declaretype", object.get("declaretype"));
        // datasource prepay is one of the values deleteAccount filters on; changing it stops old
        // records from being replaced.
        summary.set("datasource", "prepay");
        summary.set("taxlimit", object.get("taxlimit"));
        summary.set("createtime", new Date());
        summary.set("gathernumber", gathernumber);
        // isverify true gives hdzs, false gives aqhz.
        summary.set("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
        summary.set("verifyrate", object.get("hdrate"));
        String taxrate = object.getString("taxrate");
        // For tax item number 02001 the rate comes from the mapped sub-item value instead of the
        // source row; setPrepayDetailList may still overwrite it.
        if (object.get("tnumber").equals("02001")) {
            taxrate = mappingObject.getString("entryentity.subitem.value");
        }
        summary.set("taxrate", taxrate);
        summary.set("subtaxitem",mappingObject.getLong("entryentity.subitem"));
        // paytype ydjn matches the delete filter in deleteAccount, like datasource above.
        summary.set("paytype","ydjn");
        return summary;
    }
}
