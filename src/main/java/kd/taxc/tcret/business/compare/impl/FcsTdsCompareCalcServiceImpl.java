/*
 * Builds the comparison entries for a property-tax bill ("fcs_bd") or a land-use-tax bill
 * ("cztdsys_bd"). It matches accrued tax from approved accrual drafts against declared tax from
 * filed returns for the same org and period. doCalcCompareDetails reads the provision share plan
 * to learn whether rows are split by taxpaying org and/or business dimension, resolves the default
 * accounting org, then dispatches to one branch. Each branch queries accrual rows and declaration
 * rows, groups both sides with string keys of the same shape, and writes one entry per key in the
 * union of both sides. Each entry carries accrued tax jtse, declared tax sbse and the difference
 * btse = sbse - jtse. Source master data is loaded once per branch to fill tax office and project
 * fields.
 */
package kd.taxc.tcret.business.compare.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.compare.CompareCalcService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless apart from the separator constant; every call works only on the bill and collections
 * passed in.
 */
public class FcsTdsCompareCalcServiceImpl implements CompareCalcService {

    /**
     * Joins the parts of a grouping key, e.g. source id, tax item and org become "1001_item_7".
     */
    private static final String SEPARATE = "_";

    /**
     * Returns the same entryentity collection it was given, with its rows rebuilt in place; a
     * drafttype other than the two handled values leaves the collection untouched.
     */
    @Override
    public DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj) {
        DynamicObjectCollection detailList = compareObj.getDynamicObjectCollection("entryentity");
        String drafttype = compareObj.getString("drafttype");
        //是否区分纳税主体、业务维度
        boolean isdimprovision = false;
        String provisiondimension = null;
        Date skssqq = compareObj.getDate("skssqq");
        Date skssqz = compareObj.getDate("skssqz");
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(compareObj.getLong("org.id")),
                "fcs_bd".equals(drafttype) ? BaseTaxCategory.FCS : BaseTaxCategory.CZTDSYS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        // Only the first plan row returned is consulted for the dimension settings.
        if (taxResult.isSuccess() && CollectionUtils.isNotEmpty(taxResult.getData())) {
            DynamicObjectCollection dataList = taxResult.getData();
            DynamicObject object = dataList.get(0);
            isdimprovision = object.getBoolean("ruleentity.rule.isdimprovision");
            provisiondimension = object.getString("ruleentity.rule.provisiondimension");
        }
        // Used both to fill a zero org on queried rows and as the entry org when rows are not
        // split by taxpaying org.
        Long defaultAccountOrg = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(compareObj.getLong("org.id")).getData();
        //房产税
        if ("fcs_bd".equals(drafttype)) {
            calFcsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        } else if ("cztdsys_bd".equals(drafttype)) {
            //土地使用税
            calTdsList(compareObj, detailList, isdimprovision, provisiondimension, defaultAccountOrg);
        }
        return detailList;
    }

    /**
     * Price-based and rent-based rows are queried, grouped and written separately, so equal keys
     * from the two kinds never merge; both kinds append to the same detailList.
     */
    private void calFcsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        // Clears earlier entries so that running the calculation again replaces rows instead of
        // adding duplicates.
        detailList.clear();
        //计提房产税-从价
        DynamicObjectCollection jtPriceDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        //计提房产税-从租
        DynamicObjectCollection jtHireDetail = findJtDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);
        //申报表房产税-从价
        DynamicObjectCollection sbbPriceDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_PRICE, defaultAccountOrg);
        //申报表房产税-从租
        DynamicObjectCollection sbbHireDetail = findSbbDetail(compareObj, FcsTypeEnum.FCS_BY_HIRE, defaultAccountOrg);
        //计提房产税-从价-分组
        Map<String, List<DynamicObject>> jtPriceGroup = jtPriceDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        //计提房产税-从租-分组
        Map<String, List<DynamicObject>> jtHireGroup = jtHireDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        //申报表房产税-从价-分组
        Map<String, List<DynamicObject>> sbbPriceGroup = sbbPriceDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_PRICE, "sourceid.accountorg")));
        //申报表房产税-从租-分组
        Map<String, List<DynamicObject>> sbbHireGroup = sbbHireDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.FCS_BY_HIRE, "sourceid.accorg")));
        // Rent-based declaration rows key on "sourceid.accorg" because findSbbDetail selects that
        // field for rent rows, while price-based and land rows carry "sourceid.accountorg".
        createFcsDetail(FcsTypeEnum.FCS_BY_PRICE, jtPriceDetail, sbbPriceDetail,
                isdimprovision, provisiondimension, defaultAccountOrg,
                jtPriceGroup, sbbPriceGroup, detailList);
        createFcsDetail(FcsTypeEnum.FCS_BY_HIRE, jtHireDetail, sbbHireDetail,
                isdimprovision, provisiondimension, defaultAccountOrg,
                jtHireGroup, sbbHireGroup, detailList);
    }


    /**
     * Same flow as the property-tax branch with a single tax kind; the old entries are cleared
     * inside createTdsDetail rather than here.
     */
    private void calTdsList(DynamicObject compareObj, DynamicObjectCollection detailList, boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        //计提土地使用税
        DynamicObjectCollection jtDetail = findJtDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);
        //申报表土地使用税
        DynamicObjectCollection sbbDetail = findSbbDetail(compareObj, FcsTypeEnum.TDS, defaultAccountOrg);
        //分组
        Map<String, List<DynamicObject>> jtGroup = jtDetail.stream()
                .collect(Collectors.groupingBy(jtGroupByFunction(isdimprovision, provisiondimension)));
        // Declaration keys put the land level where accrual keys put the tax item, so a pair
        // matches only when the accrual taxitem equals that land level.
        Map<String, List<DynamicObject>> sbbGroup = sbbDetail.stream()
                .collect(Collectors.groupingBy(sbbGroupByFunction(isdimprovision, provisiondimension, FcsTypeEnum.TDS, "sourceid.accountorg")));
        createTdsDetail(jtDetail, sbbDetail, isdimprovision, provisiondimension, defaultAccountOrg, jtGroup, sbbGroup, detailList);
    }

    /**
     * For each key in the union of both groupings, adds one entry. The accrual side is applied
     * first and the declaration side second, so when both exist the declaration values win for tax
     * item, tax period, org, dimensions and project fields. Amounts stay separate: jtse comes from
     * accrual rows and sbse from declaration rows. A key present on only one side gets only that
     * side's amount before btse is derived.
     */
    private void createFcsDetail(FcsTypeEnum typeEnum,
                                 DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail,
                                 boolean isdimprovision, String provisiondimension, Long defaultAccountOrg,
                                 Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup,
                                 DynamicObjectCollection detailList) {
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        // Collects source ids from both sides so all source records are loaded in one call instead
        // of once per entry.
        Set<Long> sourceIds = jtDetail.stream().map(a -> a.getLong("taxsourceid")).collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(a -> a.getLong("sourceid")).collect(Collectors.toSet()));
        // The source entity depends on the tax kind; rent-based rows read lease-contract fields
        // from it.
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, typeEnum.getSourceEntity());
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        for (String key : keys) {
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                // Only the first row of the group supplies descriptive fields; amounts are summed
                // over the whole group in setEntityByJt.
                DynamicObject jtEntity = jtEntityList.get(0);
                //设置计提金额
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                //项目编码
                entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", jtEntity.getLong("taxsourceid")));
                // Without a loaded source record, taxoffice, itemnumber and projectname stay unset
                // while projectnumber is still filled from the id.
                if (sourcesMap.get(jtEntity.getLong("taxsourceid")) != null) {
                    //税务所
                    entity.set("taxoffice", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("taxauthority"));
                    //项目代码
                    entity.set("itemnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("number"));
                    //项目名称
                    entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("name"));
                    //从租
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        //项目编码
                        entity.set("projectnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("fcsbasicinfo"));
                        // For rent-based rows the project is the linked property basic info and
                        // the item code is the lease contract number, replacing the values set
                        // just above.
                        entity.set("itemnumber", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("leasecontractno"));
                        entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")).get("fcsbasicinfo.name"));
                    }
                }
            }
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                // The row that supplies descriptive fields is the first with a non-blank tax
                // period; if no row has one, the declaration side is skipped and sbse is not set
                // even though rows exist.
                Optional<DynamicObject> optional = sbbEntityList.stream().filter(a -> StringUtil.isNotBlank(a.getString("taxlimit"))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject sbbEntity = optional.get();
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity, isdimprovision, provisiondimension,
                            defaultAccountOrg, typeEnum);
                    // Set before the source check so the project link is kept even when no source
                    // record was loaded.
                    entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid")));
                    //从租
                    if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                        // Rent-based declarations point the project at the property basic info
                        // behind the lease rather than at the lease record itself.
                        entity.set("projectnumber", DynamicUtils.setDynamicObject(properties, "projectnumber", sbbEntity.getLong("sourceid.fcsbasicinfo")));
                    }
                    if (sourcesMap.get(sbbEntity.getLong("sourceid")) != null) {
                        //税务所
                        entity.set("taxoffice", sourcesMap.get(sbbEntity.getLong("sourceid")).get("taxauthority"));
                        //项目代码
                        entity.set("itemnumber", sourcesMap.get(sbbEntity.getLong("sourceid")).get("number"));
                        //项目名称
                        entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")).get("name"));
                        if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
                            //项目代码
                            entity.set("itemnumber", sourcesMap.get(sbbEntity.getLong("sourceid")).get("leasecontractno"));
                            //项目名称
                            entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")).get("fcsbasicinfo.name"));
                        }
                    }
                }
            }
            //对比情况
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
    }

    /**
     * Mirrors createFcsDetail for land-use tax, but fills landnumber instead of projectnumber and
     * itemnumber. When no source record exists it writes 0L as tax office and a single space as
     * project name instead of leaving them unset.
     */
    private void createTdsDetail(DynamicObjectCollection jtDetail, DynamicObjectCollection sbbDetail,
                                 boolean isdimprovision, String provisiondimension, Long defaultAccountOrg,
                                 Map<String, List<DynamicObject>> jtGroup, Map<String, List<DynamicObject>> sbbGroup,
                                 DynamicObjectCollection detailList) {
        Set<String> keys = new HashSet<>();
        keys.addAll(jtGroup.keySet());
        keys.addAll(sbbGroup.keySet());
        Set<Long> sourceIds = jtDetail.stream().map(a -> a.getLong("taxsourceid")).collect(Collectors.toSet());
        sourceIds.addAll(sbbDetail.stream().map(a -> a.getLong("sourceid")).collect(Collectors.toSet()));
        // Land sources always come from the land basic info entity, regardless of the tax kind
        // passed elsewhere.
        Map<Long, DynamicObject> sourcesMap = findSource(sourceIds, "tdm_tds_basic_info");
        DataEntityPropertyCollection properties = detailList.getDynamicObjectType().getProperties();
        // Cleared after the property collection is read and before the first addNew, so rows from
        // an earlier run are dropped.
        detailList.clear();
        for (String key : keys) {
            DynamicObject entity = detailList.addNew();
            List<DynamicObject> jtEntityList = jtGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(jtEntityList)) {
                DynamicObject jtEntity = jtEntityList.get(0);
                //计提集合
                setEntityByJt(properties, entity, jtEntityList, isdimprovision, provisiondimension, defaultAccountOrg);
                //税务所
                entity.set("taxoffice", sourcesMap.get(jtEntity.getLong("taxsourceid")) == null ? 0L : sourcesMap.get(jtEntity.getLong("taxsourceid")).get("taxauthority"));
                //土地编号/房产编号
                entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", jtEntity.getLong("taxsourceid")));
                //项目名称
                entity.set("projectname", sourcesMap.get(jtEntity.getLong("taxsourceid")) == null ? " " : sourcesMap.get(jtEntity.getLong("taxsourceid")).get("name"));
            }
            List<DynamicObject> sbbEntityList = sbbGroup.get(key);
            if (EmptyCheckUtils.isNotEmpty(sbbEntityList)) {
                Optional<DynamicObject> optional = sbbEntityList.stream().filter(a -> StringUtil.isNotBlank(a.getString("taxlimit"))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject sbbEntity = optional.get();
                    setEntityBySbb(properties, entity, sbbEntityList, sbbEntity, isdimprovision, provisiondimension,
                            defaultAccountOrg, FcsTypeEnum.TDS);
                    //税务所
                    entity.set("taxoffice", sourcesMap.get(sbbEntity.getLong("sourceid")) == null ? 0L : sourcesMap.get(sbbEntity.getLong("sourceid")).get("taxauthority"));
                    entity.set("landnumber", DynamicUtils.setDynamicObject(properties, "landnumber", sbbEntity.getLong("sourceid")));
                    //项目名称
                    entity.set("projectname", sourcesMap.get(sbbEntity.getLong("sourceid")) == null ? " " : sourcesMap.get(sbbEntity.getLong("sourceid")).get("name"));
                }
            }
            //对比情况
            entity.set("btse", BigDecimalUtil.subtractObject(entity.getBigDecimal("sbse"), entity.getBigDecimal("jtse")));
        }
    }

    /**
     * Fills the accrual half of an entry. Descriptive fields come from the first row of the group.
     * jtse is the sum of jtynse over every row in the group, e.g. rows of 30 and 20 give 50.
     */
    private void setEntityByJt(DataEntityPropertyCollection properties,
                               DynamicObject entity,
                               List<DynamicObject> jtEntityList,
                               boolean isdimprovision, String provisiondimension, Long defaultAccountOrg) {
        DynamicObject jtEntity = jtEntityList.get(0);
        //税目
        entity.set("taxitem", jtEntity.getString("taxitem"));
        //纳税期限
        entity.set("taxlimit", jtEntity.getString("taxlimit"));
        //判断是否区分纳税主体
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            //纳税主体
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", jtEntity.getLong("accountorg")));
        } else {
            // When not split by org, every entry uses the default accounting org even if the rows
            // carried their own org.
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        //判断是否区分业务维度
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            //业务维度类型
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", jtEntity.getString("bizdimensiontype")));
            //业务维度名称
            entity.set("bizdimensionname", jtEntity.getString("bizdimensionname"));
            //业务维度id
            entity.set("bizdimensionid", jtEntity.getString("bizdimensionid"));
        }
        //计提应纳税额
        entity.set("jtse", BigDecimalUtil.sumDynamicObjectAmount(jtEntityList, "jtynse"));
    }

    /**
     * Fills the declaration half of an entry from the chosen row sbbEntity, while sbse is computed
     * over the whole group.
     */
    private void setEntityBySbb(DataEntityPropertyCollection properties,
                                DynamicObject entity,
                                List<DynamicObject> sbbEntityList,
                                DynamicObject sbbEntity,
                                boolean isdimprovision, String provisiondimension, Long defaultAccountOrg, FcsTypeEnum typeEnum) {
        //税目
        if (FcsTypeEnum.TDS == typeEnum) {
            // Land-use tax uses the land level as its tax item, matching the value used in the
            // declaration grouping key.
            entity.set("taxitem", sbbEntity.getString("landlevel"));
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            // Property tax uses the same localized label that filters accrual rows and builds
            // declaration keys, so the text must stay identical in all three places.
            entity.set("taxitem", ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret", new Object[0]));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            entity.set("taxitem", ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret", new Object[0]));
        }
        //纳税期限
        entity.set("taxlimit", sbbEntity.getString("taxlimit"));
        //判断是否区分业务维度
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
            //业务维度类型
            entity.set("bizdimensiontype", DynamicUtils.setDynamicObject(properties, "bizdimensiontype", sbbEntity.getString("sourceid.bizdimensiontype")));
            //业务维度名称
            entity.set("bizdimensionname", sbbEntity.getString("sourceid.bizdimensionname"));
            //业务维度id
            entity.set("bizdimensionid", sbbEntity.getString("sourceid.bizdimensionid"));
        }
        //判断是否区分纳税主体
        if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
            //纳税主体
            if (sbbEntity.containsProperty("sourceid.accountorg")) {
                // Price-based and land rows expose the org as "sourceid.accountorg"; rent-based
                // rows select only "sourceid.accorg", so the check picks whichever field was
                // queried.
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accountorg")));
            } else {
                entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", sbbEntity.getLong("sourceid.accorg")));
            }
        } else {
            entity.set("accountorg", DynamicUtils.setDynamicObject(properties, "accountorg", defaultAccountOrg));
        }
        //申报表应纳税额
        entity.set("sbse", calSbse(sbbEntityList));
    }

    /**
     * Declared tax for a group. Rows not flagged as small-scale add payable minus relief;
     * small-scale rows only subtract their relief. An empty list gives zero. For example,
     * non-small-scale rows (100, 10) and (50, 0) give 140, and a small-scale row with relief 5
     * brings the result to 135.
     */
    private BigDecimal calSbse(List<DynamicObject> sbbEntityList) {
        //非小规模申报明细
        List<DynamicObject> notXgmList = sbbEntityList.stream()
                .filter(e -> !e.getBoolean("isxgm")).collect(Collectors.toList());
        //小规模申报明细
        List<DynamicObject> xgmList = sbbEntityList.stream()
                .filter(e -> e.getBoolean("isxgm")).collect(Collectors.toList());
        // Net of relief for each regular row, then summed from zero.
        BigDecimal sbseNotXgm = notXgmList.stream()
                .map(a -> a.getBigDecimal("currentpayable").subtract(a.getBigDecimal("currentjmamount")))
                .collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // Small-scale rows contribute only their relief amount, which is subtracted below.
        BigDecimal jmseXgm = xgmList.stream()
                .map(a -> a.getBigDecimal("currentjmamount"))
                .collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return sbseNotXgm.subtract(jmseXgm);
    }

    /**
     * Key for accrual rows: source id and tax item, plus org and business dimension type and name
     * when the plan splits by them. For example, source 1001, item "item" and org 7 give
     * "1001_item_7".
     */
    private Function<DynamicObject, String> jtGroupByFunction(boolean isdimprovision
            , String provisiondimension) {
        return a -> {
            String key = a.getString("taxsourceid") + SEPARATE + a.getString("taxitem");
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                // Accrual org is already defaulted in findJtDetail, so rows without an org group
                // under the default org.
                key = key + SEPARATE + a.getString("accountorg");
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                // Only type and name enter the key; the dimension id is copied to the entry but
                // does not split groups.
                key = key + SEPARATE + a.getString("bizdimensiontype") + SEPARATE + a.getString("bizdimensionname");
            }
            return key;
        };
    }

    /**
     * Key for declaration rows, built in the same order as the accrual key so that matching rows
     * share one entry. accorgName names the org field, which differs between rent-based and other
     * rows.
     */
    private Function<DynamicObject, String> sbbGroupByFunction(boolean isdimprovision
            , String provisiondimension, FcsTypeEnum typeEnum, String accorgName) {
        return a -> {
            StringBuilder sb = new StringBuilder();
            // The separator follows the source id unconditionally, so the key always has at least
            // two parts.
            sb.append(a.getString("sourceid")).append(SEPARATE);
            if (FcsTypeEnum.TDS == typeEnum) {
                sb.append(a.getString("landlevel"));
            } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
                // Tax kinds other than land-use tax and price-based fall through to the rent-based
                // label.
                sb.append(ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret", new Object[0]));
            } else {
                sb.append(ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret", new Object[0]));
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("accountorg")) {
                // The org value was defaulted in findSbbDetail when it was zero, matching the
                // accrual side's defaulting.
                sb.append(SEPARATE).append(a.getString(accorgName));
            }
            if (isdimprovision && EmptyCheckUtils.isNotEmpty(provisiondimension) && provisiondimension.contains("businessdimension")) {
                sb.append(SEPARATE).append(a.getString("sourceid.bizdimensiontype")).append(SEPARATE)
                        .append(a.getString("sourceid.bizdimensionname"));
            }
            return sb.toString();
        };
    }

    //计提金额
    private DynamicObjectCollection findJtDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        // Aliases flatten the entry fields into row columns; accorg is renamed accountorg so both
        // sides can be read with the same name.
        String selectFields = "entryentity.taxitem as taxitem,entryentity.taxlimit as taxlimit,entryentity.accorg as accountorg,entryentity.jtynse as jtynse,entryentity.bizdimensiontype as bizdimensiontype," +
                "entryentity.bizdimensionname as bizdimensionname,entryentity.bizdimensionid as bizdimensionid,entryentity.taxsourceid as taxsourceid,entryentity.projectname as projectname";
        QFilter q1 = new QFilter("org", "=", compareObj.get("org.id"));
        // Accrual periods must lie within the compare period, unlike declarations, which must
        // match it exactly.
        QFilter q2 = new QFilter("skssqq", ">=", compareObj.get("skssqq"));
        QFilter q3 = new QFilter("skssqz", "<=", compareObj.get("skssqz"));
        // Only entries whose tax period equals the bill's frequency are compared.
        QFilter q4 = new QFilter("entryentity.taxlimit", "=", compareObj.get("frequency"));
        // Restricts the query to drafts with status "C".
        QFilter q5 = new QFilter("billstatus", "=", "C");
        QFilter q6 = new QFilter("taxtype", "=", typeEnum.getTaxCategory());
        // Property-tax accruals share one tax type, so the tax item label separates price-based
        // from rent-based rows.
        if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", "=", ResManager.loadKDString("从价计征", "FcsTdsCompareCalcServiceImpl_0", "taxc-tcret", new Object[0])));
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            q6.and(new QFilter("entryentity.taxitem", "=", ResManager.loadKDString("从租计征", "FcsTdsCompareCalcServiceImpl_1", "taxc-tcret", new Object[0])));
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "tcret_fcs_accrual_draft", selectFields, new QFilter[]{q1, q2, q3, q4, q5, q6});
        // Rows without an org get the default accounting org, so they group and display under it.
        dynamicObjectCollection.forEach(a -> {
            if (a.getLong("accountorg") == 0L) {
                a.set("accountorg", defaultAccountOrg);
            }
        });
        return dynamicObjectCollection;
    }

    //申报表金额
    private DynamicObjectCollection findSbbDetail(DynamicObject compareObj, FcsTypeEnum typeEnum, Long defaultAccountOrg) {
        String selectFields = "sourceid,number,name,taxlimit,currentpayable,currentjmamount,sourceid.bizdimensiontype,sourceid.bizdimensionname,sourceid.bizdimensionid,isxgm";
        QFilter q1 = new QFilter("org", "=", compareObj.get("org.id"));
        QFilter q2 = new QFilter("entryentity.startdate", "=", compareObj.get("skssqq"));
        QFilter q3 = new QFilter("entryentity.enddate", "=", compareObj.get("skssqz"));
        //税种
        QFilter q4 = new QFilter("entryentity.taxtype", "in", FcsTypeEnum.TDS == typeEnum ? "cztdsys" : "fcs");
        //已申报
        QFilter q5 = new QFilter("declarestatus", "=", "declared");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(
                "tcret_query_report", "id", new QFilter[]{q1, q2, q3, q4, q5});
        // Return ids link each detail row to its return through sbbid.
        List<Long> sbbIds = dynamicObjectCollection.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
        if (FcsTypeEnum.TDS == typeEnum) {
            // Extra columns differ by kind: land rows add land level, and rent rows use accorg and
            // the linked basic info instead of accountorg.
            selectFields += ",sourceid.accountorg,landlevel";
        } else if (FcsTypeEnum.FCS_BY_PRICE == typeEnum) {
            selectFields += ",sourceid.accountorg";
        } else if (FcsTypeEnum.FCS_BY_HIRE == typeEnum) {
            selectFields += ",sourceid.accorg,sourceid.fcsbasicinfo";
        }
        // The detail entity depends on the tax kind, and the period is checked again on the detail
        // rows themselves.
        dynamicObjectCollection = QueryServiceHelper.query(typeEnum.getEntityName(), selectFields,
                new QFilter[]{new QFilter("sbbid", "in", sbbIds), new QFilter("skssqq", "=", compareObj.get("skssqq")), new QFilter("skssqz", "=", compareObj.get("skssqz"))});
        dynamicObjectCollection.forEach(a -> {
            // Defaults only a zero org in whichever org field this kind selected, matching the
            // handling on the accrual side.
            if (a.containsProperty("sourceid.accountorg") && a.getLong("sourceid.accountorg") == 0L) {
                a.set("sourceid.accountorg", defaultAccountOrg);
            } else if (a.containsProperty("sourceid.accorg") && a.getLong("sourceid.accorg") == 0L) {
                a.set("sourceid.accorg", defaultAccountOrg);
            }
        });
        return dynamicObjectCollection;
    }


    /**
     * Loads full source records by id and indexes them by id; if an id appears more than once, the
     * first record is kept.
     */
    private Map<Long, DynamicObject> findSource(Set<Long> sourceidSet, String entityname) {
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                sourceidSet.toArray(), MetadataServiceHelper.getDataEntityType(entityname));
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(a -> a.getLong("id"), b -> b, (m, n) -> m));
    }


}
