// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.MemStore;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Runs an entity operation the way the platform does (the form view's invokeOperation comes here
 * too):
 * 1. plug-ins from registry key {@code op.<entity>.<opKey>.plugins} are created (in that order);
 * 2. onPreparePropertys, then onAddValidators; the validators run on the data entities (a built-in
 *    bill-status check comes first for submit/unsubmit/audit/unaudit: A -> B, B -> A, B -> C,
 *    C -> A). Any Error or FatalError: the result fails with all messages, the store is untouched;
 * 3. beforeExecuteOperationTransaction;
 * 4. in one transaction (joins a running one; rolled back on an exception):
 *    beginOperationTransaction (a plug-in that marks the result failed there stops the operation
 *    before the store work), the operation's own store work by
 *    {@code op.<entity>.<opKey>.type} (default: the key when it is save, delete, submit, unsubmit,
 *    audit or unaudit, else donothing; a form-side type such as refresh does nothing here; save
 *    gives a record without a bill number of an entity with a billno field one by the code rule),
 *    endOperationTransaction;
 * 5. the pks go to getSuccessPkIds, then afterExecuteOperationTransaction (after the commit).
 * Records given by pk are loaded whole from the store; a missing pk fails the operation.
 */
public class OperationServiceHelper {

    private static final List<String> TYPES = Arrays.asList("save", "delete", "submit", "unsubmit", "audit",
            "unaudit");

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds) {
        return executeOperate(operationKey, entityNumber, pkIds, null);
    }

    /**
     * The option is ignored in this stub. The platform passes it on to the operation's plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject o = MemStore.load(entityNumber, pk);
            if (o == null) {
                fail(result, new ValidationErrorInfo("", pk, found.size(), 0, "notfound", "",
                        "No " + entityNumber + " record with id " + pk + ".", ErrorLevel.Error));
            } else {
                found.add(o);
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        return run(operationKey, entityNumber, found.toArray(new DynamicObject[0]), result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
            DynamicObject[] dataEntities, OperateOption option) {
        return run(operationKey, entityNumber, dataEntities, new OperationResult());
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] data, OperationResult result) {
        String type = operationType(entity, opKey);
        List<AbstractOperationServicePlugIn> plugins = createPlugins(entity, opKey, result);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        String from = requiredStatus(type);
        if (from != null) {
            addValidators.addValidator(statusValidator(from));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addValidators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i], i);
        }
        for (AbstractValidator v : addValidators.getValidators()) {
            v.setOperateKey(opKey);
            v.setDataEntities(extended);
            v.validate();
            for (ValidationErrorInfo info : v.getErrorInfos()) {
                if (info.getLevel() == ErrorLevel.Warning) {
                    result.addErrorInfo(info);
                } else {
                    fail(result, info);
                }
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        data = before.getDataEntities();
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, data));
                }
                if (!result.isSuccess()) {
                    return result;
                }
                storeWork(type, entity, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(opKey, data));
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, data));
        }
        return result;
    }

    private static String operationType(String entity, String opKey) {
        String type = Registry.get("op." + entity + "." + opKey + ".type");
        type = type == null ? opKey : type;
        return TYPES.contains(type) ? type : "donothing";
    }

    private static List<AbstractOperationServicePlugIn> createPlugins(String entity, String opKey,
            OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Registry.list("op." + entity + "." + opKey + ".plugins")) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
                p.setOperationResult(result);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** The bill status an operation starts from, or null when it has no status rule. */
    private static String requiredStatus(String type) {
        switch (type) {
            case "submit":
                return "A";
            case "unsubmit":
            case "audit":
                return "B";
            case "unaudit":
                return "C";
            default:
                return null;
        }
    }

    private static AbstractValidator statusValidator(final String from) {
        return new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity d : dataEntities) {
                    String status = d.getDataEntity().getString("billstatus");
                    status = status == null || status.isEmpty() ? "A" : status;
                    if (!from.equals(status)) {
                        addErrorMessage(d, "Bill " + name(d.getDataEntity()) + " has status " + status
                                + ", operation " + getOperateKey() + " needs status " + from + ".");
                    }
                }
            }
        };
    }

    private static String name(DynamicObject o) {
        String billno = o.getString("billno");
        return billno == null || billno.isEmpty() ? String.valueOf(o.getPkValue()) : billno;
    }

    private static void storeWork(String type, String entity, DynamicObject[] data) {
        switch (type) {
            case "save":
                for (DynamicObject d : data) {
                    String billno = d.getString("billno");
                    if (d.getDynamicObjectType().getProperty("billno") != null && (billno == null || billno.isEmpty())) {
                        d.set("billno", CodeRuleServiceHelper.getNumber(entity, d, null));
                    }
                }
                SaveServiceHelper.save(data);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject d : data) {
                    Object pk = d.getPkValue();
                    if (pk != null && !Long.valueOf(0L).equals(pk)) {
                        pks.add(pk);
                    }
                }
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", pks)});
                }
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A";
                for (DynamicObject d : data) {
                    d.set("billstatus", status);
                }
                SaveServiceHelper.save(data);
                break;
            default:
                break;
        }
    }

    private static void fail(OperationResult result, ValidationErrorInfo info) {
        result.addErrorInfo(info);
        result.setSuccess(false);
        String message = result.getMessage();
        result.setMessage(message == null ? info.getMessage() : message + "\n" + info.getMessage());
    }
}
