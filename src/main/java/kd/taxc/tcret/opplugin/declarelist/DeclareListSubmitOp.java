/*
 * After a submit, unsubmit, audit or unaudit transaction on tcret_query_report, runs the same
 * operation through DeclareUtils.submit. On success, and if the key is in
 * TaxSourceUtils.WRITE_BACK_KEYS, it re-reads each report's billstatus. It copies that status onto
 * the linked tcret_declare_main records and their entries' taxstatus, saves them, and writes
 * declarebillstatus back through DraftWriteBackService. On failure, one message is chosen from the
 * returned result and shown as an unsuccessful outcome.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.common.utils.TaxSourceUtils;

public class DeclareListSubmitOp extends AbstractOperationServicePlugIn {

    private static final String TCRET_QUERY_REPORT = "tcret_query_report";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operateKey = args.getOperationKey();
        if ("submit".equals(operateKey)
                || "unsubmit".equals(operateKey)
                || "audit".equals(operateKey)
                || "unaudit".equals(operateKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if (dataEntities.length == 0) {
                // 请先选择需要提交的记录
                String msg = ResManager.loadKDString("请先选择需要提交的记录", "DeclareListSubmitOp_0", "taxc-tcret", new Object[0]);
                // An empty selection is reported at warning level and stops before any submission
                // call.
                ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_declare_error", "", msg, ErrorLevel.Warning);
                operationResult.addErrorInfo(info);
                return;
            }
            ValidDataResultVo submit = DeclareUtils.submit(keyList, operateKey, "tcvat_nsrxx", true);

            // The write-back needs the status that is current after the operation, so the
            // billstatus is queried again instead of taken from the entities passed in.
            if (submit.getSuccess()) {
                if (TaxSourceUtils.WRITE_BACK_KEYS.contains(operateKey)) {
                    DynamicObjectCollection queryReports = QueryServiceHelper.query(TCRET_QUERY_REPORT, "id,billstatus", new QFilter[]{new QFilter("id", "in", keyList)});
                    // If an id appears twice, the merge function keeps the later value.
                    Map<Long, String> collect = queryReports.stream()
                            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("billstatus"), (m, n) -> n));

                    DynamicObject[] tcretDeclareMains = BusinessDataServiceHelper.load("tcret_declare_main",
                            "billstatus,sbbid,entryentity.id,entryentity.taxstatus", new QFilter[]{new QFilter("sbbid", "in", keyList)});
                    for (DynamicObject tcretDeclareMain : tcretDeclareMains) {
                        // Main records whose sbbid has no report row get null here, and the
                        // emptiness check leaves them unchanged.
                        String newBillstatus = collect.get(tcretDeclareMain.getLong("sbbid"));
                        if (StringUtils.isNotEmpty(newBillstatus)) {
                            tcretDeclareMain.set("billstatus", newBillstatus);
                            DynamicObjectCollection entryentity = tcretDeclareMain.getDynamicObjectCollection("entryentity");
                            entryentity.forEach(s -> s.set("taxstatus", newBillstatus));
                        }
                    }
                    if (tcretDeclareMains.length > 0) {
                        // Saves every loaded main record, including the ones that were skipped
                        // above.
                        SaveServiceHelper.update(tcretDeclareMains);
                    }
                    // The value written depends on the operation key, looked up in
                    // TaxSourceUtils.KEY_BILLSTATUS_MAP.
                    writeBack(keyList, TaxSourceUtils.KEY_BILLSTATUS_MAP.get(operateKey));
                }
                this.operationResult.setSuccess(true);
            } else {
                // Without an OperationResult in the data, only the message from
                // DeclareUtils.submit is available to show.
                if (submit.getData() == null) {
                    this.operationResult.setSuccess(false);
                    this.operationResult.setMessage(submit.getMessage());
                    this.operationResult.setShowMessage(false);
                } else {
                    OperationResult result = (OperationResult) submit.getData();
                    List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
                    // With more than one error, the second error's message is shown; with exactly
                    // one, that error's message; with none, the result's own message.
                    if (errorInfo.size() > 1) {
                        this.operationResult.setMessage(errorInfo.get(1).getMessage());
                    } else {
                        if (errorInfo.size() > 0) {
                            this.operationResult.setMessage(errorInfo.get(0).getMessage());
                        } else {
                            this.operationResult.setMessage(result.getMessage());
                        }
                    }
                    this.operationResult.setShowMessage(false);
                    this.operationResult.setSuccess(false);
                }
            }
        }
    }

    /**
     * 查询报表状态回写
     *
     * @param pklist
     * @param value
     */
    private void writeBack(List<Object> pklist, String value) {
        DraftWriteBackService.writeBackDeclareReportByField(pklist, "declarebillstatus", value);
    }
}
