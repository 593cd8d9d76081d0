/*
 * Checks whether the selected tcret_query_report records may be paid under the "pay" operation,
 * without changing any data. Each record must have billstatus "C" and declarestatus "declared",
 * and its paystatus must be "unpaid", "payfailed" or blank. The failure messages are joined and
 * reported as an unsuccessful result; otherwise the result is marked successful. When no record
 * loads, the result is left as the framework set it.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class DeclareListPayOp extends AbstractOperationServicePlugIn {

    private static final String TCRET_QUERY_REPORT = "tcret_query_report";
    private final static String SEPARATOR = System.getProperty("line.separator");


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operateKey = args.getOperationKey();
        if("pay".equals(operateKey)) {
            StringBuilder message = new StringBuilder();
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Loads the records through a filter on their ids, using every queryable field of the
            // entity.
            DynamicObject[] declares = BusinessDataServiceHelper.load(TCRET_QUERY_REPORT, MetadataUtil.getAllFieldToQuery(TCRET_QUERY_REPORT), new QFilter[]{new QFilter("id", "in", pkIds)});
            if(declares != null && declares.length > 0){
                for(DynamicObject declare : declares){
                    DynamicObject org = declare.getDynamicObject("org");
                    String payStatus = declare.getString("paystatus");
                    String billno = declare.getString("billno");
                    String billStatus = declare.getString("billstatus");
                    if(!"C".equals(billStatus)){
                        message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %1$s %2$s 不符合条件", "DeclareListPayOp_0", "taxc-tcret", new Object[0]),org.getString("name"),billno)).append(SEPARATOR);
                        // Each record gets at most one message, because the status and declare
                        // checks skip the rest of the loop.
                        continue;
                    }
                    if(!"declared".equals(declare.getString("declarestatus"))){
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可确认缴款: %1$s %2$s 不符合条件", "DeclareListPayOp_1", "taxc-tcret", new Object[0]),org.getString("name"),billno)).append(SEPARATOR);
                        continue;
                    }
                    // A blank paystatus passes through the inner check, so records without a pay
                    // status are accepted. Example: "nopay" produces a message, while an empty
                    // value does not.
                    if(!"payfailed".equals(payStatus) && !"unpaid".equals(payStatus)){
                        if(!StringUtils.isBlank(declare.getString("paystatus"))){
                            message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败的数据可确认缴款: %1$s %2$s 不符合条件", "DeclareListPayOp_2", "taxc-tcret", new Object[0]),org.getString("name"),billno)).append(SEPARATOR);
                        }
                    }

                }
                String msg = message.toString();
                // Unlike apply, a failure here needs no early return, because nothing follows that
                // would change data.
                if(StringUtils.isNotBlank(msg)){
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    operationResult.setShowMessage(false);
                }else{
                    operationResult.setSuccess(true);
                }
            }
        }
    }



}
