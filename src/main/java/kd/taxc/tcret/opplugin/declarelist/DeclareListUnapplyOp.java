/*
 * Handles the "cancelapply" operation on declaration records by reloading each selected record
 * from tcvat_nsrxx with all its fields and checking it against bill status, payment status,
 * declaration status and the pay-record table. Every record that fails a check adds one line to a
 * shared message, and any line at all fails the whole batch, so nothing is changed. When all
 * records pass, each record is reset to editing and unpaid with its declaration and payment
 * details cleared. The deferred-pay service is then told to cancel, one MQ message is sent per
 * record, all records are saved together, and the draft reports of the selected ids are written
 * back with declarestatus editing.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

import org.apache.commons.collections.CollectionUtils;

public class DeclareListUnapplyOp extends AbstractOperationServicePlugIn {

    /**
     * The platform line separator, so that each failed record's message ends up on its own line in
     * the combined result message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 操作标识
        String operateKey = args.getOperationKey();
        // Any other operation key passes through with no checks or changes.
        if ("cancelapply".equals(operateKey)) {
            // 拼接错误消息
            StringBuilder message = new StringBuilder();
            // 选择的数据
            DynamicObject[] dataEntities = args.getDataEntities();
            // The selected primary keys are used twice: to reload the full records here and for
            // the draft write-back at the end.
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // 获取申报单据信息
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllSubFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", pkIds)});
            // When no selected id matches a stored record, the method returns without setting a
            // result and without writing back any drafts.
            if (declares == null || declares.length <= 0) {
                return;
            }
            // 需要修改的单据
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
            // The checks run in a fixed order, and only the first rule a record fails adds a
            // message for it; the loop then moves on, so every failing record is reported, not
            // just the first one.
            for (DynamicObject declare : declares) {
                DynamicObject org = declare.getDynamicObject("org");
                String billno = declare.getString("billno");
                String billStatus = declare.getString("billstatus");
                String type = declare.getString("type");
                // The readable type name, and the two period dates below, are used only in the
                // voucher and payment message.
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                // A blank payment status passes the next check, but a blank declaration status
                // falls through to the last branch and fails.
                if (!"C".equals(billStatus)) {
                    // 单据状态：必须是C（已审核）才能取消申报
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %1$s %2$s 不符合条件",
                                    "DeclareListUnapplyOp_0", "taxc-tcret", new Object[0]),
                            org.getString("name"),
                            billno)).append(SEPARATOR);
                } else if (!"payfailed".equals(declare.getString("paystatus")) && !"unpaid".equals(declare.getString("paystatus")) && !"nopay".equals(declare.getString("paystatus")) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                    // 缴款状态：缴款失败，未缴款，无需缴款，缴款状态为空可以
                    message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、无需缴款的数据可取消申报: %1$s %2$s 不符合条件",
                            "DeclareListUnapplyOp_1", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                } else if ("declared".equals(declare.getString("declarestatus"))) {
                    //申报状态为申报成功
                    // 只有未生成凭证且未缴款的数据可进行取消申报操作
                    QFilter voucherFilter = new QFilter("isvoucher", "=", "1").or(new QFilter("paystatus", "=", "1"));//缴款成功和已生成凭证
                    // Pay records are matched on the declaration id converted to text.
                    QFilter sbbidfilter = new QFilter("sbbid", "=", String.valueOf(declare.getLong("id")));
                    //查询凭证和付款记录
                    boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidfilter, voucherFilter});
                    // True when at least one pay record for this declaration has isvoucher 1 or
                    // paystatus 1; the sbbid filter must also hold, because the two filters in the
                    // array are combined.
                    if (exists) {
                        //若申报表生成凭证和缴款成功则不能取消申报
                        message.append(String.format(ResManager.loadKDString("只有未生成凭证且未缴款的数据可进行取消申报操作: %1$s %2$s 至 %3$s %4$s不符合条件",
                                "DeclareListUnapplyOp_3", "taxc-tcret", new Object[0]), org.getString("name"),skssqq,skssqz,typeName)).append(SEPARATOR);
                    } else {
                        // 取消申报
                        declare.set("declarestatus", "editing");
                        // --未缴款
                        declare.set("paystatus", "unpaid");
                        // 修改人
                        declare.set("modifier", RequestContext.get().getUserId());
                        // 修改时间
                        declare.set("modifytime",new Date());
                        // 申报方式：
                        declare.set("declaretype","");
                        //缴款方式：
                        declare.set("paytype","");
                        //申报日期：
                        declare.set("sbrq",null);
                        //缴款时间：
                        declare.set("paydate",null);
                        //缴款人：
                        declare.set("payer",0l);
                        //申报人：
                        declare.set("declarer",null);
                        // Passing records are changed only in memory here and are saved only if no
                        // record in the batch fails.
                        modifyDynamicObjects.add(declare);
                    }
                } else {
                    // Reached when the bill is audited and the payment status is allowed, but the
                    // declaration status is anything other than declared.
                    message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %1$s %2$s 不符合条件",
                                    "DeclareListUnapplyOp_2", "taxc-tcret", new Object[0]),
                            org.getString("name"),
                            billno)).append(SEPARATOR);
                }
            }
            // For example, two failing records give two message lines, each ending with SEPARATOR.
            String msg = message.toString();
            if (StringUtils.isNotBlank(msg)) {
                // A single failure aborts the whole batch, so the in-memory changes are not saved
                // and the draft write-back is skipped.
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                // The message is attached to the result with display turned off.
                operationResult.setShowMessage(false);
                return;
            }
            // 无错可以进行取消申报
            if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                // The raw id values are passed as they are, without converting them to Long.
                List<Object> ids = modifyDynamicObjects.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
                // The remote cancelDeclare call is made before the save, so it runs even if the
                // later save does not complete.
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{ids});
                // Each record gets its own message, with DECLARE as the type, CANCELAPPLY as the
                // event, and the record's period start and end dates.
                modifyDynamicObjects.forEach(nxxObj -> {
                    //发送MQ消息取消申报
                    DeclareMQSender.sendTaxableListMQ(nxxObj, nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.CANCELAPPLY.name());
                });
                // All changed records are saved in one call.
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                operationResult.setSuccess(true);
            }
            // The write-back uses every selected id, including any that matched no stored record.
            DraftWriteBackService.writeBackDeclareReportByField(pkIds,"declarestatus","editing");
        }

    }

}
