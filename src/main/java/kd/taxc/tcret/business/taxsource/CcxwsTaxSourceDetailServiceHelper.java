/*
 * Collects tax-source detail data for one declaration id across every tax type recorded for it. It
 * reads the tax types from the tcret_ccxws_zb_hb rows of that sbbid, maps each type to a key and
 * asks TaxSourceDetailServiceFactory for a service. It merges every service's result into one map.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcret.business.taxsource.detail.TaxSourceDetailService;
import kd.taxc.tcret.business.taxsource.detail.TaxSourceDetailServiceFactory;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

public class CcxwsTaxSourceDetailServiceHelper {

    /**
     * 根据申报id查询明细
     */
    public static Map<String, List<Map<String, Object>>> getTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> data = new HashMap<>();

        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query(
                "tcret_ccxws_zb_hb"
                , "sbbid,taxtype"
                , new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbId))});

        // Duplicates collapse in the set, so each tax type is queried once; with no rows, the
        // method returns an empty map.
        Set<String> collect = tcretCcxwsZbs.stream().map(a -> a.getString("taxtype")).collect(Collectors.toSet());

        for (String taxType : collect) {
            String key = TcretTaxTypeEnum.getTaxtypeByCategoryName(taxType);

            TaxSourceDetailService taxSourceDetailService = TaxSourceDetailServiceFactory.createService(key);

            // Types for which the factory returns no service are skipped.
            if (taxSourceDetailService != null) {
                Map<String, List<Map<String, Object>>> listMap = taxSourceDetailService.queryTaxSourceDetailBySbbId(sbbId);
                // If two services return the same key, the later one overwrites the earlier.
                // Because set iteration order is unspecified, which one wins is also unspecified.
                data.putAll(listMap);
            }
        }

        return data;
    }


}
