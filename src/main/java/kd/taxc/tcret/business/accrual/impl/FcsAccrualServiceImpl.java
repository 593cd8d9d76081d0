/*
 * Computes property tax and urban land use tax accrual details for a draft that doCalAccrualInfo
 * creates. The draft's taxtype chooses the path. For FCS, the price-based and rent-based handlers
 * both run; for CZTDSYS, the land handler runs. Every record a handler returns becomes one detail
 * row with payable, relief and net payable. Where the provision share plan rule asks for it, the
 * row also gets the source's accounting org and business dimension. Amounts are then rounded to 2
 * decimals before jtynsesum is written.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.common.entity.AccrualCalcDto;
import kd.taxc.tcret.formplugin.accrual.handler.AbstractFcsAccrualDraftCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FcsHireAccrualCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FcsPriceAccrualCalHandler;
import kd.taxc.tcret.formplugin.accrual.handler.FctdsAccrualCalHandler;

public class FcsAccrualServiceImpl implements AccrualCalcService {

    /**
     * Holds one handler instance per key, shared by every call, under the keys fcscj
     * (price-based), fcscz (rent-based) and cztdsys (land).
     */
    private static final Map<String, AbstractFcsAccrualDraftCalHandler> calServiceMap = new HashMap<>();

    static {
        calServiceMap.put("fcscj",new FcsPriceAccrualCalHandler());
        calServiceMap.put("fcscz",new FcsHireAccrualCalHandler());
        calServiceMap.put("cztdsys",new FctdsAccrualCalHandler());
    }

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        return AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_fcs_accrual_draft");
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // taxtype may hold a referenced object or a bare id. It is reduced to the id before being
        // compared with the BaseTaxCategory constants. Any other tax type adds no rows.
        Object taxtype = accrualDraftObj.get("taxtype");
        if(taxtype instanceof DynamicObject){
            taxtype=((DynamicObject) taxtype).getLong("id");
        }
        if(BaseTaxCategory.FCS.equals(taxtype)){
            calFcsList(doCreateAccrualCalcDto(accrualDraftObj),detailList);
        }else if(BaseTaxCategory.CZTDSYS.equals(taxtype)){
            calTdsList(doCreateAccrualCalcDto(accrualDraftObj), detailList);
        }
        // Rounding runs before the total is summed, so jtynsesum equals the sum of the rounded
        // rows.
        setScaleOfAmount(detailList);
        accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
        return detailList;
    }

    /**
     * 构造入参
     */
    private AccrualCalcDto doCreateAccrualCalcDto(DynamicObject accrualDraftObj){
        // The new DTO carries only the org and the period dates. The tax type is set later by
        // calFcsList or calTdsList.
        AccrualCalcDto accrualCalcDto=new AccrualCalcDto();
        Object org = accrualDraftObj.get("org");
        Long orgId=null;
        // org may be stored either as an id or as an object. Any other value leaves orgId null.
        if(org instanceof Long){
            orgId= (Long) org;
        }else if(org instanceof DynamicObject){
            orgId= ((DynamicObject) org).getLong("id");
        }
        accrualCalcDto.setOrgId(orgId);
        accrualCalcDto.setSkssqq(accrualDraftObj.getDate("skssqq"));
        accrualCalcDto.setSkssqz(accrualDraftObj.getDate("skssqz"));

        return accrualCalcDto;
    }

    /**
     * 获取城镇土地使用税计提明细
     */
    private void calTdsList(AccrualCalcDto accrualCalcDto, DynamicObjectCollection detailList) {
        AbstractFcsAccrualDraftCalHandler tdsHandler = calServiceMap.get("cztdsys");
        // The handler runs before the tax type is set on the DTO. That tax type is read afterwards
        // only by addDimensionData.
        List<DynamicObject> tdAccrualDetail = tdsHandler.cal(accrualCalcDto);
        accrualCalcDto.setTaxType(BaseTaxCategory.CZTDSYS);
        tdAccrualDetail.forEach(t -> {
            DynamicObject detail = detailList.addNew();
            doSetEntry(t, detail, accrualCalcDto);
            // For land rows, the basis is the occupied land area, the item is the land level, and
            // the rate is the tax standard.
            detail.set("calsource", t.get("occupylandarea"));
            detail.set("taxitem", t.get("landlevel"));
            detail.set("taxrate", t.get("taxstandard"));
        });
    }

    /**
     * 获取房产税计提明细
     */
    private void calFcsList(AccrualCalcDto accrualCalcDto,DynamicObjectCollection detailList){
        AbstractFcsAccrualDraftCalHandler cjHandler = calServiceMap.get("fcscj");
        // Both handlers receive the same DTO, and their rows are appended price-based first, then
        // rent-based.
        List<DynamicObject> priceAccrualDetail = cjHandler.cal(accrualCalcDto);
        AbstractFcsAccrualDraftCalHandler czHandler = calServiceMap.get("fcscz");
        List<DynamicObject> hireAccrualDetail = czHandler.cal(accrualCalcDto);
        //填充入参参数
        accrualCalcDto.setTaxType(BaseTaxCategory.FCS);
        priceAccrualDetail.forEach(p->{
            DynamicObject detail = detailList.addNew();
            doSetEntry(p, detail, accrualCalcDto);
            // Price-based rows use taxbasis as the basis and a localized fixed item label.
            detail.set("calsource", p.get("taxbasis"));
            detail.set("taxitem", ResManager.loadKDString("从价计征", "FcsAccrualServiceImpl_0", "taxc-tcret", new Object[0]));
            detail.set("taxrate", p.get("taxrate"));
        });
        hireAccrualDetail.forEach(h->{
            DynamicObject detail = detailList.addNew();
            doSetEntry(h, detail, accrualCalcDto);
            detail.set("calsource", h.get("currental"));
            detail.set("taxitem", ResManager.loadKDString("从租计征", "FcsAccrualServiceImpl_1", "taxc-tcret", new Object[0]));
            detail.set("taxrate", h.get("taxrate"));
            // This overwrites the itemno that doSetEntry set from number, so rent-based rows show
            // the lease contract number instead.
            detail.set("itemno", h.get("leasecontractno"));
        });
    }

    /**
     * 填充计提明细
     */
    private void doSetEntry(DynamicObject d ,DynamicObject detail,AccrualCalcDto accrualCalcDto){
        detail.set("itemno", d.get("number"));
        detail.set("ynse", d.get("currentpayable"));
        detail.set("jmse", d.get("currentjmamount"));
        // Net payable is derived from the two values just set, so it must stay after them.
        detail.set("jtynse", detail.getBigDecimal("ynse").subtract(detail.getBigDecimal("jmse")));
        detail.set("projectname", d.get("name"));
        detail.set("taxlimit", d.get("taxlimit"));
        DynamicObject sourceid = d.getDynamicObject("sourceid");
        // A row without a source stores 0 as its source id and gets no dimension data.
        detail.set("taxsourceid", sourceid==null? 0L: sourceid.get("id"));
        if(sourceid!=null){
            addDimensionData(detail, accrualCalcDto, sourceid);
        }
    }

    /**
     * 计提明细添加维度字段
     */
    private void addDimensionData(DynamicObject detail,AccrualCalcDto accrualCalcDto,DynamicObject sourceid) {
        // 根据规则查询维度数据
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(accrualCalcDto.getOrgId()), accrualCalcDto.getTaxType(),
                AccrualConstant.TAXSYSTEM_CHINA, accrualCalcDto.getSkssqq(),accrualCalcDto.getSkssqz());
        // Only the first share plan entry returned is used, and its rule flags decide which
        // dimensions are copied.
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject entry = taxResult.getData().get(0);
            boolean isdimprovision = entry.getBoolean("ruleentity.rule.isdimprovision");
            String provisiondimension = entry.getString("ruleentity.rule.provisiondimension");
            // Sources name the accounting org field either accountorg or accorg. The property
            // check picks whichever this source has.
            if(isdimprovision && provisiondimension.contains("accountorg")) {
                if(sourceid.containsProperty("accountorg")) {
                    detail.set("accorg", sourceid.get("accountorg"));
                }else {
                    detail.set("accorg", sourceid.get("accorg"));
                }
            }
            // The three business dimension fields are copied together as one set.
            if(isdimprovision && provisiondimension.contains("businessdimension")) {
                detail.set("bizdimensiontype", sourceid.get("bizdimensiontype"));
                detail.set("bizdimensionname", sourceid.get("bizdimensionname"));
                detail.set("bizdimensionid", sourceid.get("bizdimensionid"));
            }
        }
    }

    /**
     * 金额统一两位小数
     */
    private void setScaleOfAmount(DynamicObjectCollection detailList){

        // An empty detail list has nothing to round and returns at once.
        if(CollectionUtils.isEmpty(detailList)){
            return;
        }

        detailList.forEach(d->{
            // Half-up rounding to 2 decimals turns 12.345 into 12.35 and 12.344 into 12.34.
            d.set("calsource",d.getBigDecimal("calsource").setScale(2, BigDecimal.ROUND_HALF_UP));
            d.set("ynse",d.getBigDecimal("ynse").setScale(2, BigDecimal.ROUND_HALF_UP));
            d.set("jmse",d.getBigDecimal("jmse").setScale(2, BigDecimal.ROUND_HALF_UP));
            d.set("jtynse",d.getBigDecimal("jtynse").setScale(2, BigDecimal.ROUND_HALF_UP));
        });
    }
}
