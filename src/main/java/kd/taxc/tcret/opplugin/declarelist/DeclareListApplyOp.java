/*
 * Runs the "apply" operation on tcret_query_report declarations. It reloads the selected records
 * and checks each one: it must have billstatus "C" and declarestatus "editing" or "declarefailed".
 * If any record fails, it collects a message for every failing record and stops the whole
 * operation before anything is saved. Otherwise each record is marked declared, and setPayStatus
 * may set its paystatus to "nopay". Records not marked "nopay" are passed to
 * DeferPayApplyService.manualDeclare. All records are then saved, a PAY message is sent for each
 * one with its pay date, and declarestatus is written back for every selected key.
 */
package kd.taxc.tcret.opplugin.declarelist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.tcret.business.draft.DraftWriteBackService;

import org.apache.commons.collections.CollectionUtils;

public class DeclareListApplyOp extends AbstractOperationServicePlugIn {

	private static final String TCRET_QUERY_REPORT = "tcret_query_report";
	/**
	 * Joins the per-record error messages so each failing record appears on its own line.
	 */
	private final static String SEPARATOR = System.getProperty("line.separator");




	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		String operateKey = args.getOperationKey();
		if("apply".equals(operateKey)) {
			StringBuilder message = new StringBuilder();
			DynamicObject[] dataEntities = args.getDataEntities();
			List<Object> pkIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			// Reloads the records from the entity metadata so fields such as entryentity, type and
			// bqybtse are present, whatever the operation itself loaded.
			DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType(TCRET_QUERY_REPORT));
			if(declares != null && declares.length > 0){
				List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
				for(DynamicObject declare : declares){
					DynamicObject org = declare.getDynamicObject("org");
					String billStatus = declare.getString("billstatus");
					String billno = declare.getString("billno");
					if(!"C".equals(billStatus)){
						// The format's %1$s takes the organisation name and %2$s the bill number.
						message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s不符合条件", "DeclareListApplyOp_0", "taxc-tcret", new Object[0]),org.getString("name"),billno)).append(SEPARATOR);
						continue;
					}
					if("editing".equals(declare.getString("declarestatus"))|| "declarefailed".equals(declare.getString("declarestatus"))){
						BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
						//无需缴税 判断
						setPayStatus(bqybtse,declare,"tcret");
						declare.set("declarestatus","declared");
						declare.set("modifytime",new Date());
						declare.set("modifier", RequestContext.get().getUserId());
						declare.set("declaretype", "0");
						declare.set("sbrq", new Date());
						declare.set("declarer", RequestContext.get().getUserId());
						modifyDynamicObjects.add(declare);
					}else{
						message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %1$s %2$s不符合条件", "DeclareListApplyOp_1", "taxc-tcret", new Object[0]),org.getString("name"),billno)).append(SEPARATOR);
					}

				}
				// A single failing record blocks the whole batch, so the declared flags set on the
				// passing records are never saved.
				String msg = message.toString();
				if(StringUtils.isNotBlank(message.toString())){
					operationResult.setSuccess(false);
					operationResult.setMessage(msg);
					operationResult.setShowMessage(false);
					return;
				}
				if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
					// Only records still liable to pay go to the deferral service; the list may be
					// empty if every record is "nopay".
					List<Object> ids = modifyDynamicObjects.stream().filter(d -> !"nopay".equals(d.getString("paystatus"))).map(a -> a.get("id")).collect(Collectors.toList());
					DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{ids});
					SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));

					for (DynamicObject modifyob : modifyDynamicObjects) {
						// getPayDate runs one query per record and may pass a null date when no
						// pay record exists.
						DeclareMQSender.sendMQ(modifyob, getPayDate(modifyob), DeclareMQType.PAY.name(),operateKey);
					}
					operationResult.setSuccess(true);
				}

				// Reached only when no record failed, so every key in pkIds was just declared.
				DraftWriteBackService.writeBackDeclareReportByField(pkIds, "declarestatus", "declared");
			}
		}
	}

	/**
	 *	获取缴税日期
	 * @param modifyob
	 * @return
	 */
	private static Date getPayDate(DynamicObject modifyob) {
		// Matches the pay record by sbbid against the declaration id; when several rows match,
		// queryOne returns a single one.
		DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
		return null == obj ? null : obj.getDate("paydate");
	}

	/**
	 * Only ever sets paystatus to "nopay"; in every other case the existing value is left
	 * unchanged.
	 */
	private void setPayStatus(BigDecimal bqybtse,DynamicObject declare,String appId){
		String type = declare.getString("type");
		String declareAppId = getAppId(type, appId);
		if("tcvat".equals(declareAppId)){
			DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
			// Only the first entry with taxtypes "1" counts; without one, paystatus stays
			// unchanged.
			DynamicObject zzs = entryentity.stream().filter(e -> "1".equals(e.getString("taxtypes"))).findFirst().orElse(null);
			//本期应补（退）税额小于等于1时无需缴款
			if(zzs != null  && BigDecimal.ONE.compareTo(zzs.getBigDecimal("bqdybtse"))>=0){
				declare.set("paystatus","nopay");
			}
		}else if("tccit".equals(declareAppId) || "szys_a".equals(type) || "szys_b".equals(type)){
			// The condition holds when bqybtse is at most 1: 0.80 gives "nopay", 1.01 leaves the
			// status as it was.
			if(BigDecimal.ONE.compareTo(bqybtse)>=0){
				declare.set("paystatus","nopay");
			}
		} else if("tcret".equals(declareAppId)) {
			DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
			// Entries are grouped by taxtype, and the ybse values of each group are summed.
			// Example: group A sums 0.5 and group B sums 3, so B breaks the rule and the status is
			// kept. With no entries, the loop does not run and the result is "nopay".
			Map<String, List<DynamicObject>> taxtypeMap = entryentity.stream().collect(Collectors.groupingBy(o -> o.getString("taxtype")));
			boolean allLessOne = true;
			for (List<DynamicObject> datums : taxtypeMap.values()) {
				BigDecimal ybse = datums.stream().map(o -> o.getBigDecimal("ybse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				allLessOne = allLessOne && BigDecimal.ONE.compareTo(ybse) >= 0;
			}
			if(allLessOne) {
				declare.set("paystatus","nopay");
			}
		} else if(BigDecimal.ZERO.compareTo(bqybtse)>= 0){
			declare.set("paystatus","nopay");
		}
	}

	private String getAppId(String declareType, String appId) {
		if ("tam".equals(appId)) {
			// Only "tam" is remapped: the first TaxTypeEnum whose templates include the declare
			// type, other than tam and tsate, supplies the app id. If none matches, "tam" is kept.
			appId = Arrays.stream(TaxTypeEnum.values()).filter(e -> Arrays.asList(e.getTemplates()).contains(declareType) && !"tam".equals(e.getAppId()) && !"tsate".equals(e.getAppId())).map(TaxTypeEnum::getAppId).findFirst().orElse(appId);
			// Keeps only the part before the first underscore, so "x_y" becomes "x".
			if (appId.contains("_")) {
				appId = appId.substring(0, appId.indexOf("_"));
			}
		}
		return appId;
	}
}
