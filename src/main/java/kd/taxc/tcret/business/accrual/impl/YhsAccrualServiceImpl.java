/*
 * Creates the stamp duty accrual draft, adding the isxxwlqy flag for its org and period. To fill
 * the detail lines, it builds an EngineModel carrying the org, the formatted dates, that flag and
 * the org relation map. It then deletes the stored tcret_yhs_sjjt_detail and tcret_yhsjt_adjust
 * records for the same org and period. Next it runs the YhsAccrualDataService chosen by the org's
 * dimension type, which writes into the draft's entryentity. Finally it sets jtynsesum.
 */
package kd.taxc.tcret.business.accrual.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.accrual.AccrualCalcDtoBuilder;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataService;
import kd.taxc.tcret.business.accrual.yhs.YhsAccrualDataServiceFactory;
import kd.taxc.tcret.business.dimension.ProvisionDimensionHelper;
import kd.taxc.tcret.common.entity.AccrualCalcDto;

public class YhsAccrualServiceImpl implements AccrualCalcService {

    private static Log logger = LogFactory.getLog(YhsAccrualServiceImpl.class);

    @Override
    public DynamicObject doCalAccrualInfo(AccrualCalcDto accrualCalcDto) {
        DynamicObject accrualDraftObj = AccrualCalcDtoBuilder.doInitAccrualObj(accrualCalcDto, "tcret_yhs_acccrual");
        // The flag is stored on the draft, and doCalcAccrualDetails later reads it back from there
        // for the engine.
        String isxxwlqy = TaxBaseDataUtils.isXxwlqy(accrualCalcDto.getOrgId().toString(), accrualCalcDto.getSkssqq(), accrualCalcDto.getSkssqz());
        accrualDraftObj.set("isxxwlqy", isxxwlqy);
        return accrualDraftObj;
    }

    @Override
    public DynamicObjectCollection doCalcAccrualDetails(DynamicObject accrualDraftObj) {
        String orgId = accrualDraftObj.getDynamicObject("org").getString("id");
        Date startdate = accrualDraftObj.getDate("skssqq");
        Date enddate = accrualDraftObj.getDate("skssqz");
        // Dates are passed to the engine as formatted strings; the delete filters below parse them
        // back with DateUtils.stringToDate.
        EngineModel engineModel = new EngineModel(orgId, DateUtils.format(startdate), DateUtils.format(enddate));
        engineModel.getCustom().put("FromClass", "YhsAccrualDraftFormPlugin");
        engineModel.getCustom().put("org", orgId);
        engineModel.getCustom().put("isxxwlqy", accrualDraftObj.getString("isxxwlqy"));

        // The relation map is built for this single tax org and period and passed to the engine
        // under the key "OrgRelationMap".
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(Collections.singletonList(Long.parseLong(orgId)), startdate, enddate);
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        try {
            // 清理基础数据
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(engineModel.getOrgId()));
            QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(engineModel.getStartDate()));
            QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(engineModel.getEndDate()));
            // Records for this org and period are deleted before the engine runs, so a rerun does
            // not leave the earlier detail and adjust records beside the new ones.
            DeleteServiceHelper.delete("tcret_yhs_sjjt_detail", new QFilter[]{orgFilter, startFilter, endFilter});
            DeleteServiceHelper.delete("tcret_yhsjt_adjust", new QFilter[]{orgFilter, startFilter, endFilter});
            logger.info("开始执行印花税税金计提引擎");
            long start = System.currentTimeMillis();
            String type = ProvisionDimensionHelper.getDimensionType(engineModel.getOrgId(), DeclareTaxType.YHS.getBaseTaxId(), startdate, enddate);
            // The service is chosen by the dimension type and fills detailList in place, which is
            // why the sum comes after execute.
            YhsAccrualDataService yhsAccrualDataService = YhsAccrualDataServiceFactory.getService(type);
            yhsAccrualDataService.execute(detailList, engineModel);
            accrualDraftObj.set("jtynsesum", doSumJtynse(detailList));
            logger.info("结束执行印花税税金计提引擎，耗时：" + (System.currentTimeMillis() - start));
        } catch (Exception e) {
            // Any exception, checked or not, is rethrown unchecked with the same message and the
            // original as its cause.
            throw new RuntimeException(e.getMessage(), e);
        }

        return detailList;
    }
}
