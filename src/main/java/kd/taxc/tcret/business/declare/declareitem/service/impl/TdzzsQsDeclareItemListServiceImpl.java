/*
 * Lists one "tdzzsqs" item for each distinct (skssqq, skssqz) pair found among completed
 * "tcvat_nsrxx" records of type "latqs" for the org. Unlike the other item services, it takes no
 * declare month, so every period on record is returned. The tax-office and sbbid conditions work
 * the same way as in the other services.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

public class TdzzsQsDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        //组织
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        //税务机关
        String taxoffice = (String) customParams.get("taxoffice");
        // Stays null when taxoffice is empty, so no tax-office condition is added to the query
        // array.
        QFilter swjgFilter = null;
        if(StringUtils.isNotEmpty(taxoffice)){
            swjgFilter = new QFilter("taxsourceid.taxauthority", QCP.equals, Long.valueOf(taxoffice));
        }
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter typeFilter = new QFilter("type", QCP.equals, "latqs");
        // Matches sbbid 0 and, when a sbbid is passed, also that id.
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, 0L);
        if(customParams.get("sbbid") != null){
            long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", QCP.equals, sbbid));
        }
        // Grouping on both date fields collapses records that share a period into a single row. No
        // order is requested, so items follow the DataSet's row order.
        GroupbyDataSet groupbyDataSet = QueryServiceHelper.queryDataSet(TdzzsQsDeclareItemListServiceImpl.class.getName(), "tcvat_nsrxx", "skssqq,skssqz", new QFilter[]{orgFilter, swjgFilter, statusFilter, typeFilter, sbbIdFilter}, null).groupBy(new String[]{"skssqq", "skssqz"});
        DataSet dataSet = groupbyDataSet.finish();
        for(Row row : dataSet){
            DynamicObject aqobject = new DynamicObject(dataEntityType);
            aqobject.set("taxtype", "tdzzsqs");
            aqobject.set("skssqq", row.getDate("skssqq"));
            // No taxlimit is set on these items, unlike the items built by the other services.
            aqobject.set("skssqz", row.getDate("skssqz"));
            collection.add(aqobject);
        }
        return collection;
    }
}
