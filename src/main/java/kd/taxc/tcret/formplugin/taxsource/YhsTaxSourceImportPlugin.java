/*
 * Checks one imported row of stamp duty tax source data and fills in derived fields before the
 * interface's default importData receives it. A failed check adds an ImportLog and returns at
 * once, so one blocking error ends the row. The missing declare type, voucher count and period
 * messages are the exception: they are collected and stop the row together later. Rows that pass
 * get tax office, pay type, tax limit, rate, taxation type, verified basis, payable tax and a
 * placeholder bill number written back into the same data map. Any exception is logged and
 * reported as an import log instead of being thrown.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * Import plugin with no fields besides the logger, so each call works only on the row map it is
 * given.
 */
public class YhsTaxSourceImportPlugin implements IImportPlugin {

    private static final Log logger = LogFactory.getLog(YhsTaxSourceImportPlugin.class);

    /**
     * Returns the interface's default importData on every path. The row's outcome is therefore
     * carried by the entries added to importlogs and by the keys this method writes into data, not
     * by the return value.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // 数据格式校验
        try {
            // Reference fields such as org, taxitem, taxoffice and subtaxitem arrive as JSON
            // objects keyed by "number". Text fields arrive as strings.
            JSONObject org = (JSONObject) data.get("org");
            // 校验参数是否正确
            if (org == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写税务组织", "YhsTaxSourceImportPlugin_0", "taxc-tcret", new Object[0])));
                // Without an org nothing later can be looked up, so this check returns at once
                // instead of waiting for the batched check below.
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            String declaretype = (String) data.get("declaretype");
            if (StringUtils.isEmpty(declaretype)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写申报期限类型", "YhsTaxSourceImportPlugin_1", "taxc-tcret", new Object[0])));
            }
            String vouchernumStr = (String) data.get("vouchernum");
            if (StringUtils.isEmpty(vouchernumStr)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写应税凭证数量", "YhsTaxSourceImportPlugin_2", "taxc-tcret", new Object[0])));
            }
            JSONObject taxitem = (JSONObject) data.get("taxitem");
            if (taxitem == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写税目", "YhsTaxSourceImportPlugin_3", "taxc-tcret", new Object[0])));
                // Every rate lookup below depends on the tax item number, so a missing item stops
                // the row immediately.
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            String skssqq = (String) data.get("skssqq");
            if (StringUtils.isEmpty(skssqq)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("税款所属期.开始", "YhsTaxSourceImportPlugin_4", "taxc-tcret", new Object[0])));
            }
            String skssqz = (String) data.get("skssqz");
            if (StringUtils.isEmpty(skssqz)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("税款所属期.结束", "YhsTaxSourceImportPlugin_5", "taxc-tcret", new Object[0])));
            }
            String calctaxamount = (String) data.get("calctaxamount");
            if (StringUtils.isEmpty(calctaxamount)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请填写计税金额", "YhsTaxSourceImportPlugin_6", "taxc-tcret", new Object[0])));
                // The amount is needed for the later BigDecimal arithmetic, so a blank value
                // returns straight away.
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // Catches the messages added without an early return: declare type, voucher count,
            // start period and end period. Example: a row with only the end period blank reaches
            // here with one log and stops.
            if (importlogs.size() > 0) {
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 校验税务组织
            DynamicObject bastaxTaxorg = QueryServiceHelper.queryOne("bastax_taxorg", "org,status,istaxpayer", new QFilter[]{new QFilter("org.number", QCP.equals, org.get("number"))});
            // The org number must match a bastax_taxorg record; its org id is used for every later
            // master data, licence and parameter call.
            if (bastaxTaxorg == null) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("税务组织数据不存在：编码%s", "YhsTaxSourceImportPlugin_7", "taxc-tcret", new Object[0]), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            //判断是否纳税人
            TaxResult<Boolean> taxResult = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(bastaxTaxorg.getLong("org"));
            // Only the success flag of the taxpayer check decides whether the row stops; its
            // message is copied into the log.
            if (!taxResult.isSuccess()) {
                importlogs.add(new ImportLog(taxResult.getMessage()));
                return IImportPlugin.super.importData(data, option, importlogs);
            }

            // 校验当前组织是否已导入许可
            boolean notAuthorize = LicenseCheckServiceHelper.check(bastaxTaxorg.getLong("org"), null, "tcret");
            // A true result from the licence check means the tcret licence is not active for this
            // org, so the row is rejected.
            if (notAuthorize) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s组织的许可尚未激活", "YhsTaxSourceImportPlugin_10", "taxc-tcret", new Object[0]), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // 校验当前组织是否设置零申报
            Boolean parameter = TcretSystemParamUtil.getZeroDeclare(bastaxTaxorg.getLong("org"));
            // Orgs set to zero declaration cannot take imported sources at all.
            if (parameter) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s组织的印花税为零申报，不支持引入", "YhsTaxSourceImportPlugin_11", "taxc-tcret", new Object[0]), org.get("number"))));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(bastaxTaxorg.getLong("org")));

            // The first master data record returned for the org supplies the default tax office
            // and the yhsentity cards used in the periodic checks.
            DynamicObject taxMain = result.getData().get(0);
            // 校验税务机关，未填写时取主档的税务机关
            JSONObject taxoffice = (JSONObject) data.get("taxoffice");
            // With no tax office on the row, the master data's office is filled in and pay type is
            // bdjn, because the source then belongs to the org's own office.
            if (taxoffice == null) {
                taxoffice = new JSONObject();
                taxoffice.put("importprop", "number");
                taxoffice.put("number", taxMain.getString("taxoffice.number"));
                data.put("taxoffice", taxoffice);
                data.put("paytype", "bdjn");
            } else {
                // A supplied tax office must exist in bastax_taxorgan and have enable equal to
                // "1".
                DynamicObject bastaxTaxorgan = QueryServiceHelper.queryOne("bastax_taxorgan", "enable", new QFilter[]{new QFilter("number", QCP.equals, taxoffice.get("number"))});
                if (bastaxTaxorgan == null) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("税务机关数据不存在：编码%s", "YhsTaxSourceImportPlugin_12", "taxc-tcret", new Object[0]), taxoffice.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                if (!"1".equals(bastaxTaxorgan.get("enable"))) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("税务机关未启用：编码%s", "YhsTaxSourceImportPlugin_13", "taxc-tcret", new Object[0]), taxoffice.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // Pay type compares the supplied office with the master data found by org number:
                // same office gives bdjn, a different one gives ydjn. If no master data is
                // returned, paytype is left unset.
                DynamicObject orgResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number")).getData();
                if (orgResult != null) {
                    if (taxoffice.getString("number").equals(orgResult.getString("taxoffice.number"))) {
                        data.put("paytype", "bdjn");
                    } else {
                        data.put("paytype", "ydjn");
                    }
                }

            }
            DynamicObjectCollection yhsentity = taxMain.getDynamicObjectCollection("yhsentity");
            // A non-numeric voucher count or an unparsable date throws here, and the catch block
            // turns that into an import log.
            Integer vouchernum = Integer.parseInt(vouchernumStr);
            Date skssqqDate = DateUtils.stringToDate(skssqq);
            Date skssqzDate = DateUtils.stringToDate(skssqz);
            String taxitemNumber = taxitem.getString("number");
            // 校验印花税税目是否配置
            DynamicObject taxitemObj = new DynamicObject();
            // 按期填写时需要符合税种认定卡片中的缴纳期即可，根据税目编码/名称确认
            if ("aqsb".equals(declaretype)) {
                // Periodic (aqsb) rows must match a stamp duty card in the master data by its
                // taxrate.number.
                List<DynamicObject> collect = yhsentity.stream().filter(s -> taxitemNumber.equals(s.get("taxrate.number"))).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s在印花税税种卡片中不存在", "YhsTaxSourceImportPlugin_14", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // Picks the first matching card that is aqsb and whose effectivedate is on or
                // before the period start, with either no expirydate or an expirydate on or after
                // the period end.
                Optional<DynamicObject> first = collect.stream().filter(s -> skssqqDate.compareTo(s.getDate("effectivedate")) >= 0 && (s.getDate("expirydate") == null || skssqzDate.compareTo(s.getDate("expirydate")) <= 0) && "aqsb".equals(s.getString("declaretype"))).findFirst();
                if (!first.isPresent()) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的按期申报%s数据", "YhsTaxSourceImportPlugin_15", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                taxitemObj = first.get();
                // The card's period code must fit the given start and end dates, for example a
                // monthly card with a full quarter would fail if the helper rejects that range.
                boolean validDateRange = DateUtils.validDateRange(taxitemObj.getString("period"), skssqqDate, skssqzDate);
                if (!validDateRange) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("税目%s的税款所属期起止与印花税税种卡片中的缴纳期限不符", "YhsTaxSourceImportPlugin_16", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                //验证计税金额要大于等于0
                if (BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount)) > 0) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("计税金额需要大于等于0", "YhsTaxSourceImportPlugin_17", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }

                // The card's period and verified rate are copied onto the row; hdrate is used
                // again below when taxation becomes hdzs.
                data.put("taxlimit", taxitemObj.get("period"));
                data.put("verifyrate", taxitemObj.get("hdrate"));
            }

            // 校验按次申报的税目
            String voucherdate = (String) data.get("voucherdate");
            // Per-occurrence (acsb) rows are checked against the tax rate table instead of the
            // master data cards.
            if ("acsb".equals(declaretype)) {
                // The rate table version defaults to 001 and switches to 002 when the period end
                // is on or after the fixed cutoff date.
                QFilter numberFilter = new QFilter("number", QCP.equals, "001");

                // 税款所属期止不早于2022-06-30时取002，否则取001
                if (skssqzDate.compareTo(DateUtils.stringToDate("2022-06-30")) >= 0) {
                    numberFilter = new QFilter("number", QCP.equals, "002");
                }
                // 按次申报的，税目编码必须存在 tpo_tcsd_taxrate --应税凭证(印花税)
                QFilter subNumberFilter = new QFilter("entryentity.subnumber", QCP.equals, taxitemNumber);
                if (!QueryServiceHelper.exists("tpo_tcsd_taxrate", new QFilter[]{numberFilter, subNumberFilter})) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s在印花税税目表中不存在", "YhsTaxSourceImportPlugin_18", "taxc-tcret", new Object[0]), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 按次申报的，税款所属期起、止日期相同
                if (!skssqq.equals(skssqz)) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("按次申报的税目，税款所属期起止日期应相同", "YhsTaxSourceImportPlugin_19", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 按次申报的，应税凭证立日期等于税款所属期（结束）
                if (StringUtils.isNotEmpty(voucherdate) && !skssqz.equals(voucherdate)) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("按次申报的税源数据的应税凭证书立日期需要与所属税期保持一致，请修改", "YhsTaxSourceImportPlugin_20", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                data.put("taxlimit", "single");
                //验证计税金额要大于0
                if (BigDecimal.ZERO.compareTo(new BigDecimal(calctaxamount)) >= 0) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("按次申报，计税金额需大于0", "YhsTaxSourceImportPlugin_21", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }
            // 查税目id
            DynamicObject taxItemBase = QueryServiceHelper.queryOne("tpo_tcsd_taxrateentrytree", "id,taxrate,name", new QFilter[]{new QFilter("number", QCP.equals, taxitemNumber)});
            //税目编码为02001(产权转移书据),赋值子目，子目为产权转移数据子目，则税率为子目的比率值
            String vouchername = (String) data.get("vouchername");
            if (StringUtils.isEmpty(vouchername)) {
                data.put("vouchername", taxItemBase.get("name"));
            }
            data.put("taxrate", taxItemBase.get("taxrate"));
            JSONObject subtaxitem = (JSONObject) data.get("subtaxitem");
            // Item 02001 cannot be imported without a sub-item, because its rate comes from the
            // sub-item.
            if ("02001".equals(taxitemNumber) && subtaxitem == null) {
                importlogs.add(new ImportLog(ResManager.loadKDString("产权转移数据的子目不能为空", "YhsTaxSourceImportPlugin_22", "taxc-tcret", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            DynamicObject subtaxitemObj = null;
            if (subtaxitem != null) {
                // A supplied sub-item must exist, and its parent entry's number must equal the tax
                // item number, so a sub-item belonging to another item is refused.
                subtaxitemObj = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "id,number,parent,value", new QFilter[]{new QFilter("number", QCP.equals, subtaxitem.get("number"))});
                if (subtaxitemObj == null) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s在印花税子目表中不存在", "YhsTaxSourceImportPlugin_23", "taxc-tcret", new Object[0]), subtaxitem.get("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 校验子目与税目是否匹配
                DynamicObject queryOne = QueryServiceHelper.queryOne("tpo_tcsd_bizdef_entry", "number", new QFilter[]{new QFilter("id", QCP.equals, subtaxitemObj.get("parent"))});
                if (queryOne == null || !taxitemNumber.equals(queryOne.get("number"))) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("子目与税目不匹配，子目%1$s不属于税目%2$s", "YhsTaxSourceImportPlugin_24", "taxc-tcret", new Object[0]), subtaxitem.get("number"), taxitemNumber)));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
                // 产权转移数据
                if ("02001".equals(taxitemNumber)) {
                    // Only for item 02001 does the sub-item's value replace the rate taken from
                    // the tax item.
                    data.put("taxrate", subtaxitemObj.get("value"));
                }
            }
            if (StringUtils.isEmpty(voucherdate)) {
                data.put("voucherdate", skssqz);
            }
            // 税源归并类型
            String taxation = "aqhz";
            // The declare type test runs first, so isverify is read only from a card matched in
            // the periodic branch. Per-occurrence rows always stay aqhz.
            if ("aqsb".equals(declaretype) && taxitemObj.getBoolean("isverify")) {
                taxation = "hdzs";
            }
            data.put("taxation", taxation);
            data.put("datasource", "import");
            // 核定征税核定计税依据=计税金额*核定征收率
            BigDecimal verifybasis = new BigDecimal(calctaxamount);
            if ("hdzs".equals(taxation)) {
                verifybasis = verifybasis.multiply(taxitemObj.getBigDecimal("hdrate")).setScale(2, RoundingMode.HALF_UP);
            }
            data.put("verifybasis", verifybasis.toString());
            //应纳税额 = 核定计税依据*税率
            String taxrate = (String) data.get("taxrate");
            if (StringUtils.isNotEmpty(taxrate)) {
                String replace = taxrate.replace("‰", "");
                BigDecimal bigDecimal = new BigDecimal(replace);
                if (taxrate.contains("‰")) {
                    bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
                }
                BigDecimal multiply = bigDecimal.multiply(verifybasis == null ? BigDecimal.ZERO : verifybasis).setScale(2, RoundingMode.HALF_UP);
                data.put("ynse", multiply.toString());
            }
            JSONObject deductioncode = (JSONObject) data.get("deductioncode");
            DynamicObject deductionObj = null;
            // A deduction code, when given, must exist in tpo_taxdeduction under the stamp duty
            // category; its id is used in the duplicate filter.
            if (deductioncode != null) {
                QFilter q1 = new QFilter("number", QCP.equals, deductioncode.getString("number"));
                QFilter q2 = new QFilter("taxcategory", QCP.equals, BaseTaxCategory.YHS);
                deductionObj = QueryServiceHelper.queryOne("tpo_taxdeduction", "id", new QFilter[]{q1, q2});
                if (deductionObj == null) {
                    importlogs.add(new ImportLog(String.format(ResManager.loadKDString("减免政策代码%s不存在", "YhsTaxSourceImportPlugin_25", "taxc-tcret", new Object[0]), deductioncode.getString("number"))));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }
            // Counterparty fields only apply to a single voucher. Example: a count of 3 clears all
            // three fields, while a count of 0 or 1 keeps them.
            if (!(vouchernum.intValue() == 1) && !(vouchernum.intValue() == 0)) {
                // 应税凭证数量大于1时，对方主体字段为空值
                data.put("dfslrmc", null);
                data.put("dfslrnssbh", null);
                data.put("dfslrsjje", null);
            } else if ((data.get("dfslrmc") != null || data.get("dfslrnssbh") != null || data.get("dfslrsjje") != null)
                    && (data.get("dfslrmc") == null || data.get("dfslrnssbh") == null || data.get("dfslrsjje") == null)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("对方书立人名称、对方书立人纳税识别号（统一社会信用代码）、对方书立人涉及金额需要同时填写",
                        "YhsTaxSourceImportPlugin_26", "taxc-tcret", new Object[0])));
                return IImportPlugin.super.importData(data, option, importlogs);
            }
            // Only periodic sources are checked for duplicates. Sources with the same org, item,
            // sub-item, taxation, period, deduction, declare type and tax office count as the same
            // source.
            if ("aqsb".equals(declaretype)) {
                // 相同数据不允许重复导入
                QFilter q1 = new QFilter("org", QFilter.equals, bastaxTaxorg.get("org"));
                QFilter q2 = new QFilter("taxitem", QFilter.equals, taxItemBase.get("id"));
                // A missing sub-item or deduction is matched as id 0L, so a source without one
                // only collides with stored sources that also have none.
                QFilter q3 = new QFilter("subtaxitem", QFilter.equals, 0L);
                if (subtaxitemObj != null) q3 = new QFilter("subtaxitem", QFilter.equals, subtaxitemObj.get("id"));
                QFilter q4 = new QFilter("taxation", QFilter.equals, taxation);
                QFilter q5 = new QFilter("skssqq", QFilter.equals, skssqqDate);
                QFilter q6 = new QFilter("skssqz", QFilter.equals, skssqzDate);
                QFilter q7 = new QFilter("deductioncode", QFilter.equals, 0L);
                if (deductionObj != null) q7 = new QFilter("deductioncode", QFilter.equals, deductionObj.get("id"));
                QFilter q8 = new QFilter("declaretype", QFilter.equals, "aqsb");
                // The tax office here is either the one supplied on the row or the master data
                // default filled in above.
                QFilter q9 = new QFilter("taxoffice.number", QFilter.equals, taxoffice.getString("number"));
                if (QueryServiceHelper.exists("tcret_yhs_tax_source_info", new QFilter[]{q1, q2, q3, q4, q5, q6, q7, q8, q9})) {
                    importlogs.add(new ImportLog(ResManager.loadKDString("税源已存在，请直接修改已有的税源数据，不支持新增重复税源", "YhsTaxSourceImportPlugin_27", "taxc-tcret", new Object[0])));
                    return IImportPlugin.super.importData(data, option, importlogs);
                }
            }
            // Placeholder bill number shown until a declaration form is generated for this source.
            data.put("sbbbillno", ResManager.loadKDString("未生成申报表", "YhsTaxSourceImportPlugin_28", "taxc-tcret", new Object[0]));
        } catch (Exception e) {
            logger.error("yhs taxsource import param error:", e);
            importlogs.add(new ImportLog(e.getMessage() == null ? e.getClass().getName() : e.getMessage()));
        }
        return IImportPlugin.super.importData(data, option, importlogs);
    }
}
