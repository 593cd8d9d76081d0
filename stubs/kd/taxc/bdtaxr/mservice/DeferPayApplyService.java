// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Deferred-payment applications ({@value #ENTITY}: {@code sbbid}, {@code declarestatus},
 * {@code paystatus}) follow the declarations they belong to.
 */
public class DeferPayApplyService {
    public static final String ENTITY = "bdtaxr_deferpay_apply";

    public void manualDeclare(List<?> sbbIds) {
        update(sbbIds, "declarestatus", "declared");
    }

    public void cancelDeclare(List<?> sbbIds) {
        update(sbbIds, "declarestatus", "editing");
    }

    public void cancelPay(List<?> sbbIds) {
        update(sbbIds, "paystatus", "unpaid");
    }

    private static void update(List<?> sbbIds, String field, String value) {
        if (sbbIds == null || sbbIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Object id : sbbIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        DynamicObject[] applies = BusinessDataServiceHelper.load(ENTITY, "id,sbbid," + field,
                new QFilter[]{new QFilter("sbbid", "in", ids)});
        for (DynamicObject apply : applies) {
            apply.set(field, value);
        }
        SaveServiceHelper.save(applies);
    }
}
