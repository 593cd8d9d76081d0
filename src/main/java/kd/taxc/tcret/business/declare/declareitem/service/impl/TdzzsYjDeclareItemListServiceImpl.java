/*
 * Builds "tdzzsyj" items for the declare month. DateUtils.getTaxLimitSkssqzMap supplies a start
 * and end date for each tax limit. For each limit, the code checks whether a completed
 * "tcvat_nsrxx" record of type "latyj" exists for that exact period, and adds an item labelled
 * with the limit key when it does.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

public class TdzzsYjDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        //申报日期
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        //组织
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        //税务机关
        String taxoffice = (String) customParams.get("taxoffice");
        // Stays null when taxoffice is empty, so no tax-office condition is built for the
        // existence checks.
        QFilter swjgFilter = null;
        if(StringUtils.isNotEmpty(taxoffice)){
            swjgFilter = new QFilter("taxsourceid.taxauthority", QCP.equals, Long.valueOf(taxoffice));
        }
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter typeFilter = new QFilter("type", QCP.equals, "latyj");
        // Matches sbbid 0 and, when a sbbid is passed, also records with that id.
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, 0L);
        if(customParams.get("sbbid") != null){
            long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", QCP.equals, sbbid));
        }

        Map<String, Map<String, Date>> limitSkssqzMap = DateUtils.getTaxLimitSkssqzMap(declaremonth);
        // Each map entry yields at most one item, and items follow the map's iteration order.
        for (Map.Entry<String, Map<String, Date>> entry : limitSkssqzMap.entrySet()) {
            String taxlimit = entry.getKey();
            Map<String, Date> skssqzMap = entry.getValue();
            // Both ends must match exactly, unlike the monthly check in the "tdzzs" service, which
            // only bounds the end date.
            QFilter skssqqzFilter = new QFilter("skssqq", QCP.equals, skssqzMap.get("skssqq")).and("skssqz", QCP.equals, skssqzMap.get("skssqz"));
            //校验该期限是否存在有效的申报数据
            boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgFilter, swjgFilter, statusFilter, typeFilter, sbbIdFilter, skssqqzFilter});
            if (exists) {
                DynamicObject aqobject = new DynamicObject(dataEntityType);
                aqobject.set("taxtype", "tdzzsyj");
                aqobject.set("skssqq", skssqzMap.get("skssqq"));
                aqobject.set("skssqz", skssqzMap.get("skssqz"));
                // The map key is stored as the item's taxlimit, so the key also labels the period.
                aqobject.set("taxlimit", taxlimit);
                collection.add(aqobject);
            }
        }

        return collection;
    }
}
