/*
 * Gathers stamp-duty ledger rows into tax-source-info summaries and reads those summaries back for
 * returns. gatherTaxSource loads the ledger rows and the existing summaries for one org and
 * period. It groups both sets by the same composite key and decides for each group whether to skip
 * it or rebuild it. For each rebuilt group it deletes the old rows, then saves one summary and one
 * attachment row per ledger row inside a new transaction. gatherZeroDeclareTaxSource adds
 * zero-amount "aqsb" summaries for taxpayer entries that have none yet. The public query methods
 * follow the links gathernumber = taxsourceno, orignalid = ledger id, and serialno/ruleid to
 * adjustment details.
 */
package kd.taxc.tcret.business.taxsource;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 功能说明：印花税涉税信息归集帮助类
 */
public class YhsTaxSourceServiceHelper {

    /**
     * Ledger entity. gatherTaxSource reads it with every field, because each row is copied into an
     * attachment row and summed into a summary.
     */
    private static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    /**
     * Attachment entity. gatherTaxSource writes one row here per gathered ledger row, and its
     * taxsourceno holds the group's gathernumber.
     */
    private static final String YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    /**
     * Joins the parts of the grouping key. gatherTaxSource later splits the key on this separator
     * and reads the parts by position, 0 to 6.
     */
    private static final String SEPARATOR = "-";
    private static final String HDZS = "hdzs";
    private static final String ORG = "org";
    /**
     * Columns read by getYhsTaxSourceInfoBySbbId. Each alias becomes a map key in its result.
     * secondcode and secondcodename both carry deductioncode.secondcode.
     */
    private static final String YHS_TAX_SOURCE_INFO_FIELDS = "voucherno,isxgm,vouchername,declaretype,vouchernum,"
            + "taxitem.number as taxitemnumber,taxitem.name as taxitemname,subtaxitem.number as subtaxitemnumber,"
            + "subtaxitem.projectname as subtaxitemname,"
            + "skssqq,skssqz,voucherdate,calctaxamount,actualsettledate,actualsettleamount,verifyrate,taxrate,ynse,"
            + "deductioncode.id as deductioncodeid,deductioncode.number as deductioncode,deductioncode.name as deductioncodename,"
            + "deducttax,yjse,deductioncode.secondcode as secondcode,deductioncode.secondcode as secondcodename,"
            + "dfslrmc,dfslrnssbh,dfslrsjje,verifybasis";

    /**
     * 按申报表ID查询印花税涉税信息
     *
     * @param sbbId
     * @return
     */
    public static List<Map<String, Object>> getYhsTaxSourceInfoBySbbId(Long sbbId) {
        // Returned as is, and empty, when there is no usable id or no rows match.
        List<Map<String, Object>> data = new ArrayList<>(8);
        // Zero is treated like null. It is also the sbbid value that queryYhsTaxSource filters on
        // to find rows not yet tied to a return.
        if (sbbId == null || sbbId == 0L)
            return data;
        DynamicObjectCollection collection = QueryServiceHelper
                .query(YHS_TAX_SOURCE_INFO,
                        YHS_TAX_SOURCE_INFO_FIELDS,
                        new QFilter[]{new QFilter("sbbid", "=", sbbId)});
        if(CollectionUtils.isEmpty(collection))
            return data;
        // isxgm 标记行只作为标志，不输出
        Optional<DynamicObject> xgm = collection.stream().filter(row -> row.getBoolean("isxgm")).findFirst();
        // Only rows without the isxgm flag are output. The presence of any flagged row switches on
        // the halving in doSetLslf for every output row.
        List<DynamicObject> sourceList = collection.stream().filter(row -> !row.getBoolean("isxgm")).collect(Collectors.toList());
        for(DynamicObject obj: sourceList){
            Map<String, Object> temp = new HashMap<>(16);
            DynamicObjectType dynamicObjectType = obj.getDynamicObjectType();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            // Copies every queried property by its alias name. Timestamp properties are stored as
            // strings through DateUtils.format, and all other values are stored raw, so callers
            // get date text rather than Date objects.
            for(IDataEntityProperty property: properties){
                String key = property.getName();
                if (property.getPropertyType().isAssignableFrom(Timestamp.class)){
                    temp.put(key,DateUtils.format( obj.getDate(key)));
                } else {
                    temp.put(key, obj.get(key));
                }
            }
            doSetLslf(obj, temp, xgm.isPresent());
            data.add(temp);
        }
        return data;
    }

    /**
     * 计算并设置减征税额
     * @param obj
     * @param temp
     * @param xgm 是否存在 isxgm 标记行
     */
    private static void doSetLslf(DynamicObject obj, Map<String, Object> temp, boolean xgm) {
        // Sets 0 first, so the lslfdeducttax key exists in every map even when no halving applies.
        temp.put("lslfdeducttax", 0);
        if(!xgm){
            return;
        }
        // 应纳税额（ynse） - 减免税额（deducttax）
        BigDecimal amount = BigDecimalUtil.subtractObject(obj.getBigDecimal("ynse"), obj.getBigDecimal("deducttax"), 2);
        // 减征税额 = 上述差额 * 50%
        BigDecimal lslfdeducttax = BigDecimalUtil.multiplyObject(amount, BigDecimal.valueOf(0.5), 2, BigDecimal.ROUND_HALF_UP);
        // Worked example: ynse 100.00 and deducttax 20.00 give 80.00, and half of that gives
        // 40.00, rounded half-up to 2 places.
        temp.put("lslfdeducttax", lslfdeducttax);
    }

    /**
     * 按申报日期和组织查询
     *
     * @param orgId
     * @param taxoffice
     * @return
     */
    public static List<DynamicObject> queryYhsTaxSource(Long orgId, Long taxoffice, Date declareDate) {
        // Any null argument returns this empty list without querying.
        List<DynamicObject> objectList = new ArrayList<>();
        if (orgId == null || taxoffice == null || declareDate == null) {
            return objectList;
        }
        //开启零申报参数时不查询按次申报
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret","zerodeclare", orgId);
        // With zero-declare off, picks acsb rows of the org and tax office that are not yet tied
        // to a return (sbbid 0), are not flag rows, and whose skssqz is on or before declareDate.
        // The period start is not constrained.
        if (!zeroDeclare){
             //查询区间内按次申报涉税信息
             QFilter q1 = new QFilter("declaretype", QCP.equals, "acsb");
             QFilter q2 = new QFilter(ORG, QCP.equals, orgId);
             QFilter q3 = new QFilter("sbbid", QCP.equals, 0L);
             QFilter q4 = new QFilter("skssqz",QCP.less_than_or_equals,declareDate);
             QFilter q5 = new QFilter("taxoffice",QCP.equals,taxoffice);
             QFilter q6 = new QFilter("isxgm",QCP.equals,"0");
             DynamicObjectCollection objects = QueryServiceHelper.query(YHS_TAX_SOURCE_INFO,
                     "taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode", new QFilter[]{q1, q2, q3,q4,q5,q6});
             objectList.addAll(objects);
         }
         //查询按期间申报
         for (String taxLimit : TaxConstant.TAX_LIMITS) {
             Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, taxLimit);
             if (skssqzMap != null) {
                 Date skssqq = skssqzMap.get("skssqq");
                 Date skssqz = skssqzMap.get("skssqz");
                 QFilter q1 = new QFilter("declaretype", QCP.equals, "aqsb");
                 // Only the end date goes through DateUtils.trunc before the equality check. The
                 // start is compared as returned.
                 QFilter q2 = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, DateUtils.trunc(skssqz));
                 QFilter q3 = new QFilter(ORG, QCP.equals, orgId);
                 QFilter q4 = new QFilter("sbbid", QCP.equals, 0L);
                 QFilter q5 = new QFilter("taxoffice",QCP.equals,taxoffice);
                 QFilter q6 = new QFilter("isxgm",QCP.equals,"0");
                 DynamicObjectCollection objects = QueryServiceHelper.query(YHS_TAX_SOURCE_INFO,
                         "taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode", new QFilter[]{q1, q2, q3, q4,q5,q6});
                 objectList.addAll(objects);
             }
         }
         // Holds the acsb rows, if they were queried, followed by the aqsb rows in TAX_LIMITS
         // order.
         return objectList;
    }

    /**
     * 手工归集印花税涉税信息
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param needGatherTzList
     * @param override
     * @param messages
     * @param taxLimit
     */
    public static void gatherTaxSource(Long orgId, Date skssqq, Date skssqz,
                                       List<DynamicObject> needGatherTzList, boolean override, Set<String> messages, String taxLimit) {
        // Shared by both loads and by every delete below, so all reads and deletes stay within
        // this org.
        QFilter qFilter = new QFilter(ORG, QCP.equals, orgId);
        QFilter qFilter1;
        Function<DynamicObject, String> function;
        // In "count" mode the filter takes acsb rows whose skssqz runs from the first day of
        // skssqz's month through skssqz. For example, an skssqz on day 15 covers days 1 to 15. The
        // key also appends skssqz as YYYYMMDD_CHINESE text, so rows from different days form
        // separate groups.
        if ("count".equals(taxLimit)) {
            qFilter1 = new QFilter("skssqz", QCP.large_than_or_equals, DateUtils.getFirstDateOfMonth(skssqz))
                    .and("skssqz", QCP.less_than_or_equals, skssqz);
            // Adds the declaretype condition to qFilter1. qFilter1 is reused for both loads and
            // for the aqsb deletes.
            qFilter1.and("declaretype", QCP.equals, "acsb");
            // Key layout: taxitem id, subtaxitem id, taxation, deductioncode id, declaretype,
            // taxoffice id, paytype, and in this mode the date, joined by SEPARATOR. The positions
            // must match the split further down.
            function = (item) -> item.getLong("taxitem.id") + SEPARATOR + item.getLong("subtaxitem.id") + SEPARATOR + item.getString("taxation")
                    + SEPARATOR + item.getLong("deductioncode.id") + SEPARATOR + item.getString("declaretype")
                    + SEPARATOR + item.getLong("taxoffice.id") + SEPARATOR + item.getString("paytype") + SEPARATOR + DateUtils.format(item.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
        } else {
            // Period-based mode: only aqsb rows whose period equals skssqq..skssqz exactly. The
            // key has seven parts with no date.
            qFilter1 = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, skssqz);
            qFilter1.and("declaretype", QCP.equals, "aqsb");
            function = (item) -> item.getLong("taxitem.id") + SEPARATOR + item.getLong("subtaxitem.id") + SEPARATOR + item.getString("taxation")
                    + SEPARATOR + item.getLong("deductioncode.id") + SEPARATOR + item.getString("declaretype")
                    + SEPARATOR + item.getLong("taxoffice.id") + SEPARATOR + item.getString("paytype");
        }
        // 从印花税台账中查询所有数据
        DynamicObject[] accounts = BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT, MetadataUtil.getAllFieldToQuery(YHS_TAX_ACCOUNT), new QFilter[]{qFilter, qFilter1});
        // 按征收品目、征收子目、征收方式、减免代码、申报类型、税务机关、缴款方式分组
        Map<String, List<DynamicObject>> accountGroup = Arrays.stream(accounts).collect(Collectors.groupingBy(function));
        // Existing summaries are loaded with the same filters and grouped by the same key
        // function. A key present in syGroup therefore means that group has been gathered before.
        DynamicObject[] sourceInfos = BusinessDataServiceHelper.load(YHS_TAX_SOURCE_INFO, MetadataUtil.getAllFieldToQuery(YHS_TAX_SOURCE_INFO), new QFilter[]{qFilter, qFilter1});
        Map<String, List<DynamicObject>> syGroup = Arrays.stream(sourceInfos).collect(Collectors.groupingBy(function));
        // Return statuses keyed as taxitem name _ skssqq _ skssqz. The lookup key is built in that
        // form inside the loop.
        Map<String, String> sbbBillStatusMap = YhsUtils.getSbbBillStatus(orgId, skssqq, skssqz, taxLimit, sourceInfos);
        Function<DynamicObject, String> functiontz;
        // For the caller's selected rows in "count" mode, the date part comes from characters 12
        // to 23 of taxperiod instead of skssqz. That text must equal the date text from the other
        // key function for a selected row to match its group.
        if ("count".equals(taxLimit)) {
            functiontz = (item) -> item.getLong("taxitem.id") + SEPARATOR + item.getLong("subtaxitem.id") + SEPARATOR + item.getString("taxation")
                    + SEPARATOR + item.getLong("deductioncode.id") + SEPARATOR + item.getString("declaretype")
                    + SEPARATOR + item.getLong("taxoffice.id") + SEPARATOR + item.getString("paytype")
                    + SEPARATOR + item.getString("taxperiod").substring(12, 23);
        } else {
            functiontz = function;
        }
        // Keeps only selected rows with getconfirm set and a taxperiod of at least 23 characters,
        // the length that substring(12, 23) needs.
        Map<String, List<DynamicObject>> needGatherTzGroup = needGatherTzList.stream()
                .filter(item -> item.getBoolean("getconfirm")).filter((item) -> item.getString("taxperiod").length() >= 23)
                .collect(Collectors.groupingBy(functiontz));
        // 收集所有生成的涉税信息
        List<DynamicObject> taxSources = new ArrayList<>(accountGroup.size());
        // 收集所有生成的台账附表
        List<DynamicObject> saveAccounts = new ArrayList<>(accounts.length);
        // 产生独立事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // Any failure in the deletes, builds or saves marks the new transaction for rollback
            // and is rethrown wrapped. The whole gather is then undone together.
            try {
                for (Map.Entry<String, List<DynamicObject>> entry : accountGroup.entrySet()) {
                    String key = entry.getKey();
                    List<DynamicObject> accountList = entry.getValue();
                    // The group's first ledger row supplies the taxitem name and dates for the
                    // status lookup.
                    DynamicObject object = entry.getValue().get(0);
                    // A non-empty selection limits processing to groups that contain a selected
                    // row. An empty selection processes every group.
                    if (!CollectionUtils.isEmpty(needGatherTzList) && needGatherTzGroup.get(key) == null) {
                        continue;
                    }
                    List<DynamicObject> syList = syGroup.get(key);
                    boolean isSyExist = EmptyCheckUtils.isNotEmpty(syList);
                    // For aqsb the lookup key uses the row's own skssqq and skssqz. For acsb it
                    // uses skssqz as both ends, which matches how acsb summaries store their
                    // period.
                    String mapKey = object.getString("taxitem.name") + "_" + DateUtils.format(object.getDate("skssqq")) + "_" + DateUtils.format(object.getDate("skssqz"));
                    if ("acsb".equals(object.get("declaretype"))) {
                        mapKey = object.getString("taxitem.name") + "_" + DateUtils.format(object.getDate("skssqz")) + "_" + DateUtils.format(object.getDate("skssqz"));
                    }
                    // A missing status (no return found) is null and falls through to the "3" or
                    // "1" cases.
                    String sbbBillStatus = sbbBillStatusMap.get(mapKey);
                    // 申报表状态为B或C时为2，已有涉税信息时为3，否则为1
                    String getresult;
                    if (Objects.equals("C", sbbBillStatus) || Objects.equals("B", sbbBillStatus)) {
                        getresult = "2";
                    } else if (isSyExist) {
                        getresult = "3";
                    } else {
                        getresult = "1";
                    }
                    // Groups with result "2" (B/C return status) are never gathered. Without
                    // override, only groups with result "1" are gathered: no B/C return status and
                    // no existing tax source info. With override, result "3" groups are deleted
                    // and rebuilt.
                    if ("2".equals(getresult) || (!override && !"1".equals(getresult))) {
                        continue;
                    }
                    // The split is read by position. In "count" mode index 7 holds the date and is
                    // not read here, because the acsb dates come from accountList instead.
                    String[] split = key.split(SEPARATOR);
                    String taxitemId = split[0];
                    String subtaxitemId = split[1];
                    String taxation = split[2];
                    String deductioncodeId = split[3];
                    String declaretype = split[4];
                    String taxofficeId = split[5];
                    String paytype = split[6];
                    // 重新归集前删除相同条件的已有涉税信息和台账附表
                    QFilter qFilter2 = new QFilter("taxitem.id", QCP.equals, Long.parseLong(taxitemId)).and("taxation", QCP.equals, taxation)
                            .and("deductioncode.id", QCP.equals, Long.parseLong(deductioncodeId))
                            .and("subtaxitem.id", QCP.equals, Long.parseLong(subtaxitemId))
                            .and("taxoffice.id", QCP.equals, Long.parseLong(taxofficeId))
                            .and("paytype", QCP.equals, paytype)
                            .and("declaretype", QCP.equals, declaretype);
                    // acsb: summaries are deleted where both period ends equal the group's skssqz,
                    // and attachment rows where skssqz alone matches. Both deletes are also
                    // narrowed by org and the key parts in qFilter2.
                    if ("acsb".equals(declaretype)) {
                        QFilter qFilter3 = new QFilter("skssqq", QCP.equals, accountList.get(0).getDate("skssqz")).and("skssqz", QCP.equals, accountList.get(0).getDate("skssqz"));
                        DeleteServiceHelper.delete(YHS_TAX_SOURCE_INFO, new QFilter[]{qFilter, qFilter3, qFilter2});
                        QFilter qFilter4 = new QFilter("skssqz", QCP.equals, accountList.get(0).getDate("skssqz"));
                        DeleteServiceHelper.delete(YHS_TAX_ACCOUNT_FB, new QFilter[]{qFilter, qFilter4, qFilter2});
                    } else if ("aqsb".equals(declaretype)) {
                        // aqsb: both deletes reuse qFilter1, so they hit the exact gathering
                        // period and declaretype, further narrowed by qFilter2.
                        DeleteServiceHelper.delete(YHS_TAX_SOURCE_INFO, new QFilter[]{qFilter, qFilter1, qFilter2});
                        DeleteServiceHelper.delete(YHS_TAX_ACCOUNT_FB, new QFilter[]{qFilter, qFilter1, qFilter2});
                    }
                    // 构建涉税信息数据行、台账附表数据行
                    DynamicObject sum = buildTaxSource(saveAccounts, orgId, skssqq, skssqz, Long.parseLong(taxitemId), taxation,
                            deductioncodeId, declaretype, accountList, Long.parseLong(taxofficeId), paytype, messages);
                    // The summary is collected, and its attachment rows were already appended to
                    // saveAccounts by buildTaxSource.
                    taxSources.add(sum);
                }
                // All summaries are saved once after the loop, then all attachment rows, within
                // the same transaction as the deletes.
                SaveServiceHelper.save(taxSources.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(saveAccounts.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                txHandle.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * 零申报生成当期所有涉税
     *
     * @param orgId        组织ID
     * @param startDate    开始时间
     * @param endDate      结束时间
     */
    public static void gatherZeroDeclareTaxSource(long orgId, Date startDate, Date endDate) {
        // Collects the new zero-amount summaries for a single save at the end.
        List<DynamicObject> taxSources = new ArrayList<>();
        //过滤当期已生成的涉税信息
        Map<String, DynamicObject> filterTaxSourceList = getExistsTaxSourceList(orgId, startDate, endDate);
        // Only taxpayers with stamp duty enabled get rows. Otherwise the list stays empty.
        Boolean yhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            // The first taxpayer main record returned for the org supplies the tax office set on
            // every built summary.
            DynamicObject taxMain = (DynamicObject) ((List) TaxcMainDataServiceHelper
                    .queryTaxcMainYhsByOrgId(Collections.singletonList(orgId)).getData())
                    .get(0);
            List<DynamicObject> yhsEntitys = filterYhsEntity(orgId, startDate, endDate,filterTaxSourceList);
            // Nothing is saved when every entry is already covered by an existing summary or none
            // was found.
            if(CollectionUtils.isEmpty(yhsEntitys)){
                return;
            }
            for (DynamicObject yhsEntity : yhsEntitys) {
                // Each remaining entry becomes one aqsb summary for startDate..endDate.
                DynamicObject taxSource = buildTaxSource(orgId,startDate,endDate,yhsEntity,taxMain);
                taxSources.add(taxSource);
            }
        }
        SaveServiceHelper.save(taxSources.toArray(new DynamicObject[0]));
    }

    /**
     * Builds a zero-amount summary: user-added datasource, billstatus A and paytype bdjn. Taxation
     * is "hdzs" when isverify is set, else "aqhz", the same rule filterYhsEntity uses for its skip
     * key.
     */
    private static DynamicObject buildTaxSource(long orgId, Date skssqq, Date skssqz, DynamicObject yhsEntity, DynamicObject taxMain) {
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_SOURCE_INFO));
        summary.set("org",orgId);
        summary.set("taxitem",yhsEntity.getDynamicObject("taxrate").getLong("id"));
        summary.set("vouchername","");
        summary.set("taxation",yhsEntity.getBoolean("isverify") ? "hdzs":"aqhz");
        summary.set("verifyrate",yhsEntity.get("hdrate"));
        summary.set("deductioncode",getDefaultCode(yhsEntity.getDynamicObject("taxrate")));
        summary.set("skssqq",skssqq);
        summary.set("skssqz",skssqz);
        summary.set("billstatus","A");
        summary.set("declaretype","aqsb");
        summary.set("datasource","useradd");
        // The bill number is requested after org, taxitem and dates are set, and the populated
        // object is passed to the code rule.
        String billno = CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE_INFO, summary, null);
        summary.set("billno",billno);
        // The tax limit is derived from the span of the two dates.
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        summary.set("taxlimit",taxLimit);
        summary.set("gathernumber","");
        summary.set("vouchernum",0);
        summary.set("yjse",0.00);
        summary.set("voucherno","");
        summary.set("voucherdate","");
        summary.set("calctaxamount",0.00);
        summary.set("taxoffice",taxMain.getLong("taxoffice.id"));
        summary.set("paytype","bdjn");
        summary.set("verifybasis",BigDecimal.ZERO);
        // The taxrate text is read from the tax-rate tree by the entry's taxrate id.
        summary.set("taxrate",getTaxrate(yhsEntity.getDynamicObject("taxrate").getLong("id")));
        summary.set("dfslrsjje",0.00);
        return summary;
    }

    private static String getTaxrate(long id) {
        // queryOne by id. The taxrate column is returned as text.
        DynamicObject object = QueryServiceHelper.queryOne("tctb_tcsd_taxratetree", "taxrate", new QFilter[]{
                new QFilter("id", "=", id)
        });
        return object.getString("taxrate");
    }

    /**
     * Maps the taxrate numbers "012" and "013" to fixed deduction code numbers and looks up their
     * ids. Any other number returns null, so no deduction code is set.
     */
    private static Long getDefaultCode(DynamicObject taxrate) {
        String number = taxrate.getString("number");
        if(number.equals("012")){
            return getDeductiontype("09129906");
        }else if(number.equals("013")){
            return getDeductiontype("09129907");
        }
        return null;
    }
    /**
     * Returns the deduction record's id, or 0L when no record has that number.
     */
    public static Long getDeductiontype(String number) {
        QFilter idFilter = new QFilter("number", QCP.equals, number);
        DynamicObject taxdeduction = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,deductiontype", new QFilter[]{idFilter});
        if (taxdeduction != null) {
            return taxdeduction.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取当期已生成的涉税信息，按征收品目编码与征收方式索引
     *
     * @param orgId   组织ID
     * @param skssqq  税款所属期起
     * @param skssqz  税款所属期止
     * @return 涉税信息列表
     */
    public static Map<String, DynamicObject> getExistsTaxSourceList(Long orgId, Date skssqq, Date skssqz) {
        Map<String, DynamicObject> result = new HashMap<>(16);
        QFilter orgIdFilter = new QFilter(ORG, QCP.equals, orgId);
        // skssqz is compared with the last day of skssqz's month from getLastDateOfMonth2, so a
        // mid-month end date still matches month-end rows.
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, DateUtils.getLastDateOfMonth2(skssqz));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(YHS_TAX_SOURCE_INFO, "taxitem.number as number,taxation", new QFilter[]{orgIdFilter, dateFilter});
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            //同一征收品目、征收方式只保留首条
            dynamicObjects.stream().forEach(s->{
                // The key is the taxitem number directly followed by taxation, with no separator.
                // For example, number "X" with "hdzs" gives "Xhdzs". computeIfAbsent keeps the
                // first row for each key.
                result.computeIfAbsent(s.getString("number")+s.getString("taxation"),v->s);
            });
        }
        return result;
    }

    private static List<DynamicObject> filterYhsEntity(Long orgId, Date startDate, Date endDate,
                                                       Map<String, DynamicObject> filterTaxSourceList){
        // The trailing null argument is passed as is to YhsUtils.queryYhsEntity.
        List<DynamicObject> yhsEntity = YhsUtils.queryYhsEntity(orgId, startDate, endDate, null);
        // A null result becomes an empty collection, so the caller's emptiness check returns
        // early.
        if(yhsEntity == null){
            return new DynamicObjectCollection();
        }
        yhsEntity = yhsEntity.stream().filter(s -> {
            // With no existing summaries, every entry is kept.
            if (filterTaxSourceList.isEmpty()) {
                return true;
            }
            // Built the same way as getExistsTaxSourceList's key (taxrate number plus "hdzs" or
            // "aqhz"), so an entry is dropped when a summary with that pair already exists for the
            // period.
            String key = s.getDynamicObject("taxrate").getString("number") + (s.getBoolean("isverify") ? "hdzs" : "aqhz");
            return !filterTaxSourceList.containsKey(key);
        }).collect(Collectors.toCollection(DynamicObjectCollection::new));
        return yhsEntity;
    }

    /**
     * 构建涉税信息数据行、台账附表数据行
     */
    private static DynamicObject buildTaxSource(List<DynamicObject> saveAccounts, Object orgId, Date skssqq, Date skssqz, Long taxitemId,
                                                String taxation, String deductioncodeId, String declaretype, List<DynamicObject> accountList, Long taxofficeId, String paytype, Set<String> messages) {
        // 生成归集批次号
        String gathernumber = UUID.randomUUID();
        // 每条台账生成一条台账附表
        accountList.forEach(account -> saveAccounts.add(createTaxAccountFB(orgId, skssqq, skssqz, taxitemId, gathernumber, account, taxofficeId, paytype)));
        // 多条台账归集为一条涉税信息
        return createTaxSourceInfo(orgId, skssqq, skssqz, taxitemId, taxation, deductioncodeId, declaretype, accountList, gathernumber, taxofficeId, paytype, messages);
    }

    /**
     * 构建涉税信息数据行
     */
    public static DynamicObject createTaxSourceInfo(Object orgId, Date skssqq, Date skssqz, Long taxitemId, String taxation, String deductioncodeId,
                                                    String declaretype, List<DynamicObject> accountList, String gathernumber, Long taxofficeId, String paytype, Set<String> messages) {
        // Builds one summary from all ledger rows of a group. accountList must be non-empty,
        // because its first row supplies the acsb dates, subtaxitem, verifyrate, taxitem and
        // deduction code.
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_SOURCE_INFO));
        // 生成的涉税信息ID
        long id = DB.genLongId(YHS_TAX_SOURCE_INFO);
        summary.set("id", id);
        summary.set(ORG, orgId);
        summary.set("taxitem", taxitemId);
        String taxLimit;
        // acsb summaries cover a single day: both period ends and the voucher date take the first
        // row's skssqz, and the tax limit is "single".
        if ("acsb".equals(declaretype)) {
            DynamicObject object = accountList.get(0);
            summary.set("skssqq", object.getDate("skssqz"));
            summary.set("skssqz", object.getDate("skssqz"));
            taxLimit = "single";
            summary.set("voucherdate", object.getDate("skssqz"));
        } else {
            summary.set("skssqq", skssqq);
            summary.set("skssqz", skssqz);
            // aqsb summaries use the gathering period, with the tax limit derived from its span.
            taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
            // 凭证日期：取有凭证日期的台账中创建时间最早的一条，没有则取税款所属期止
            Optional<DynamicObject> voucherdate = accountList.stream().filter(a -> a.getDate("voucherdate") != null)
                    .sorted(Comparator.comparing(s -> s.getDate("createtime"))).findFirst();
            if (voucherdate.isPresent()) {
                summary.set("voucherdate", voucherdate.get().getDate("voucherdate"));
            } else {
                summary.set("voucherdate", skssqz);
            }
        }

        summary.set("billstatus", "A");
        summary.set("declaretype", declaretype);
        // "fromacc" marks gathered summaries. getTaxSource returns only these.
        summary.set("datasource", "fromacc");
        summary.set("taxlimit", taxLimit);
        // Shared with each attachment row's taxsourceno and the adjustment detail's serialno. This
        // is how getAccountFb and getAdjustDetail trace a summary back.
        summary.set("gathernumber", gathernumber);
        summary.set("taxation", taxation);
        summary.set("taxoffice", taxofficeId);
        summary.set("paytype", paytype);
        // 凭证份数：累计求和所有台账凭证份数
        summary.set("vouchernum", accountList.stream().mapToLong(a -> a.getLong("vouchernum")).sum());
        // 征收子目：取第一条台账的征收子目
        summary.set("subtaxitem", accountList.get(0).get("subtaxitem"));
        // An empty deductioncodeId stores null. Otherwise the id is parsed from its key text.
        summary.set("deductioncode", StringUtil.isEmpty(deductioncodeId) ? null : Long.parseLong(deductioncodeId));
        // 计税金额：累计求和所有台账计税金额
        BigDecimal calctaxamount = accountList.stream().map(a -> a.getBigDecimal("calctaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 生成单据编码
        String billno = CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE_INFO, summary, null);
        summary.set("billno", billno);
        // 合计计税金额为负数时生成调整明细
        if (calctaxamount.compareTo(BigDecimal.ZERO) < 0) {
            // A negative total is recorded as an adjustment detail before being zeroed. With
            // -150.00, amount keeps -150.00 and adjustamount stores 150.00.
            insertAdjustDetail(id, orgId, skssqq, skssqz, gathernumber, calctaxamount);
            // 计税金额置为0
            calctaxamount = BigDecimal.ZERO;
            // 记录提示信息
            String message = String.format(ResManager.loadKDString("%s台账数据合计金额存在负数情况，已调整为0。", "YhsTaxSourceServiceHelper_0", "taxc-tcret"), getOrgName((Long) orgId));
            // messages is caller-owned. Because it is a Set, identical texts for the same org are
            // kept once.
            messages.add(message);
        }
        // 凭证号：取第一个不为空的凭证号
        Optional<DynamicObject> voucherno = accountList.stream().filter(a -> StringUtil.isNotEmpty(a.getString("voucherno"))).findFirst();
        // When no row has a voucher number, voucherno is left unset.
        if (voucherno.isPresent()) summary.set("voucherno", voucherno.get().getString("voucherno"));
        // 计税金额
        summary.set("calctaxamount", calctaxamount);
        // 计税依据
        BigDecimal verifybasis;
        // For hdzs taxation, verifyrate comes from the first row. Example: 0.8 × 1000.00 = 800.00,
        // rounded half-up to 2 places. The other taxation values use the total as the basis.
        if (Objects.equals(HDZS, taxation)) {
            BigDecimal verifyrate = accountList.get(0).getBigDecimal("verifyrate");
            // 核定征收比例
            summary.set("verifyrate", verifyrate);
            // 计税依据 = 合计计税金额 × 核定比例，保留两位小数
            verifybasis = verifyrate.multiply(calctaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            verifybasis = calctaxamount;
        }
        summary.set("verifybasis", verifybasis);
        // 征收品目：取第一条台账的征收品目
        DynamicObject taxitem = (DynamicObject) accountList.get(0).get("taxitem");
        summary.set("vouchername", taxitem.getString("name"));
        // 税率：征收品目编码为02001时取征收子目的value，否则取征收品目税率；缴款方式为ydjn时取台账税率
        String number = taxitem.getString("number");
        String taxrate;
        // For taxitem "02001" the rate text comes from the first row's subtaxitem value. Otherwise
        // it comes from the taxitem's own rate.
        if ("02001".equals(number)) {
            DynamicObject subtaxitem = (DynamicObject) accountList.get(0).get("subtaxitem");
            taxrate = subtaxitem.getString("value");
        } else {
            taxrate = taxitem.getString("taxrate");
        }
        // For paytype "ydjn" the first ledger row's own rate overrides both choices above.
        if ("ydjn".equals(paytype)) {
            taxrate = accountList.get(0).getString("taxrate");
        }
        summary.set("taxrate", taxrate);
        // 应纳税额
        BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
        if (taxrate.contains("‰")) {
            taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000));
        }
        // ynse = rate × basis to 2 places. Example: 0.0005 × 800.00 = 0.40.
        BigDecimal ynse = BigDecimalUtil.multiplyObject(taxrateBigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
        summary.set("ynse", ynse);
        //如果抵扣类型为1或者2生成抵扣税额
        if (StringUtil.isNotEmpty(deductioncodeId) && !Objects.equals("0", deductioncodeId)) {
            DynamicObject deduction = (DynamicObject) accountList.get(0).get("deductioncode");
            String deductiontype = deduction.getString("deductiontype");
            switch(deductiontype){
                // Type "1" deducts the whole ynse. Type "2" deducts half rounded half-up, so 0.45
                // gives 0.23. Other types leave deducttax unset.
                case "1":summary.set("deducttax", ynse);break;
                case "2":summary.set("deducttax", ynse.divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP));break;
                default:break;
            }
        }
        return summary;
    }

    private static void insertAdjustDetail(long id, Object orgId, Date skssqq, Date skssqz,
                                           String gathernumber, BigDecimal calctaxamount) {
        // Written to the adjustment entity that getAdjustDetail (by serialno) and
        // getAdjustDetailBySyxxId (by ruleid) read.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("tcret_sycj_adjust_detail"));
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("serialno", gathernumber);
        dynamicObject.set("amount", calctaxamount);
        dynamicObject.set("ruleid", id);
        dynamicObject.set("type", "tcsdtaxsource");
        dynamicObject.set("titlename", ResManager.loadKDString("手工录入调整金额", "YhsTaxSourceServiceHelper_1",
                "taxc-tcret"));
        // amount keeps the signed total, while adjustamount holds its absolute value and
        // totalamount is zero.
        dynamicObject.set("adjustamount", calctaxamount.abs());
        dynamicObject.set("totalamount", BigDecimal.ZERO);
        // Saved immediately rather than with the batch. When reached from gatherTaxSource, this
        // save runs inside that method's new transaction and rolls back with it.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 构建台账附表数据行
     */
    private static DynamicObject createTaxAccountFB(Object orgId, Date skssqq, Date skssqz, Long taxitemId, String gathernumber,
                                                    DynamicObject account, Long taxofficeId, String paytype) {
        // Copies one ledger row into an attachment row. taxitem, taxoffice and paytype come from
        // the group key, and the rest come from the row.
        DynamicObject accountFb = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_ACCOUNT_FB));
        accountFb.set(ORG, orgId);
        accountFb.set("taxitem", taxitemId);
        accountFb.set("subtaxitem", account.get("subtaxitem"));
        String taxLimit;
        // acsb attachment rows keep the ledger row's own period. aqsb rows take the gathering
        // period and a tax limit derived from it.
        if ("acsb".equals(account.getString("declaretype"))) {
            accountFb.set("skssqq", account.getDate("skssqq"));
            accountFb.set("skssqz", account.getDate("skssqz"));
            taxLimit = "single";
        } else {
            accountFb.set("skssqq", skssqq);
            accountFb.set("skssqz", skssqz);
            taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        }
        accountFb.set("voucherno", account.get("voucherno"));
        accountFb.set("vouchername", account.get("vouchername"));
        accountFb.set("vouchernum", account.get("vouchernum"));
        accountFb.set("yjse", account.get("yjse"));
        accountFb.set("taxrate", account.get("taxrate"));
        accountFb.set("voucherdate", account.get("voucherdate"));
        accountFb.set("declaretype", account.getString("declaretype"));
        accountFb.set("taxlimit", taxLimit);
        accountFb.set("taxation", account.get("taxation"));
        accountFb.set("verifyrate", account.get("verifyrate"));
        accountFb.set("calctaxamount", account.get("calctaxamount"));
        accountFb.set("deductioncode", account.get("deductioncode"));
        // 台账附表独有字段
        accountFb.set("taxsourceno", gathernumber);
        // orignalid keeps the ledger row id, which getAccount uses to load the source rows.
        accountFb.set("orignalid", account.get("id"));
        // createtime is the gather time, not the ledger row's creation time.
        accountFb.set("createtime", new Date());
        accountFb.set("taxoffice", taxofficeId);
        accountFb.set("paytype", paytype);
        accountFb.set("accountorg", account.get("accountorg"));
        accountFb.set("bizdimensiontype", account.get("bizdimensiontype"));
        accountFb.set("bizdimensionname", account.get("bizdimensionname"));
        accountFb.set("bizdimensionid", account.get("bizdimensionid"));
        return accountFb;
    }


    /**
     * 获取组织名称
     *
     * @param orgId 组织id
     * @return 组织名称
     */
    private static String getOrgName(Long orgId) {
        // Returns the org name from the taxpayer main record, or an empty string when the lookup
        // fails or has no data.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            return result.getData().getString("orgid.name");
        }
        return "";
    }

    /**
     * 通过涉税信息ID获取来源于台账的涉税信息
     *
     * @param idList
     * @return
     */
    public static DynamicObjectCollection getTaxSource(List<Long> idList) {
        // Only gathered ("fromacc") summaries are returned. User-added or zero-declare rows are
        // excluded even when their id is listed.
        return QueryServiceHelper.query(YHS_TAX_SOURCE_INFO, "id,org,billno,billstatus,datasource,gathernumber,declaretype",
                new QFilter[]{new QFilter("id", QCP.in, idList), new QFilter("datasource", QCP.equals, "fromacc")});
    }

    /**
     * 获取台账附表数据，通过 组织 & 归集批次号
     *
     * @param orgList
     * @param gathernumberList
     * @return
     */
    public static DynamicObjectCollection getAccountFb(List<Long> orgList, List<String> gathernumberList) {
        // Finds attachment rows by org and by taxsourceno, which holds the summary's gathernumber.
        QFilter orgFilter = new QFilter(ORG, QCP.in, orgList);
        QFilter serialnoFilter = new QFilter("taxsourceno", QCP.in, gathernumberList);
        return QueryServiceHelper.query(YHS_TAX_ACCOUNT_FB, "id,org,orignalid,taxsourceno", new QFilter[]{orgFilter, serialnoFilter});
    }

    /**
     * 获取印花税台账数据
     *
     * @param orignalidList
     * @return
     */
    public static DynamicObjectCollection getAccount(List<Long> orignalidList) {
        // Returns only ledger rows whose datasource is "system" among the given ids.
        return QueryServiceHelper.query(YHS_TAX_ACCOUNT, "id,org,serialno", new QFilter[]{new QFilter("id", QCP.in, orignalidList), new QFilter("datasource", QCP.equals, "system")});
    }

    /**
     * 获取拆分调整信息中的台账数据
     *
     * @param serialnoList
     * @return
     */
    public static DynamicObjectCollection getAdjustDetail(List<String> serialnoList) {
        // serialno holds the gathernumber that insertAdjustDetail stored.
        return QueryServiceHelper.query("tcret_sycj_adjust_detail", "id,org,serialno", new QFilter[]{new QFilter("serialno", QCP.in, serialnoList)});
    }

    /**
     * 获取拆分调整信息中的台账数据
     *
     * @param ruleidList
     * @return
     */
    public static DynamicObjectCollection getAdjustDetailBySyxxId(List<Long> ruleidList) {
        // The ids are turned into strings before being matched against ruleid.
        List<String> ruleidStringList = ruleidList.stream().map(Object::toString).collect(Collectors.toList());
        // Only adjustment details with a non-zero adjustamount match, whether positive or
        // negative.
        QFilter qFilter = (new QFilter("adjustamount", QCP.large_than, 0)).or(new QFilter("adjustamount", QCP.less_than, 0));
        return QueryServiceHelper.query("tcret_sycj_adjust_detail", "id,org,serialno,ruleid", new QFilter[]{new QFilter("ruleid", QCP.in, ruleidStringList), qFilter});
    }

    /**
     * 涉税信息唯一性校验
     *
     * @param taxitem
     * @param org          组织
     * @param subtaxitem
     * @param skssqq
     * @param skssqz
     * @param taxation
     * @param deductioncode
     */
    public static DynamicObject isCheckUniqueness(DynamicObject taxitem, DynamicObject org, DynamicObject subtaxitem,
                                                  Date skssqq, Date skssqz, String taxation, DynamicObject deductioncode) {
        // 组织
        QFilter orgFilter = new QFilter(ORG, QCP.equals, org.getLong("id"));
        // 征收品目
        QFilter taxitemFilter = new QFilter("taxitem", QCP.equals, taxitem == null ? 0L : taxitem.getLong("id"));
        // 征收子目
        QFilter subtaxitemFilter = new QFilter("subtaxitem", QCP.equals, subtaxitem == null ? 0L : subtaxitem.getLong("id"));
        // 税款所属期起
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        // 税款所属期止
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        // 征收方式
        QFilter taxationFilter = new QFilter("taxation", QCP.equals, taxation);
        // 抵扣代码
        QFilter deductionFilter = new QFilter("deductioncode", QCP.equals, deductioncode == null ? 0L : deductioncode.getLong("id"));
        // 校验
        return QueryServiceHelper.queryOne(YHS_TAX_SOURCE_INFO, "id", new QFilter[]{orgFilter, taxitemFilter, subtaxitemFilter, skssqqFilter, skssqzFilter, taxationFilter, deductionFilter});
    }
}
