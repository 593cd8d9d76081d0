// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/** Status operations on declarations. */
public class DeclareUtils {
    /**
     * Runs the operation (submit, unsubmit, audit, unaudit...) on the records of the entity. Success:
     * a successful result. Failure: the operation's result as data (or only a message when there is
     * nothing to run). With stopOnEmpty, an empty id list is a failure, else a success.
     */
    public static ValidDataResultVo submit(List<Object> ids, String operateKey, String entity, boolean stopOnEmpty) {
        if (ids == null || ids.isEmpty()) {
            return new ValidDataResultVo(!stopOnEmpty, stopOnEmpty ? "No record to " + operateKey + "." : null, null);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, ids.toArray(), OperateOption.create());
        if (result.isSuccess()) {
            return new ValidDataResultVo(Boolean.TRUE, result.getMessage(), null);
        }
        return new ValidDataResultVo(Boolean.FALSE, result.getMessage(), result);
    }
}
