// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Base of operation plug-ins. OperationServiceHelper creates them from the registry
 * (op.&lt;entity&gt;.&lt;opKey&gt;.plugins), sets the shared result and fires the events in this
 * order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction,
 * beginOperationTransaction, endOperationTransaction, afterExecuteOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
