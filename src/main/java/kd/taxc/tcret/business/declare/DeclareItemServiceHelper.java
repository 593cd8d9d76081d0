/*
 * Collects pending declaration items and taxable-list rows for the tcret taxes by asking each
 * registered provider for its list service. It then merges those rows with declaration entries
 * already saved for the month. queryList appends every provider's items into one tcret_pbt_items
 * collection. queryDeclareTaxableList gathers provider rows with each org's licence flag, loads
 * the month's tcret_declare_main entries and their tcvat_nsrxx status rows, and joins them on an
 * org/tax-office/base-tax/period key. The static provider list is filled once at class load and is
 * read by both query methods.
 */
package kd.taxc.tcret.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.HbsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.QsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsQsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsYjServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.YhsServiceProvider;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

public class DeclareItemServiceHelper {
    /**
     * Filled once by the static block with eight providers. Its order fixes the order in which
     * provider rows are appended before any merging.
     */
    private static List<ServiceProvider> providerList = new ArrayList<>(10);

    static {
        providerList.add(new YhsServiceProvider());
        providerList.add(new HbsServiceProvider());
        providerList.add(new FcsServiceProvider());
        providerList.add(new CcsServiceProvider());
        providerList.add(new QsServiceProvider());
        providerList.add(new TdzzsServiceProvider());
        providerList.add(new TdzzsYjServiceProvider());
        providerList.add(new TdzzsQsServiceProvider());
    }

    public static DynamicObjectCollection queryList(Map<String, Object> customParams) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        DynamicObjectCollection collection = new DynamicObjectCollection(dataEntityType, null);
        // Both flags are read as strings. A missing key yields null, which fails both equality
        // checks below and so takes the all-provider branch.
        String zerodeclare = (String) customParams.get("zerodeclare");
        String haslicense = (String) customParams.get("haslicense");

        // Any other combination, including absent flags, queries all eight providers.
        if ("true".equals(zerodeclare) && "false".equals(haslicense)) {
            // 查询无证零申报下的，目前只有印花
            DeclareItemListService service = new YhsServiceProvider().createDeclareItemListService();
            collection.addAll(service.queryList(customParams));
        } else {
            // Every provider receives the same customParams map. Rows are appended as returned, so
            // the same item from two providers would appear twice.
            for (ServiceProvider serviceProvider : providerList) {
                DeclareItemListService service = serviceProvider.createDeclareItemListService();
                collection.addAll(service.queryList(customParams));
            }
        }
        return collection;
    }

    public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, Date declareDate) {
        List<Map<String, Object>> taxableListDtos = new ArrayList<>();
        // A null result becomes an empty map, so providers then see no licence flag for any org.
        TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(orgList, "tcret");
        Map<Long, Boolean> licenseMap = result == null ? new HashMap<>() : result.getData();
        for (ServiceProvider serviceProvider : providerList) {
            DeclareTaxableListService service = serviceProvider.createDeclareTaxableListService();
            taxableListDtos.addAll(service.queryDeclareTaxableList(licenseMap, declareDate));
        }
        // The window runs from the start of the first day to the end of the last day of
        // declareDate's month. Any date in March, for example, selects declaredate values
        // throughout March.
        Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
        Date endDate = DateUtils.getLastDateOfMonth(declareDate);
        QFilter filter = new QFilter("org", "in", orgList);
        QFilter filter2 = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate)).and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
        // The entryentity fields are aliased, so each result row is one main/entry pair. A main
        // record with three entries gives three rows sharing one sbbid.
        DynamicObjectCollection declareMainList = QueryServiceHelper.query("tcret_declare_main", "org,taxauthority,sbbid,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz", new QFilter[]{filter, filter2});

        // When two rows build the same key, the merge function keeps the later row.
        Map<String, DynamicObject> declareEntryMap = declareMainList.stream().collect(Collectors.toMap(getDynamicObjectKeyFunction(), Function.identity(), (oldValue, newValue) -> newValue));
        List<Long> sbbid = declareMainList.stream().map((d) -> d.getLong("sbbid")).collect(Collectors.toList());
        // Loads the declaration-form status rows for every sbbid found. Repeated sbbids in the
        // in-filter are harmless.
        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id,billno,type,declarestatus,paystatus", new QFilter[]{new QFilter("id", "in", sbbid)});
        Map<Long, DynamicObject> nsrxxMap = collection.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        return combineCollection(declareDate, taxableListDtos, declareEntryMap, nsrxxMap);
    }

    private static List<Map<String, Object>> combineCollection(Date declareDate, List<Map<String, Object>> taxableListDtos,
                                                               Map<String, DynamicObject> declareEntryMap, Map<Long, DynamicObject> nsrxxMap) {
        taxableListDtos.forEach(map -> {
            map.put("templatetype", "ccxws");
            map.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
            map.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
            map.put("paystatus", TaxableListDto.PAYSTATUS_WJK);
            map.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
        });
        // This key format must match getDynamicObjectKeyFunction field for field, including the
        // date formatting. Otherwise saved entries will not meet their provider rows and show up
        // as extra rows. On duplicate keys the later provider row replaces the earlier one.
        Map<String, Map<String, Object>> map = taxableListDtos.stream()
                .collect(Collectors.toMap((dto) -> String.format("%d_%d_%d_%s_%s", dto.get("org"), dto.get("taxauthority"), dto.get("taxcatetory"), DateUtils.format(dto.get("skssqq")), DateUtils.format(dto.get("skssqz"))), Function.identity(), (oldvaule, newvalue) -> newvalue));
        // Each saved entry either enriches the matching provider row or adds a new row under its
        // key. Provider rows with no saved entry keep the defaults set above.
        for (Map.Entry<String, DynamicObject> entry : declareEntryMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject declareEntry = entry.getValue();
            Map<String, Object> taxableListDto = map.get(key);

            map.put(key, populateDto(taxableListDto, declareDate, nsrxxMap, declareEntry));
        }
        // Row order follows the map's iteration order, not the provider order.
        return new ArrayList<>(map.values());
    }

    private static Map<String, Object> populateDto(Map<String, Object> taxableListDto, Date declareDate, Map<Long, DynamicObject> nsrxxMap, DynamicObject declareEntry) {
        // When no provider row exists, the row is rebuilt from the saved entry, and month is set
        // to the requested declareDate.
        if (taxableListDto == null) {
            taxableListDto = new HashMap<>();
            Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(declareEntry.getString("taxtype"));
            taxableListDto.put("taxcatetory", baseTaxId);
            taxableListDto.put("org", declareEntry.getLong("org"));
            taxableListDto.put("taxauthority", declareEntry.getLong("taxauthority"));
            taxableListDto.put("skssqq", declareEntry.getDate("skssqq"));
            taxableListDto.put("skssqz", declareEntry.getDate("skssqz"));
            taxableListDto.put("month", declareDate);
        }
        // The statuses are reset to the defaults here, so a saved entry without a status row still
        // reads as undeclared and unpaid.
        taxableListDto.put("templatetype", "ccxws");
        taxableListDto.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
        taxableListDto.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
        taxableListDto.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
        taxableListDto.put("paystatus", TaxableListDto.PAYSTATUS_WJK);
        // For example, an entry with sbbid 42 and a tcvat_nsrxx row whose id is 42 gets that row's
        // billno as sbbno and its declare and pay statuses. Without such a row the defaults stay.
        DynamicObject nsrxx = nsrxxMap.get(declareEntry.getLong("sbbid"));
        if (nsrxx != null) {
            taxableListDto.put("sbbno", nsrxx.getString("billno"));
            taxableListDto.put("declarestatus", nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus", nsrxx.getString("paystatus"));
        }
        return taxableListDto;
    }

    /**
     * tcret申报表记录的分组键：
     * org + "_" + taxauthority + "_" + taxcatetory(基础税种id) + "_" + skssqq + "_" + skssqz
     *
     * @return 分组键函数
     */
    private static Function<DynamicObject, String> getDynamicObjectKeyFunction() {
        return d -> {
            // The key uses the base tax id derived from taxtype, the same value populateDto stores
            // as taxcatetory.
            Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(d.getString("taxtype"));
            return String.format("%d_%d_%d_%s_%s", d.getLong("org"), d.getLong("taxauthority"),
                    baseTaxId, DateUtils.format(d.getDate("skssqq")), DateUtils.format(d.getDate("skssqz")));
        };
    }
}
