/*
 * Handles the "cancelpay" operation by reloading the selected declaration records and requiring
 * each one to be audited, paid and of pay type "0". Each record that fails adds a line to a shared
 * message, and any failure fails the whole batch. When all records pass, the payment fields are
 * reset, the deferred-pay service's cancelPay is called with the ids, and the records are saved.
 * No MQ message or draft write-back is done here. A private helper reads the pay date from the
 * pay-record table for one declaration.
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
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;

public class DeclareListUnpayOp extends AbstractOperationServicePlugIn {

    /**
     * Line separator that puts each failure message on its own line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // 操作标识
        String operateKey = args.getOperationKey();
        // Only cancelpay is acted on; any other key leaves the records and the result untouched.
        if ("cancelpay".equals(operateKey)) {
            // 拼接错误消息
            StringBuilder message = new StringBuilder();
            // 选择的数据
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // 获取申报单据信息
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllSubFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", pkIds)});
            // When no selected id matches a stored record, nothing happens and the operation
            // result is not set.
            if (declares != null && declares.length > 0) {
                // 需要修改的单据
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
                for (DynamicObject declare : declares) {
                    DynamicObject org = declare.getDynamicObject("org");
                    // The pay type is read up front, but only the third check uses it.
                    String payType = declare.getString("paytype");
                    String billno = declare.getString("billno");
                    String billStatus = declare.getString("billstatus");
                        // The rules are checked in order, and a record gets a message only for the
                        // first rule it fails.
                        if (!"C".equals(billStatus)) {
                        // 单据状态：必须是C（已审核）才能进行取消缴款
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消缴款: %1$s %2$s 不符合条件",
                                        "DeclareListUnpayOp_0", "taxc-tcret", new Object[0]),
                                org.getString("name"),
                                billno)).append(SEPARATOR);
                    } else if (!"paid".equals(declare.getString("paystatus"))) {
                        // 缴款状态：必须是缴款成功才能进行取消缴款
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为缴款成功的数据可取消缴款: %1$s %2$s 不符合条件",
                                "DeclareListUnpayOp_1", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                    } else if (!"0".equals(payType)) {
                        //只有缴款方式是手工缴款的数据才能取消缴款
                        message.append(String.format(ResManager.loadKDString("只有缴款方式为手工缴款的数据可取消缴款: %1$s %2$s 不符合条件",
                                "DeclareListUnpayOp_2", "taxc-tcret", new Object[0]), org.getString("name"), billno)).append(SEPARATOR);
                    } else {
                        // 更新缴款状态：未缴款
                        declare.set("paystatus", "unpaid");
                        // 更新修改人
                        declare.set("modifier", RequestContext.get().getUserId());
                        // 更新修改时间
                        declare.set("modifytime",new Date());
                        // After this reset the payment status is unpaid, so running cancelpay
                        // again on the same record fails the paid check before the pay type check
                        // is reached.
                        declare.set("paytype","");// 缴款方式：
                        declare.set("paydate",null);//缴款时间：
                        declare.set("payer",0l);//缴款人：
                        // The changes stay in memory until every record in the batch has passed.
                        modifyDynamicObjects.add(declare);
                    }
                }
                String msg = message.toString();
                // Any failure line aborts the whole batch, and none of the changed records are
                // saved.
                if (StringUtils.isNotBlank(msg)) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    // The message is stored on the result with display turned off.
                    operationResult.setShowMessage(false);
                    return;
                }
                if (CollectionUtils.isNotEmpty(modifyDynamicObjects)) {
                    // The ids are converted to Long with getLong before they are passed to the
                    // service.
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                    // The remote cancelPay call happens before the save.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{sbbIds});
                    // 保存数据
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    // Success is set only when there were records to update.
                    operationResult.setSuccess(true);
                }
            }
        }
    }

    /**
     * Looks up a single bdtaxr_pay_record row whose sbbid matches the declaration id as text, and
     * reads only its paydate field.
     */
    private static Date getPayDate(DynamicObject modifyob) {
        DynamicObject obj = QueryServiceHelper.queryOne(
                "bdtaxr_pay_record", // 缴款记录表名
                "paydate",  // 查询的字段
                new QFilter[]{  // 筛选条件
                        new QFilter("sbbid", "=", modifyob.getString("id")) // 过滤条件
                }
        );
        // Returns null when no pay record matches the declaration.
        return null == obj ? null : obj.getDate("paydate");
    }
}
