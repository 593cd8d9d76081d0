/*
 * Checks declaration drafts against the underlying tax records of a declaration.
 * getDraftDynamicObjectMap loads the drafts with billstatus C for each tax type, limited to one
 * org, one tax office and one calendar month. checkDraftData passes that map to getNoDraftList,
 * which matches each draft entry to a base record by period and a match field, copies the draft
 * values onto the record, saves, and lists the records that have no draft. It then passes the map
 * to getDifferentDrafIsxxwlqy, which lists drafts whose isxxwlqy flag disagrees with the caller's.
 * getDraftTaxTypes narrows declared tax types to those that TcretDraftEnum lists.
 */
package kd.taxc.tcret.business.draft;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxplan.TaxcTaxPlanServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretDraftEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * @Description 申报草稿服务类
 */
public class DraftDateService {
    /**
     * @see TcretDraftEnum
     *
     * key taxType
     * value dynamicObjects
     *
     * @param orgId 核算组织id
     * @param taxOffice 主管税务机关id
     * @param declareDate 申报所属月
     * @return 税种与已审核申报底稿的映射
     */
    public static Map<String, DynamicObject[]> getDraftDynamicObjectMap(Long orgId, Long taxOffice, Date declareDate, List<String> taxTypes) {
        // Keys are added only for tax types whose draft entity name is not blank and whose load
        // result is not null, so a missing key later means no entries to match.
        HashMap<String, DynamicObject[]> draftMap = new HashMap<>(16);

        // A null or empty taxTypes list yields an empty, mutable map.
        if (CollectionUtils.isEmpty(taxTypes)) {
            return draftMap;
        }

        for (String taxType : taxTypes) {
            String entity = TcretDraftEnum.getByTaxType(taxType).getDraft();
            if (StringUtils.isNotBlank(entity)) {
                // select id,billno,entryentity.taxtype ......
                String selectFields = "";

                // Select fields depend on the tax type: every ccs-prefixed type shares one list
                // and the other three types each have their own. All four lists include the
                // header's accountorg and isxxwlqy, which getNoDraftList and
                // getDifferentDrafIsxxwlqy read.
                if (taxType.startsWith("ccs")) {
                    selectFields = "id,billno,accountorg,isxxwlqy,entryentity.taxtype,entryentity.sourceid,entryentity.ccsbdm,entryentity.ccpzdm,entryentity.cclx,entryentity.cczcrq,entryentity.zxrq,entryentity.skssqq,entryentity.skssqz,entryentity.taxbasis,entryentity.taxrate,entryentity.currentpayable,entryentity.currentjmamount,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.FCS_BY_PRICE.getType().equals(taxType)) {
                    selectFields = "id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.assertvalue,entryentity.currentjmamount,entryentity.rentalvalue,entryentity.taxbasis,entryentity.taxrate,entryentity.taxratio,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.name,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxType)) {
                    selectFields = "id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.currental,entryentity.name,entryentity.taxrate,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.currentjmamount,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.TDS.getType().equals(taxType)) {
                    selectFields = "id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.occupylandarea,entryentity.landlevel,entryentity.taxstandard,entryentity.taxbasis,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.currentjmamount,entryentity.name,entryentity.paidtaxes,entryentity.ybtse";
                }

                // The collectiondate window runs from the first to the last date of declareDate's
                // month, with both bounds compared by >= and <=.
                Date start = DateUtils.getFirstDateOfMonth(declareDate);
                Date end = DateUtils.getLastDateOfMonth(declareDate);

                QFilter q1 = new QFilter("org", "=", orgId);
                QFilter q2 = new QFilter("taxoffice", "=", taxOffice);
                QFilter q3 = new QFilter("collectiondate", ">=", start).and(new QFilter("collectiondate", "<=", end));
                // Only drafts with billstatus C are loaded, and the filter array combines this
                // with the org and tax office conditions.
                QFilter q4 = new QFilter("billstatus", "=", "C");
                DynamicObject[] draft = BusinessDataServiceHelper.load(entity, selectFields, new QFilter[] {q1, q2, q3, q4});
                if (draft != null) {
                    draftMap.put(taxType, draft);
                }
            }
        }

        return draftMap;
    }

    /**
     * 将申报底稿数据回写到底层业务数据，并返回未匹配到底稿的项目
     */
    public static List<String> getNoDraftList(String orgId, String taxOffice, Long sbbid, Map<String, DynamicObject[]> draftDynamicObjectMap, List<String> draftTaxTypeList, String isxxwlqy, String declaremonth) {
         // The tax period comes from the declaration main entity under the ADDNEW mapping, while
         // base records below load through the EDIT mapping. Both period strings are parsed to
         // dates to look up the relief policy type.
         Map<String, String> skssqMap = getSkssq(OperationStatus.ADDNEW, sbbid);
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.parseLong(orgId), DateUtils.stringToDate(skssqMap.get("skssqq")), DateUtils.stringToDate(skssqMap.get("skssqz")), true);
        boolean isXgm = "xgmnsr".equals(reliefPolicyType);
        boolean isXxwl = "true".equals(isxxwlqy);
        boolean isGtgsh = "gtgsh".equals(reliefPolicyType);
        // isXwlqy is true when the relief policy type is xgmnsr or gtgsh, or when the caller
        // passed isxxwlqy "true". It changes both the query filter and which loaded records get
        // matched.
        boolean isXwlqy = isXgm || isXxwl || isGtgsh;
        // These strings are reassigned for each tax type; commonFields names the fields copied
        // from a matched draft entry onto a base record.
        String baseEntity = ""; // 底层基础单据实体
        String selectFields = "";
        String commonFields = "";
        // The list is shared across all tax types, so a miss for one tax type also blocks the save
        // step for that type and for every later type in draftTaxTypeList.
        List<String> noDraftList = new ArrayList<>();

        for (String taxtype : draftTaxTypeList) {
            QFilter q1 = new QFilter("sbbid", "=", sbbid);

            // ccs types share one summary entity and are told apart by its taytype field, while
            // other types map to their own entity through FcsTypeEnum.
            if (taxtype.startsWith("ccs")) {
                baseEntity = "tcret_pbt_ccs_sum";
                selectFields = "id,taytype";
                QFilter q2 = new QFilter("taytype", "=", taxtype);
                q1 = q1.and(q2);
            } else {
                FcsTypeEnum enumType = FcsTypeEnum.getByTaxType(taxtype);
                baseEntity = enumType.getEntityName();
                selectFields = "id,isxgm";
                // Without isXwlqy, records with isxgm "1" are excluded by the query, so they are
                // neither matched nor saved.
                if (!isXwlqy) {
                    QFilter q2 = new QFilter("isxgm", "!=", "1");
                    q1 = q1.and(q2);
                }
            }

            // 从草稿回写到底层数据的字段
            if (taxtype.startsWith("ccs")) {
                // ynse and jmse are filled from the draft's currentpayable and currentjmamount,
                // draftid from the entry id, and accountorg from the draft header, as the entry
                // maps below are built.
                commonFields = "sourceid,ccsbdm,ccpzdm,cclx,cczcrq,zxrq,skssqq,skssqz,taxbasis,taxrate,ynse,jmse,paidtaxes,ybtse,accountorg,draftid";
            }
            if (FcsTypeEnum.FCS_BY_PRICE.getType().equals(taxtype)) {
                commonFields = "assertvalue,currentjmamount,rentalvalue,taxbasis,taxrate,taxratio,skssqq,skssqz,currentpayable,paidtaxes,ybtse,accountorg,draftid";
            }
            if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxtype)) {
                commonFields = "currental,taxrate,skssqq,skssqz,currentpayable,currentjmamount,paidtaxes,ybtse,accountorg,draftid";
                // Leased records also fetch leasecontractno, which the entry map fills from the
                // draft's sourceid.number.
                selectFields += ",leasecontractno";
            }
            if (FcsTypeEnum.TDS.getType().equals(taxtype)) {
                commonFields = "occupylandarea,landlevel,taxstandard,taxbasis,skssqq,skssqz,currentpayable,currentjmamount,paidtaxes,ybtse,accountorg,draftid";
            }

            // 各底层基础业务数据的主键 TcretDraftEnum matchField，用来与项目头比较确定底层业务单据和申报草稿是否匹配
            TcretDraftEnum draftEnum = TcretDraftEnum.getByTaxType(taxtype);
            String matchField = draftEnum.getMatchField();
            // The match field is always selected, so both the comparison below and the label for
            // an unmatched record can read it.
            selectFields += "," + matchField;

            String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, baseEntity);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, selectFields + "," + commonFields, new QFilter[]{q1});
            DynamicObject[] draftObjByTypes = draftDynamicObjectMap.get(taxtype);

            // Each draft entry is flattened into a map keyed by the commonFields names, so it can
            // be compared with and copied onto base records under the same keys.
            List<Map<String, Object>> draftObjList = new ArrayList<>(16);

            if (draftObjByTypes != null) {
                for (DynamicObject obj : draftObjByTypes) {
                    // Null draft headers and headers without an entryentity collection are
                    // skipped.
                    DynamicObjectCollection collection = obj == null ? null : obj.getDynamicObjectCollection("entryentity");
                    if (collection != null) {
                        for (DynamicObject draftObj : collection) {
                            Map<String, Object> map = new HashMap<>(16);
                            for (String field : commonFields.split(",")) {
                                if (field.equals("draftid")) {
                                    map.put(field, draftObj.get("id"));
                                }
                                else if (field.equals("ynse")) {
                                    map.put(field, draftObj.get("currentpayable"));
                                }
                                else if (field.equals("jmse")) {
                                    map.put(field, draftObj.get("currentjmamount"));
                                }
                                else if (field.equals("accountorg")) {
                                    map.put(field, obj.get(field));
                                }
                                else {
                                    map.put(field, draftObj.get(field));
                                }
                            }
                            // For leased, priced and tds types, sourceid is overwritten with
                            // sourceid.id, so it holds the id that the sourceid comparison below
                            // uses.
                            if (TcretDraftEnum.FCS_BY_HIRE.getType().equals(taxtype)) {
                                map.put("leasecontractno", draftObj.get("sourceid.number"));
                                map.put("sourceid", draftObj.get("sourceid.id"));
                            }
                            if (TcretDraftEnum.FCS_BY_PRICE.getType().equals(taxtype) || TcretDraftEnum.TDS.getType().equals(taxtype)) {
                                map.put("number", draftObj.get("sourceid.number"));
                                map.put("sourceid", draftObj.get("sourceid.id"));
                            }
                            // ccs entries keep taxtype so it can be compared with the base
                            // record's taytype.
                            if (taxtype.startsWith("ccs")) {
                                map.put("taxtype", draftObj.get("taxtype"));
                            }
                            draftObjList.add(map);
                        }
                    }
                }
            }

            for (DynamicObject obj : dynamicObjects) {
                if (obj == null) {
                    continue;
                }

                // ccs 类税种不过滤小微企业，其余为小微企业时只处理非小微企业的数据
                if (taxtype.startsWith("ccs") || !isXwlqy || (!obj.getString("isxgm").equals("true") && !obj.getString("isxgm").equals("1"))) {

                    boolean curentMatch = false;

                    // 透传草稿字段到底层基础业务数据
                    if (!CollectionUtils.isEmpty(draftObjList)) {
                        // The first draft entry whose period strings and match key agree wins: all
                        // commonFields are copied onto the base record and the search stops, so
                        // later entries are ignored for that record. For example, a record with
                        // matchField 1001 and the same skssqq and skssqz as an entry with 1001
                        // takes that entry's values.
                        for (Map<String, Object> draftObj : draftObjList) {
                            // 与底层中间数据过滤条件 skssqq skssqz matchField进行匹配，找出对应的草稿
                            if (obj.getString("skssqq").equals(String.valueOf(draftObj.get("skssqq")))
                                    && obj.getString("skssqz").equals(String.valueOf(draftObj.get("skssqz")))) {

                                // ccs 类税种同时匹配税种类型与匹配字段
                                if (taxtype.startsWith("ccs")
                                        && obj.getString("taytype").equals(String.valueOf(draftObj.get("taxtype")))
                                        && obj.getString(matchField).equals(String.valueOf(draftObj.get(matchField)))) {
                                    curentMatch = true;
                                    for (String field : commonFields.split(",")) {
                                        obj.set(field, draftObj.get(field));
                                    }
                                    break;
                                }

                                if (!taxtype.startsWith("ccs")) {
                                    // Non-ccs types compare only the match field, because the
                                    // period was already compared above.
                                    boolean match = obj.getString(matchField).equals(String.valueOf(draftObj.get(matchField)));
                                    // 匹配字段为 sourceid 时，用底层数据的 sourceid.id 与草稿比较
                                    if ("sourceid".equals(matchField)) {
                                        // When the match field is sourceid, the base side is read
                                        // as sourceid.id, the same form the entry map stores.
                                        match = obj.getString("sourceid.id").equals(String.valueOf(draftObj.get(matchField)));
                                    }
                                    if (match) {
                                        curentMatch = true;
                                        for (String field : commonFields.split(",")) {
                                            obj.set(field, draftObj.get(field));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // An unmatched record is reported as the enum name plus a number. ccs looks up
                    // number on its source entity by the id held in matchField, leased types read
                    // leasecontractno from the loaded source record, and other types use the
                    // matchField value. A missing source record gives an empty number.
                    if (!curentMatch) {
                        String number = "";
                        if (taxtype.startsWith("ccs")) {
                            QFilter q = new QFilter("id","=", obj.getLong(matchField));
                            DynamicObject obj1 = QueryServiceHelper.queryOne(CcsTypeEnum.getByTaxType(taxtype).getSourceEntity(), "number", new QFilter[]{q});
                            number = obj1 == null ? "" : obj1.getString("number");
                        }
                        else if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxtype)){
                            DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle(FcsTypeEnum.FCS_BY_HIRE.getSourceEntity(), new QFilter[]{new QFilter("id", "=", obj.getLong("sourceid.id"))});
                            number = (sourceObject == null ? "" : sourceObject.getString("leasecontractno"));
                        }
                        else {
                            number = obj.getString(matchField);
                        }

                        StringBuilder noDraft = new StringBuilder();
                        noDraft.append(draftEnum.getNameStr()).append(number);
                        noDraftList.add(noDraft.toString());
                    }
                }
            }


            // Saving happens only while no record so far has lacked a draft; otherwise the copied
            // values stay in memory only.
            if (CollectionUtils.isEmpty(noDraftList)) {

                // For example, take a non-isxgm record holding currentjmamount 120 and an isxgm
                // record with the same match value and the same period. Afterwards the isxgm
                // record holds 120 and the other holds null.
                if (!taxtype.startsWith("ccs") && isXwlqy) { // 非 ccs 类税种且为小微企业

                    // 将非小微企业记录的减免税额移到对应的小微企业记录，并清空非小微企业记录的减免税额
                    for (DynamicObject obj : dynamicObjects) {
                        if (!obj.getString("isxgm").equals("true") && !obj.getString("isxgm").equals("1")) {
                            for (DynamicObject o : dynamicObjects) {
                                if (o.getString("isxgm").equals("true") || o.getString("isxgm").equals("1")) {
                                    if (obj.get(matchField).equals(o.get(matchField))
                                            && obj.get("skssqq").equals(o.get("skssqq"))
                                            && obj.get("skssqz").equals(o.get("skssqz"))) {
                                        o.set("currentjmamount", obj.get("currentjmamount"));
                                        obj.set("currentjmamount", null);
                                    }
                                }
                            }
                        }
                    }

                }

                // Every loaded record of this tax type is saved, including records left unchanged.
                SaveServiceHelper.update(dynamicObjects);
            }
        }

        return noDraftList;
    }

    /**
     * Runs the declaration query for sbbId under the given operation status and lets
     * PbtDeclareUtil build the map; getNoDraftList reads its skssqq and skssqz keys.
     */
    public static Map<String, String> getSkssq(OperationStatus operationStatus, Long sbbId) {
        QFilter filter = new QFilter("sbbid", "=", sbbId);
        // 获取申报主表的税款所属期
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main"),
                "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus, status", new QFilter[]{filter});
        return PbtDeclareUtil.getSkssqzMap(declareQueryCollection);
    }

    /**
     * Only FCS_BY_PRICE, FCS_BY_HIRE and TDS are checked, and any other tax type in the list is
     * skipped.
     */
    public static List<String> getDifferentDrafIsxxwlqy(List<String> draftTaxTypeList, Map<String, DynamicObject[]> draftDynamicObjectMap,String isxxwlqy) {

        List<String> drafIsxxwlqyList = new ArrayList<>();
        List<String> checkIsxxwlqyList = Arrays.asList(TcretDraftEnum.FCS_BY_PRICE.getType(), TcretDraftEnum.FCS_BY_HIRE.getType(), TcretDraftEnum.TDS.getType());

        for(String taxType:draftTaxTypeList){
            if(!checkIsxxwlqyList.contains(taxType)) {
                continue;
            }
            // 草稿中是否有小微企业
            DynamicObject[] draftObjs =  draftDynamicObjectMap.get(taxType);
            // A checked tax type with no entry in the map ends the check and returns
            // draftTaxTypeList itself, not a list of drafts.
            if (draftObjs == null) {
                // 草稿为空时返回全部税种
                return draftTaxTypeList;
            }
            for (DynamicObject draftObj : draftObjs) {
                String drafIsxxwlqy =  draftObj.getString("isxxwlqy");
                // Draft flags "1" and "0" are normalised to "true" and "false" before comparison.
                if("1".equals(drafIsxxwlqy)) {
                    drafIsxxwlqy = "true";
                }
                if("0".equals(drafIsxxwlqy)) {
                    drafIsxxwlqy = "false";
                }
                String draftNumber = draftObj.getString("billno");
                // A draft is reported when exactly one of the caller's flag and the draft flag is
                // "true". For example, caller "true" with draft "0" becomes "false" and is
                // reported under its billno.
                if("true".equals(isxxwlqy) && "true".equals(drafIsxxwlqy)) {
                    continue;
                }
                if(!"true".equals(isxxwlqy) && !"true".equals(drafIsxxwlqy)) {
                    continue;
                }
                String draftMsg = String.format(ResManager.loadKDString("申报底稿【%s】","PbtDeclareHomePlugin_38", "taxc-tcret", new Object[0]), draftNumber);
                drafIsxxwlqyList.add(TcretDraftEnum.getByTaxType(taxType).getNameStr() + draftMsg);
            }
        }
        return drafIsxxwlqyList;
    }


    /**
     * 获取申报项目集合的taxType
     * @param collection 申报项目集合
     * @return 税种编码集合
     */
    public static List<String> getTaxTypesByDeclareItemCollection(DynamicObjectCollection collection) {
        List<String> taxtypelist = new ArrayList<>();

        // Input order and duplicates are kept, and a null collection throws on iteration.
        for (DynamicObject obj : collection) {
            String taxType = obj.getString("taxtype");
            taxtypelist.add(taxType);
        }

        return taxtypelist;
    }

    /**
     * 从申报项目税种中过滤出有申报底稿的税种
     * @param taxTypeList
     * @return 有申报底稿的税种编码集合
     */
    public static List<String> getDraftTaxTypes(List<String> taxTypeList) {
        List<String> taxtypelist = new ArrayList<>(16);

        // A null or empty input returns a new empty list.
        if(CollectionUtils.isEmpty(taxTypeList)) {
            return taxtypelist;
        }

        for (String taxType : taxTypeList) {
            // Input order and duplicates are kept; only tax types in TcretDraftEnum.getTypeList()
            // survive.
            if (TcretDraftEnum.getTypeList().contains(taxType)) {
                taxtypelist.add(taxType);
            }
        }
        return taxtypelist;
    }

    /**
     * 获取当前组织下无计算方案的税种
     * @param orgId 核算组织id
     * @param taxTypeList 申报项目税种编码集合
     * @return 无计算方案的税种编码集合
     */
    public static List<String> getNoYwjsfaList(Long orgId, List<String> taxTypeList) {
        List<String> noYwjsfaTaxTypes = new ArrayList<>();
        List<Long> taxCategoryIds = new ArrayList<>(16);
        // Each tax type maps to a base tax category id, and several tax types may share one id, so
        // this list can hold repeats.
        for (String taxType : taxTypeList) {
            Long taxCategoryId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxType);
            taxCategoryIds.add(taxCategoryId);
        }
        TaxResult<List<DynamicObject>> result = TaxcTaxPlanServiceHelper.queryTaxPlanByOrgIdAndTaxcategorys(orgId, taxCategoryIds);

        // A failed query returns the empty list, so no tax type is reported, while a successful
        // query with no data returns taxTypeList itself.
        if (result.isSuccess()) {
            List<DynamicObject> data = result.getData();
            if (CollectionUtils.isEmpty(data)) {
                return taxTypeList;
            }
           // 1-税种计算方案
            for (Long categoryId : taxCategoryIds) {
                // A category counts as having a plan when some returned plan has that taxtype.id
                // and a taxdimension containing "1".
                DynamicObject obj = data.stream().filter(e -> categoryId.equals(e.get("taxtype.id"))
                    && e.getString("taxdimension").contains("1"))
                    .findFirst().orElse(null);
                if(obj != null) {
                    continue;
                }

                for (String taxType : taxTypeList) {
                    Long taxCategoryId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxType);
                    // Every tax type of a category without a plan is added once, even when that
                    // category id repeats.
                    if (categoryId.equals(taxCategoryId) && !noYwjsfaTaxTypes.contains(taxType)) {
                        noYwjsfaTaxTypes.add(taxType);
                    }
                }
            }
        }
        return noYwjsfaTaxTypes;
    }


    /**
     * 校验底稿数据
     * @param orgId 核算组织
     * @param taxOffice 主管税务机关
     * @param declaremonth 申报所属时间
     * @param sbbId 申报表单号
     * @param draftDynamicObjectMap 税种与申报底稿的映射
     * @param isxxwlqy 是否小型微利企业
     * @return BaseResult 校验结果
     */
    public static BaseResult checkDraftData(String orgId, String taxOffice, String declaremonth, String sbbId, Map<String, DynamicObject[]> draftDynamicObjectMap, String isxxwlqy, List<String> draftTaxTypeList) {
        // getNoDraftList writes back and saves before the flag check runs, so those changes
        // already exist when that check fails.
        List<String> noDraftList = getNoDraftList(orgId, taxOffice, Long.parseLong(sbbId), draftDynamicObjectMap, draftTaxTypeList,isxxwlqy, declaremonth);
        if(!CollectionUtils.isEmpty(noDraftList)) {
            String msg = String.format(ResManager.loadKDString("%s申报底稿未生成，请提交审核底稿后重新确认申报项目。","PbtDeclareHomePlugin_37", "taxc-tcret", new Object[0]), Joiner.on("、").join(noDraftList));
            // Both failures return BaseResult.ok with false and a message whose labels are joined
            // by "、".
            return BaseResult.ok(msg, false);
        }

        List<String> differentDrafIsxxwlqy = getDifferentDrafIsxxwlqy(draftTaxTypeList, draftDynamicObjectMap, isxxwlqy);
        if(!CollectionUtils.isEmpty(differentDrafIsxxwlqy)) {
            String msg = String.format(ResManager.loadKDString("%s与当前【小型微利企业】选择结果不一致，请修改。","PbtDeclareHomePlugin_39", "taxc-tcret", new Object[0])
                    , Joiner.on("、").join(differentDrafIsxxwlqy));
            return BaseResult.ok(msg, false);
        }

        return BaseResult.ok(true);
    }

}
