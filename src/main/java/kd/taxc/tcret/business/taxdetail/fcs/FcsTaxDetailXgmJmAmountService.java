/*
 * Sums the jmamount entries of the first record that shares obj's number and the same skssqq and
 * skssqz dates, returning zero when no such record exists.
 */
package kd.taxc.tcret.business.taxdetail.fcs;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

public class FcsTaxDetailXgmJmAmountService {
    public static BigDecimal getXgmJmAmount(Map<String, List<DynamicObject>> numberMaps, DynamicObject obj) {
        List<DynamicObject> xgms = numberMaps.get(obj.getString("number"));
        if (CollectionUtils.isEmpty(xgms)) return BigDecimal.ZERO;
        // Only the first record with matching period dates counts; any later record for the same
        // number and period is ignored.
        Optional<DynamicObject> firstXgm = xgms.stream().filter(x -> x.get("skssqq").equals(obj.get("skssqq")) && x.get("skssqz").equals(obj.get("skssqz"))).findFirst();
        if (firstXgm.isPresent()) {
            DynamicObjectCollection xgmentryentity = firstXgm.get().getDynamicObjectCollection("entryentity");
            // Adds every entry's jmamount starting from zero; for example, entries of 10.00 and
            // 5.50 give 15.50.
            return xgmentryentity.stream().map(a -> a.getBigDecimal("jmamount")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return BigDecimal.ZERO;
    }
}
