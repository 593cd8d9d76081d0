/*
 * Finds existing tax drafts, checks that an organization has a usable tax plan, and builds draft
 * detail rows by running calculation engines over a list of period items. getDataByRunEngine picks
 * an engine for each item, turns the engine's source records into detail rows, and then folds the
 * relief amounts that addXgm produces back into the base rows. getXxwlqyDate derives the overall
 * period of a declaration list and returns it only when the organization's change record for that
 * span meets the taxpayer and register-type conditions. The static GTGSH and ITEM_MAP tables are
 * fixed at class load and are only read afterwards.
 */
package kd.taxc.tcret.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxplan.TaxcTaxPlanServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public class DraftServiceHelpler implements TcretDraftConstant {
    /**
     * Register-type numbers that keep getXxwlqyDate from returning a period even when the taxpayer
     * type is "ybnsr".
     */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));
    /**
     * Lookup table handed unchanged to addXgm for every non-ccs item in getDataByRunEngine.
     */
    private static final Map<String, Long> ITEM_MAP = new HashMap<>();
    static {
        ITEM_MAP.put("xgmnsr", 789806550519688192L);
        ITEM_MAP.put("gtgsh", 1381170168142543875L);
        ITEM_MAP.put("xxwlqy", 1381170168142542852L);
    }
    /**
     *
     * @param entityName 草稿实体名
     * @param orgId 组织
     * @param accountOrgId 上报主体
     * @param taxofficeId 税局
     * @param collectionDate 入库月份
     * @return
     */
    public static DynamicObject queryDraft(String entityName, Long orgId, Long accountOrgId
            , Long taxofficeId, Date collectionDate) {
        QFilter q1 = new QFilter("org", "=", orgId);
        QFilter q2 = new QFilter("accountorg", "=", accountOrgId);
        QFilter q3 = new QFilter("taxoffice", "=", taxofficeId);
        // The draft matches on the whole calendar month, not the exact date: a collectionDate of
        // 15 March matches any draft dated from 1 March to 31 March.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(collectionDate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(collectionDate);
        QFilter q4 = new QFilter("collectiondate", ">=", firstDateOfMonth).and(new QFilter("collectiondate", "<=", lastDateOfMonth));
        return QueryServiceHelper.queryOne(entityName, "id", new QFilter[] {q1, q2, q3, q4});
    }


    /**
     * 校验计税方案
     * @param view
     * @param id
     * @param category
     * @return
     */
    public static boolean check(IFormView view, long id, Long category){
        // Only the first plan returned is examined, so any later plans for the same org and
        // category never affect the result.
        List<DynamicObject> data = (List<DynamicObject>) TaxcTaxPlanServiceHelper.queryTaxPlanByOrgIdAndTaxcategory(id, category).getData();
        if(data.size() == 0 || "0".equals(data.get(0).getString("enable"))) {
            if(view != null) {
                view.showErrorNotification(ResManager.loadKDString("请前往“计税方案设置”维护“计税方案”及其“共享方案”。", "DraftServiceHelpler_0", "taxc-tcret", new Object[0]));
            }
            return false;
        }
        if(!CollectionUtils.isEmpty(data)) {
            DynamicObject entry = data.get(0);
            String taxdimension = entry.getString("taxdimension");//计税维度
            // The plan's tax dimension string must contain "1"; for example, "2" is rejected with
            // the same notification as a missing or disabled plan.
            if (!taxdimension.contains("1")) {
                if (view != null) {
                    view.showErrorNotification(ResManager.loadKDString("请前往“计税方案设置”维护“计税方案”及其“共享方案”。", "DraftServiceHelpler_0", "taxc-tcret", new Object[0]));
                }
                return false;
            }
        }

        return true;
    }
    public static List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, String entityName, Long orgid, Long taxofficeId, Date collectionDate, String taxtype,String isxxwlqy) {
        // The entity-specific engine serves every non-ccs item, while the ccs engine is built once
        // and serves every item whose own taxtype starts with "ccs".
        AbstractEngine abstractEngine = DraftCalculateServiceFactory.getService(entityName);
        CcsEngineServiceImpl ccsEngineServiceImpl = new CcsEngineServiceImpl();
        List<DynamicObject> detailList = new ArrayList<>(8);
        DynamicObject taxorg = (DynamicObject) TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        // Read once per call and shared by the models of all items.
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);
        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");
            Date skssqz = item.getDate("skssqz");
            String itemTaxtype = item.getString("taxtype");
            // Looked up for each item's own period; it is used later only when choosing the
            // reliefPolicy for non-ccs items.
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz,true);
            EngineModel model = new EngineModel(taxorg.getString("id"), DateUtils.format(skssqq), DateUtils.format(skssqz));
            String taxlimit = item.getString("taxlimit");
            model.addCustom("taxlimit", taxlimit);
            model.addCustom("declaremonth", collectionDate);
            model.addCustom("taxoffice", String.valueOf(taxofficeId));
            model.addCustom("sbbid", 0L);
            model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
            // The engine choice follows the item's taxtype, but the non-ccs path resolves its
            // FcsTypeEnum from the method's taxtype argument.
            DynamicObject[] sourceObjects = itemTaxtype.startsWith("ccs") ?
                    ccsEngineServiceImpl.queryData(model, CcsTypeEnum.getByTaxType(itemTaxtype)) :
                    abstractEngine.queryData(model, FcsTypeEnum.getByTaxType(taxtype));

            List<DynamicObject> dynamicObjects = new ArrayList<>();
            List<DynamicObject> originalList = new ArrayList<>();
            for (DynamicObject sourceObject : sourceObjects) {
                List<DynamicObject> dynamicObjectList = itemTaxtype.startsWith("ccs") ?
                        Collections.singletonList(ccsEngineServiceImpl.initialObj(sourceObject, CcsTypeEnum.getByTaxType(itemTaxtype), model)) :
                        abstractEngine.initialObj(taxorg, sourceObject, FcsTypeEnum.getByTaxType(taxtype), model);
                if (null != dynamicObjectList) {
                    // This test uses the method's taxtype, not the item's, so sourceid is set on
                    // every row whenever the argument does not start with "ccs".
                    if (!taxtype.startsWith("ccs")) {
                        dynamicObjectList.forEach(d -> d.set("sourceid", sourceObject));
                    }
                    dynamicObjects.addAll(dynamicObjectList);
                    // The same row objects go into both lists; addXgm later works on
                    // dynamicObjects, and only originalList is returned.
                    originalList.addAll(dynamicObjectList);
                }

            }
            if (!itemTaxtype.startsWith("ccs")) {
               // 如果为“1” 优先认定为小微企业 如果为0/空，改为从优惠中获取
                if ("1".equals(isxxwlqy)) {
                    model.addCustom("reliefPolicy", "xxwlqy");
                } else if ("0".equals(isxxwlqy) || "".equals(isxxwlqy)) {
                    if ("xxwlqy".equals(reliefPolicyType)) {
                        model.addCustom("reliefPolicy", "");
                    } else {
                        model.addCustom("reliefPolicy", reliefPolicyType);
                    }
                } else {
                    model.addCustom("reliefPolicy", reliefPolicyType);
                }

                abstractEngine.addXgm(model, dynamicObjects, FcsTypeEnum.getByTaxType(taxtype),ITEM_MAP);
                // Rows flagged isxgm are grouped by org, number and formatted period start and
                // end; the key is a plain concatenation with no separator.
                Map<String, List<DynamicObject>> isxgm = dynamicObjects.stream().filter(e -> e.getBoolean("isxgm")).collect(Collectors.groupingBy(e -> e.getString("org") + e.getString("number") + DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));
                for (DynamicObject object : originalList) {
                    List<DynamicObject> dynamicObjectList = isxgm.get(object.getString("org") + object.getString("number") + DateUtils.format(object.getDate("skssqq")) + DateUtils.format(object.getDate("skssqz")));
                    if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                        // Each base row gains the total currentjmamount of its matching isxgm
                        // rows: a base of 100 with matches of 20 and 30 becomes 150.
                        BigDecimal sumCurrentjmamount = dynamicObjectList.stream().map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        object.set("currentjmamount", object.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
                    }
                }
            }
            // Only the base rows are returned, with the matching isxgm amounts already added into
            // them.
            detailList.addAll(originalList);
        }

        return detailList;
    }

    public static HashMap<String,Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection,DynamicObject taxMainInfo,DynamicObject taxOrg) {
        // The list must not be empty; start and end widen to the earliest skssqq and the latest
        // skssqz. For example, periods 1 Jan–31 Mar and 1 Apr–30 Jun give 1 Jan–30 Jun.
        Date start = declareQueryCollection.get(0).getDate("skssqq");
        Date end = declareQueryCollection.get(0).getDate("skssqz");
        for (DynamicObject dynamicObject : declareQueryCollection) {
            if (dynamicObject.getDate("skssqq").before(start)) {
                start = dynamicObject.getDate("skssqq");
            }
            if (dynamicObject.getDate("skssqz").after(end)) {
                end = dynamicObject.getDate("skssqz");
            }
        }
        String orgId = taxOrg.getString("id");
        // With no change record for the span, the method returns an empty map.
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId,start,end);
        // 在对应的期间内是否存在一般纳税人
        if(dynamicObject != null){
            String taxpayertype = dynamicObject.getString("taxpayertype");
            if(taxMainInfo == null){
                taxMainInfo = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }
            // When no main info is found, the register type is "", which is not in GTGSH and so
            // does not block the result.
            String registertype = taxMainInfo!=null ? taxMainInfo.getString("registertype.number") : "";
            // The span is returned only for taxpayer type "ybnsr" with a register type outside
            // GTGSH; callers detect every other case by the map being empty.
            if("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)){
                HashMap<String,Date> map = new HashMap<>();
                map.put("skssqq",start);
                map.put("skssqz",end);
                return map;
            }
        }
        return new HashMap<>();
    }

    /**
     * 币别（id 为 1）
     * @return
     */
    public static DynamicObject getCurrency() {
        return BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
    }
}
