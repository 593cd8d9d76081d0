/*
 * Builds the list of stamp-tax declarations an organisation still owes on a given date, as one map
 * per organisation, tax office and tax period. The public entry first narrows the licensed
 * organisations to those with stamp tax enabled and loads each one's main tax office and
 * zero-declare setting. It then adds per-occasion items from unfiled tax-source rows, followed by
 * per-period items for every tax limit. Per-period items take their offices from queryPrepay,
 * which starts with the main office and, when prepayment is on, adds offices from approved
 * prepayment bills and project accounts.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.enums.TcretTaxSource;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;
import kd.taxc.tcret.common.utils.YhsUtils;

public class YhsDeclareTaxableListServiceImpl implements DeclareTaxableListService {
    private static final String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAQ.getEntryEntity();

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        // 根据税种类型过滤
        List<Long> enableOrgList = TaxBaseDataUtils.filterEnableOrgsByTaxType( new ArrayList<>(licenseMap.keySet()), "yhs");
        // 查询主信息获取主管税务机关id<组织id,税务机关id>
        Map<Long, Long> taxauthorityMap = new HashMap<>();
        // Org-to-main-office map used only by the per-period path. An organisation missing from
        // the result has no entry, so queryPrepay later puts a null office into its set.
        TaxResult<List<DynamicObject>> mainByOrgIds = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(enableOrgList);
        if (mainByOrgIds.isSuccess() && EmptyCheckUtils.isNotEmpty(mainByOrgIds.getData())) {
            List<DynamicObject> mainByOrgIdsData = mainByOrgIds.getData();
            for (DynamicObject taxmain : mainByOrgIdsData) {
                taxauthorityMap.put(taxmain.getLong("taxorg.id"), taxmain.getLong("taxoffice.id"));
            }
        }
        // Zero-declare setting per enabled organisation, keyed by org id. The two builders read it
        // with opposite tests.
        Map<Long, Object> zeroDeclareMap = (Map<Long, Object>) SystemParamUtil.getAppParameterBatch("tcret", "zerodeclare", enableOrgList);
        List<Map<String, Object>> result = new ArrayList<>();
        // 按次申报
        buildYhsACDeclareItem(result, declareDate, taxauthorityMap, enableOrgList, licenseMap, zeroDeclareMap);
        // 按各纳税期限构建按期申报数据
        for (String taxLimit : TaxConstant.TAX_LIMITS) {
            // Each tax limit gets its own call, so the prepay map and the item mapping are queried
            // again for every limit.
            buildYhsAQDeclareItem(result, declareDate, taxauthorityMap, enableOrgList, taxLimit, licenseMap, zeroDeclareMap);
        }
        return result;
    }

    private void buildYhsACDeclareItem(List<Map<String, Object>> result, Date declareDate, Map<Long, Long> taxauthorityMap, List<Long> enableOrgList, Map<Long, Boolean> licenseMap, Map<Long, Object> zeroDeclareMap) {
        // 税源数据过滤条件
        // 1、申报类型：按次申报 2、申报表id为0 3、税款所属期止小于等于申报日期当天 4、isxgm为0
        QFilter q1 = new QFilter("declaretype", "=", "acsb");
        QFilter q2 = new QFilter("sbbid", "=", 0L);
        // DateUtils.getDayLast makes the bound cover all of the declare day, not just its
        // midnight.
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(declareDate));
        QFilter q4 = new QFilter("isxgm", "=", "0");
        // 只取启用组织
        QFilter enableOrgFilter = new QFilter("org", QCP.in, enableOrgList);
        //去除重复数据
        DataSet dataSet = QueryServiceHelper.queryDataSet(YhsDeclareTaxableListServiceImpl.class.getName(), TCRET_YHS_TAX_SOURCE_INFO, "org,taxoffice", new QFilter[]{enableOrgFilter, q1, q2, q3, q4}, null).distinct();
        // 遍历结果集并生成结果map
        for (Row row : dataSet) {
            Long orgId = row.getLong("org");
            // Only organisations whose license entry is exactly FALSE continue; TRUE or a missing
            // entry is skipped.
            if(!Boolean.FALSE.equals(licenseMap.get(orgId))) {
                continue;
            }
            // The zero-declare setting must also be exactly FALSE for a per-occasion item to be
            // built.
            if(!Boolean.FALSE.equals(zeroDeclareMap.get(orgId))) {
                continue;
            }
            TaxableListDto taxableListDto = new TaxableListDto();
            taxableListDto.setTaxcatetory(TaxableListEnum.YHS.getBaseTaxId());
            taxableListDto.setOrg(row.getLong("org"));
            // 取税源的主管税务机关
            taxableListDto.setTaxauthority(row.getLong("taxoffice"));
            // Per-occasion items use the declare date as start, end and month of the period.
            taxableListDto.setSkssqq(declareDate);
            taxableListDto.setSkssqz(declareDate);
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
    }

    private void buildYhsAQDeclareItem(List<Map<String, Object>> result, Date declareDate, Map<Long, Long> taxauthorityMap,
                                       List<Long> enableOrgList, String taxLimit, Map<Long, Boolean> licenseMap, Map<Long, Object> zeroDeclareMap) {
        /**
         * 按期申报：所属期内有有效税目的组织生成应申报数据
         */
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declareDate, taxLimit);
        // 组织下各税目是否预缴
        Map<Long, Map<String, Boolean>> orgprepaymap = YhsAccountServiceHelper.createOrgPrepayMap(enableOrgList);
        DynamicObjectCollection taxitemMappingCollection = QueryServiceHelper.query("tcret_taxitem_mapping",
                "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,orgentryentity.orgid",
                new QFilter[]{new QFilter("orgentryentity.orgid", QCP.in, enableOrgList),
                        new QFilter("enable","=","1")});

        // A null map means this tax limit has no period due on the declare date, so it adds
        // nothing.
        if (skssqzMap != null) {
            // 税款所属期起止
            Date skssqq = (Date) skssqzMap.get("skssqq");
            Date skssqz = (Date) skssqzMap.get("skssqz");
            // 查询组织的印花税税种信息
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(enableOrgList);
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                for (DynamicObject taxMain : taxResult.getData()) {
                    // 筛选当前所属期内有效的税目
                    List<DynamicObject> yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity").stream()
                            .filter(d -> YhsUtils.isValidate(d, skssqq, skssqz, "aqsb", taxLimit)).collect(Collectors.toList());
                    Long orgId = taxMain.getLong("taxorg.id");
                    for (DynamicObject yhsEntity : yhsEntitys) {
                        String tnumber = yhsEntity.getString("taxrate.number");
                        // One row is added per valid item and office. An organisation with two
                        // valid items that both resolve to its main office gets two identical
                        // rows.
                        Set<Long> taxoffices=queryPrepay(orgId, skssqq, skssqz, taxauthorityMap, orgprepaymap, taxitemMappingCollection, tnumber);
                        for (Long taxoffice:taxoffices) {
                            // Drops the null that appears when the organisation has no main
                            // office, and any zero id.
                            if(taxoffice == null || taxoffice == 0){
                                continue;
                            }
                            // A row is kept when the license entry is FALSE or zero-declare is
                            // TRUE. It is skipped only when neither holds.
                            if(!Boolean.FALSE.equals(licenseMap.get(orgId)) && !Boolean.TRUE.equals(zeroDeclareMap.get(orgId))) {
                                continue;
                            }
                            TaxableListDto taxableListDto = new TaxableListDto();
                            taxableListDto.setTaxcatetory(TaxableListEnum.YHS.getBaseTaxId());
                            //主组织
                            taxableListDto.setOrg(orgId);
                            taxableListDto.setTaxauthority(taxoffice);
                            taxableListDto.setSkssqq(skssqq);
                            taxableListDto.setSkssqz(skssqz);
                            // 申报月份
                            taxableListDto.setMonth(declareDate);
                            result.add(taxableListDto.transformToMap());
                        }
                    }
                }

            }
        }
    }

    /**
     * 查询税目对应的税务机关：主管税务机关，开启预缴参数时再加上预缴项目账簿中的税务机关
     */
    private static Set<Long> queryPrepay(Long orgid, Date skssqq, Date skssqz, Map<Long, Long> taxauthorityMap, Map<Long, Map<String, Boolean>> orgprepaymap, DynamicObjectCollection taxitemMappingCollection, String tnumber) {

        Set<Long> taxoffice=new HashSet<Long>();
        // The main office always goes in first, even when it is null.
        taxoffice.add(taxauthorityMap.get(orgid));
        // 未开启预缴参数时只取主管税务机关
        boolean parameter = SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", orgid);
        // Prepayment parameter off means only the main office is returned.
        if(parameter==false){
            return taxoffice;
        }
        // Looks further only when the prepay map marks this item number as prepaid for the
        // organisation.
        if(orgprepaymap.get(orgid).containsKey(tnumber) && orgprepaymap.get(orgid).get(tnumber)){
            // Takes the first mapping row for this organisation and item number. Its
            // pre-collection item decides which prepayment types count.
            Optional<DynamicObject> generalOption = taxitemMappingCollection.stream().filter(a -> a.getLong("orgentryentity.orgid")==orgid
                    && a.get("entryentity.taxitem.number").equals(tnumber)).findFirst();
            if (generalOption.isPresent()) {
                String precollectitem = generalOption.get().getString("entryentity.precollectitem");
                List<String> prepaytype = YhsPrepayTypeEnum.getTypeByItem(precollectitem);
                queryPrepayTaxoffice(orgid, skssqq, skssqz, prepaytype, taxoffice);
            }
        }

        return taxoffice;
    }

    /**
     * 查询所属期内已审核的预缴申报单，取对应预缴项目账簿中的税务机关
     */
    private static void queryPrepayTaxoffice(Long orgid, Date skssqq, Date skssqz, List<String> prepaytype, Set<Long> taxoffice) {
        // Months spanned by the period, turned into dates so each can be matched as a single-month
        // period.
        List<String> monthBetween = DateUtils.getMonthBetween(skssqq, skssqz,"yyyy-MM-dd");
        List<Date> monthList = monthBetween.stream().map(m->DateUtils.stringToDate(m)).collect(Collectors.toList());
        // Only bills of this organisation with status C qualify.
        QFilter filter = new QFilter("org", QCP.equals,orgid).and("billstatus", QCP.equals,"C");
        QFilter timefilter = new QFilter("skssqq", QCP.equals,skssqq).and("skssqz", QCP.equals,skssqz);
        // Alongside the exact period, each month from its first date to
        // DateUtils.getLastDateOfMonth2 of it is offered as an alternative. A quarter can then
        // match a quarterly bill or any of its monthly bills.
        monthList.forEach(s->timefilter.or(new QFilter("skssqq",QCP.equals,s).and("skssqz",QCP.equals,DateUtils.getLastDateOfMonth2(s))));
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill", 
                "sbbid,declareserialno", 
                new QFilter[]{filter, timefilter});
        // With no matching bills, the office set is left as the caller passed it.
        if(prepayDeclareQuery!=null && prepayDeclareQuery.size()>0) {
            List<String> declareserialnoList = prepayDeclareQuery.stream().map(p -> p.getString("declareserialno")).collect(Collectors.toList());
            // Accounts are matched on the bills' serial numbers and the allowed prepayment types.
            // The tax type is the localized stamp-tax name loaded through ResManager.
            QFilter accountFilter = new QFilter("orgid", QCP.equals, orgid).and(new QFilter("declareserialno", QCP.in, declareserialnoList)).
                    and(new QFilter("prepaytype", QCP.in,prepaytype)).
                    and(new QFilter("entryentity.taxtype", QCP.equals, ResManager.loadKDString("印花税", "YhsDeclareTaxableListServiceImpl_0",
                    "taxc-tcret", new Object[0])));
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account",
                    "orgid,taxoffice,prepaytype,declareserialno",
                    new QFilter[]{accountFilter});
            if (prepayAccount != null && prepayAccount.size() > 0) {
                // Only positive office ids are added. The set removes offices already present,
                // such as the main office.
                Set<Long> prepaytaxoffice = prepayAccount.stream().filter(d -> d.getLong("taxoffice") > 0).map(s -> s.getLong("taxoffice")).collect(Collectors.toSet());
                taxoffice.addAll(prepaytaxoffice);
            }
        }
    }
}
