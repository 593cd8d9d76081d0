/*
 * Looks up stamp-tax declaration status and an organization's stamp-tax element rows through the
 * platform query service and the tax main-data helper. Both getSbbBillStatus overloads first
 * collect declaration ids and statuses for an organization. They then find stamp-tax summary rows
 * for the requested period and map those rows back to a status. isExistTaxItem, queryYhsEntity,
 * getTaxItem and queryYhsEntityList each read the element collection of the first main-data record
 * for the organization. isExistTaxItem and queryYhsEntity filter that collection with isValidate,
 * which checks the effective window and, when given, the declaration type and period.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YhsUtils {

    /**
     * A fixed cutoff date, parsed once when the class initializes.
     */
    public final static Date YHS_NEW_VERSION_DATE = DateUtils.stringToDate2("2022-07-01");

    /**
     * 获取税务机关下的申报生成的印花税的申报单状态
     *
     * @param org        申报纳税组织
     * @param skssqq     税款所属期起
     * @param skssqz     税款所属期止
     * @param taxoffice  申报税务机关
     * @return 申报单状态
     */
    public static String getSbbBillStatus(Long org, Date skssqq, Date skssqz, DynamicObject taxoffice) {
        // Declarations are limited to the organization and the ccxws type, and to that tax
        // authority when a tax office is given.
        QFilter qFilter = new QFilter("org", "=", org);
        QFilter typeFilter = new QFilter("type", "=", "ccxws");
        if (taxoffice != null) {
            qFilter.and(new QFilter("taxauthority", "=", taxoffice.getLong("id")));
        }
        DynamicObjectCollection sbbList = QueryServiceHelper.query("tcvat_nsrxx", "id,billstatus", new QFilter[]{qFilter,typeFilter});
        List<String> sbbids = sbbList.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        // When an id appears twice, the later status is kept instead of throwing.
        Map<String, String> idTobillstatus = sbbList.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.getString("billstatus"), (m, n) -> n));

        QFilter taxtypeQfilter = new QFilter("taxtype", "=", ResManager.loadKDString("印花税","YhsUtils_1", "taxc-tcret"));
        QFilter sbbidQfilter = new QFilter("sbbid", "in", sbbids);
        // The period is widened to whole months: start becomes the first day of skssqq's month and
        // end the last day of skssqz's month.
        QFilter qFilter3 = new QFilter("startdate", "=", DateUtils.getFirstDateOfMonth(skssqq))
                .and("enddate", "=", DateUtils.getLastDateOfMonth2(skssqz));
        // Reads a single summary row matched by declaration id, tax type name and period, and
        // returns that declaration's status, or null when no row matches.
        DynamicObject zbHbObject = QueryServiceHelper.queryOne("tcret_ccxws_zb_hb", "sbbid", new QFilter[]{sbbidQfilter, taxtypeQfilter, qFilter3});
        if (zbHbObject != null) {
            return idTobillstatus.get(zbHbObject.getString("sbbid"));
        }
        return null;
    }

    /**
     * 获取申报生成的印花税的申报单状态
     *
     * @param org        申报纳税组织
     * @param skssqq     税款所属期起
     * @param skssqz     税款所属期止
     * @param key        为 count 时按次申报的所属期查询
     * @param sy         税源数据
     * @return 申报单状态，键为 税目_所属期起_所属期止
     */
    public static Map<String, String> getSbbBillStatus(Long org, Date skssqq, Date skssqz,String key,DynamicObject[] sy) {
        Map<String, String> map = new HashMap<>(10);
        QFilter qFilter = new QFilter("org", "=", org);
        QFilter typeFilter = new QFilter("type", "=", "ccxws");

        // Unlike the overload above, this reads the declaration main table and ignores any tax
        // office.
        DynamicObjectCollection sbbList = QueryServiceHelper.query("tctb_declare_main", "id,billstatus", new QFilter[]{qFilter,typeFilter});
        List<String> sbbids = sbbList.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        Map<String, String> idTobillstatus = sbbList.stream().collect(Collectors.toMap(a -> a.getString("id"), b -> b.getString("billstatus"), (m, n) -> n));

        // Collects the end dates of on-demand (acsb) tax source rows; sy must not be null.
        List<Date> acsbSkssqzList = Arrays.stream(sy).filter(a -> "acsb".equals(a.getString("declaretype"))).map(b -> b.getDate("skssqz")).collect(Collectors.toList());

        QFilter taxtypeQfilter = new QFilter("taxtype", "=", ResManager.loadKDString("印花税","YhsUtils_1", "taxc-tcret"));
        QFilter sbbidQfilter = new QFilter("sbbid", "in", sbbids);
        QFilter skssqQfilter = new QFilter("startdate", "=", DateUtils.getFirstDateOfMonth(skssqq))
                .and("enddate", "=", DateUtils.getLastDateOfMonth2(skssqz));
        // With key "count", both start and end must be one of those end dates instead of matching
        // the month range.
        if("count".equals(key)){
            skssqQfilter = new QFilter("startdate", "in",acsbSkssqzList )
                    .and("enddate", "in", acsbSkssqzList);
        }
        DynamicObjectCollection zbHbObject = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,sm,startdate,enddate", new QFilter[]{sbbidQfilter, taxtypeQfilter, skssqQfilter});
        if (zbHbObject != null) {
            for (DynamicObject object : zbHbObject) {
                // The key joins the tax item, the formatted start and the formatted end with
                // underscores. A later row with the same key overwrites an earlier one, and an
                // unknown declaration id maps to null.
                String mapKey = object.getString("sm") + "_" + DateUtils.format(object.getDate("startdate")) + "_" + DateUtils.format(object.getDate("enddate"));
                map.put(mapKey, idTobillstatus.get(object.getString("sbbid")));
            }
        }
        return map;
    }

    /**
     * 判断印花税个性化选择的税目是否存在于组织的印花税要素中
     *
     * @param taxitem    印花税税目
     * @param org        申报组织
     * @param skssqq      申报所属期起
     * @param skssqz     申报所属期止
     * @return true 存在
     */
    public static boolean isExistTaxItem(DynamicObject taxitem, DynamicObject org, Date skssqq, Date skssqz) {
        // Only the first main-data record returned for the organization is inspected.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
            DynamicObject dynamicObject = taxResult.getData().get(0);
            DynamicObjectCollection yhsentity = dynamicObject.getDynamicObjectCollection("yhsentity");
            String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
            // Compares the element's tax rate id with the item id as primitive longs, then applies
            // isValidate with declaration type aqsb and the period derived from the dates; any
            // surviving row means the item exists.
            Optional<DynamicObject> first = yhsentity.stream().filter(d -> d.getLong("taxrate.id") == taxitem.getLong("id"))
                    .filter(d -> isValidate(d, skssqq, skssqz, "aqsb", taxLimit))
                    .findFirst();

            return first.isPresent();
        } else {
            return false;
        }

    }

    /**
     * 查询合法的要素
     */
    public static List<DynamicObject> queryYhsEntity(Long orgid, Date skssqq, Date skssqz, String declaretype) {
        // A missing organization or period bound returns an empty list without querying.
        if (orgid == null || skssqq == null || skssqz == null) {
            return new ArrayList<>();
        }
        String period = DateUtils.getTaxLimit(skssqq, skssqz);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgid));
        if (result.isSuccess() && !EmptyCheckUtils.isEmpty(result.getData())) {
            DynamicObject taxMain = result.getData().get(0);
            DynamicObjectCollection yhsEntitys = taxMain.getDynamicObjectCollection("yhsentity");
            // An empty declaretype skips that check, because filter treats empty values as no
            // constraint.
            return yhsEntitys.stream().filter(s -> isValidate(s, skssqq, skssqz, declaretype, period)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public static boolean isValidate(DynamicObject yhsEntity, Date skssqq, Date skssqz, String declaretype, String period) {
        // The element must take effect by the period start and, if it has an expiry, last until
        // the period end; effectivedate must be non-null.
        return yhsEntity.getDate("effectivedate").compareTo(skssqq) <= 0
                && (yhsEntity.getDate("expirydate") == null || yhsEntity.getDate("expirydate").compareTo(skssqz) >= 0)
                && filter(yhsEntity, "declaretype", declaretype)
                && filter(yhsEntity, "period", period);
    }

    private static boolean filter(DynamicObject yhsEntity, String key, String value) {
        // A null or empty value imposes no constraint; otherwise the stored string must equal it
        // exactly.
        if (EmptyCheckUtils.isNotEmpty(value)) {
            return value.equals(yhsEntity.getString(key));
        }
        return true;
    }

    public static DynamicObject getTaxItem(DynamicObject org, String taxitemNumber) {

        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(org.getLong("id")));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject dynamicObject = taxResult.getData().get(0);
            DynamicObjectCollection yhsentity = dynamicObject.getDynamicObjectCollection("yhsentity");
            // Matches by tax rate number only, ignoring dates, declaration type and period;
            // returns null when nothing matches or the query fails.
            Optional<DynamicObject> dynamicObject1 = yhsentity.stream().filter(d -> d.getString("taxrate.number").equals(taxitemNumber)).findFirst();
            return dynamicObject1.orElse(null);
        } else {
            return null;
        }


    }

    public static List<DynamicObject> queryYhsEntityList(Long orgId) {
        List<DynamicObject> yhsEntityList = new ArrayList<>();
        // Nothing is queried unless the organization has stamp tax enabled; otherwise an empty
        // list is returned.
        Boolean yhsEnable = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // The element collection of the first record is returned as it is.
                yhsEntityList = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity");
            }
        }
        return yhsEntityList;

    }
}
