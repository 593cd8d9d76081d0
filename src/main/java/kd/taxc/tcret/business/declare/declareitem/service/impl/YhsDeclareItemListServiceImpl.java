/*
 * Builds the item list for an org whose "yhs" flag from isTaxcMainYhsEnableByOrgId is true;
 * otherwise it returns an empty collection. When zerodeclare is "false", one "times" item is built
 * from the "acsb" entries in the entry entity of TcretTaxSource.YHSAC. The item spans the earliest
 * start to the latest end of those entries. Then, for each limit in TaxConstant.TAX_LIMITS, an
 * "aqsb" entry with that limit's exact period adds one "yhsaq" item.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.common.enums.TcretTaxSource;

/**
 * 印花税申报事项列表
 */
public class YhsDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * Entity queried by both builders below; its name comes from the YHSAC enum's entry entity.
     */
    private static final String TCRET_YHS_TAX_SOURCE_INFO = TcretTaxSource.YHSAC.getEntryEntity();

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        String zerodeclare = (String) customParams.get("zerodeclare");
        // orgid must be a numeric string, or parseLong throws. The returned data is unboxed
        // straight to boolean.
        boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(Long.parseLong(orgid)).getData();
        DynamicObjectCollection yhsDeclareItemCollection = new DynamicObjectCollection();
        if(yhsEnable) {
            Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
            // Only the exact string "false" builds the per-times item; a null or any other value
            // skips it.
            if ("false".equals(zerodeclare)) {
                buildYhsACDeclareItem(yhsDeclareItemCollection, customParams, declaremonth, orgid);
            }
            // Runs whether or not the per-times item was built, and each limit adds at most one
            // item.
            for (String taxLimit : TaxConstant.TAX_LIMITS) {
                buildYhsAQDeclareItem(yhsDeclareItemCollection, customParams, declaremonth, taxLimit);
            }
            return yhsDeclareItemCollection;
        }
        return yhsDeclareItemCollection;
    }

    /**
     * 构造印花税按次申报事项列表数据
     * @param yhsDeclareItemCollection 打包数据
     * @param customParams 参数信息
     * @param declaremonth 当前所属期
     * @param orgid 组织
     */
    private void buildYhsACDeclareItem(DynamicObjectCollection yhsDeclareItemCollection, Map<String, Object> customParams, Date declaremonth, String orgid) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        DynamicObject acObjects = new DynamicObject(dataEntityType);
        // Collects every per-times entry for the org that ends on or before the declare date, with
        // no lower bound on the start date.
        QFilter q1 = new QFilter("declaretype", QCP.equals, "acsb");
        QFilter q2 = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        QFilter q3 = new QFilter("sbbid", QCP.equals, 0L);
        if(customParams.get("sbbid") != null){
            long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            q3 = q3.or(new QFilter("sbbid", QCP.equals, sbbid));
        }
        QFilter q4 = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(declaremonth));
        // taxoffice is required here: a missing value becomes the string "null", and Long.valueOf
        // then throws NumberFormatException.
        QFilter q5 = new QFilter("taxoffice", QCP.equals, Long.valueOf(String.valueOf(customParams.get("taxoffice"))));
        DynamicObjectCollection collection = QueryServiceHelper.query(TCRET_YHS_TAX_SOURCE_INFO, "id,skssqq,skssqz", new QFilter[]{q1, q2, q3, q4, q5});
        // Sorted ascending by start, so the first element holds the earliest skssqq.
        DynamicObjectCollection collect = collection.stream().sorted(Comparator.comparing(o -> o.getDate("skssqq")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // Sorted descending by end, so the first element holds the latest skssqz. With entries
        // spanning days 1 to 5 and 3 to 9, the item spans day 1 to day 9.
        DynamicObjectCollection reversedCollect = collection.stream().sorted(Comparator.comparing((DynamicObject o) -> o.getDate("skssqz")).reversed())
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // Guards both get(0) calls; with no matching entries, no per-times item is added.
        if (collection.size() > 0) {
            acObjects.set("taxtype", "yhsac");
            acObjects.set("skssqq", collect.get(0).get("skssqq"));
            acObjects.set("skssqz", reversedCollect.get(0).get("skssqz"));
            acObjects.set("taxlimit", "times");
            yhsDeclareItemCollection.add(acObjects);
        }
    }

    /**
     * 构造印花税按期申报事项列表数据
     * @param yhsDeclareItemCollection 打包数据
     * @param customParams 参数信息
     * @param declaremonth 当前所属期
     * @param taxLimit 期间
     */
    private void buildYhsAQDeclareItem(DynamicObjectCollection yhsDeclareItemCollection, Map<String, Object> customParams, Date declaremonth, String taxLimit) {
        // A null map for this limit means no period is checked and no item is added.
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, taxLimit);
        if (skssqzMap != null) {
            Date skssqq = (Date) skssqzMap.get("skssqq");
            Date skssqz = (Date) skssqzMap.get("skssqz");
            QFilter q1 = new QFilter("declaretype", QCP.equals, "aqsb");
            // The end date goes through DateUtils.trunc in both the filter and the stored item, so
            // the item carries the same value that was queried.
            QFilter q2 = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.equals, DateUtils.trunc(skssqz));
            QFilter q3 = new QFilter("org", QCP.equals, Long.valueOf(String.valueOf(customParams.get("orgid"))));
            QFilter q4 = new QFilter("sbbid", QCP.equals, 0L);
            // As in the per-times builder, a missing taxoffice makes Long.valueOf throw
            // NumberFormatException.
            QFilter q5 = new QFilter("taxoffice", QCP.equals, Long.valueOf(String.valueOf(customParams.get("taxoffice"))));
            if(customParams.get("sbbid") != null){
                long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
                q4 = q4.or(new QFilter("sbbid", QCP.equals, sbbid));
            }
            boolean exists = QueryServiceHelper.exists(TCRET_YHS_TAX_SOURCE_INFO, new QFilter[]{q1, q2, q3, q4, q5});
            if (exists) {
                // Metadata is looked up only when a matching entry exists.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
                DynamicObject yearObjects = new DynamicObject(dataEntityType);
                yearObjects.set("taxtype", "yhsaq");
                yearObjects.set("skssqq", skssqq);
                yearObjects.set("skssqz", DateUtils.trunc(skssqz));
                yearObjects.set("taxlimit", taxLimit);
                yhsDeclareItemCollection.add(yearObjects);
            }
        }
    }
}
