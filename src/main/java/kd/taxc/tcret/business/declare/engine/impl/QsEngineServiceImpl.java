/*
 * Links deed tax registrations to a declaration. queryData finds enabled, submitted, non-withheld
 * registrations of the organization and tax office whose end date equals the period end, then
 * loads them in full. runEngine saves them as mapped source data under the declaration id. The
 * returned result carries an empty list, so the link lives only in the saved mapping.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.declare.engine.EngineService;

import org.apache.commons.collections.CollectionUtils;

/**
 * @desc 契税申报，关联契税登记数据
 */
public class QsEngineServiceImpl implements EngineService {

    @Override
    public ApiResult runEngine(EngineModel model) {
        DynamicObject[] sourceObjects = queryData(model);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        // The mapping is saved even when no registration matches, and in that case an empty list
        // is passed.
        SourceOperateHelper.saveMappingData("tdm_qishui_dj", sbbid, Arrays.asList(sourceObjects));
        return ApiResult.success(dynamicObjects);
    }

    private DynamicObject[] queryData(EngineModel model) {
        Long orgId = Long.valueOf(model.getOrgId());
        String taxoffice = ((String) model.getCustom().get("taxoffice"));
        // Unlike taxoffice, the period end is read as a Date object from the custom map and
        // compared for exact equality with enddate.
        Date skssqz = ((Date) model.getCustom().get("skssqz"));
        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        // 已启用、非代征、已提交
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("billstatus", "=", "C"));
        qFilters.add(new QFilter("withheld", "=", "0"));
        // 组织
        qFilters.add(new QFilter("org", "=", orgId));
        // 主管税务机关
        qFilters.add(new QFilter("taxoffice", "=", Long.valueOf(taxoffice)));
        // 结束日期等于所属期止
        qFilters.add(new QFilter("enddate", "=", skssqz));
        // Only ids are queried first; full objects, including their entries, are then loaded by id
        // with the registration entity's metadata.
        DynamicObjectCollection ids = QueryServiceHelper.query("tdm_qishui_dj", "id", qFilters.toArray(new QFilter[0]));
        if(CollectionUtils.isNotEmpty(ids)){
            return BusinessDataServiceHelper.load(ids.stream().map(e->e.get("id")).toArray(), EntityMetadataCache.getDataEntityType("tdm_qishui_dj"));

        }

        // Returning an empty array instead of null lets Arrays.asList in runEngine build an empty
        // list.
        return new DynamicObject[0];
    }
}
