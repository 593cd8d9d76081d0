/*
 * Loads tax source detail records and saved adjustment records for the org, skssqq, skssqz and
 * serialno given in the custom params. It groups the details by rule id and shows one card row per
 * rule, then adds a final manual-entry row. Selecting a card row fills the list entry with that
 * rule's detail rows. Editing adjustamount or totalamount keeps the pair consistent and recomputes
 * adjustsumamount. On the save operation, the card rows replace earlier adjustment records for the
 * same keys, and the summary bill gets the new calculated tax amount.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FieldTip;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description: 调整明细表单插件
 */
public class TaxSourceTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

	// 参数定义
	private static final String ORG = "org";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";
	private static final String ACCOUNTORG = "accountorg";
	private static final String BIZDIMENSIONID = "bizdimensionid";
	private static final String RULEID = "ruleid";
	private static final String ENTRYENTITY_CARD = "entryentitycard";
	private static final String ENTRYENTITY_LIST = "entryentitylist";
	private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
	private static final String SERIALNO = "serialno";
	private static final String TCRET_SYCJ_ADJUST_DETAIL = "tcret_sycj_adjust_detail";
	/**
	 * Maps a detail's type code to the rule entity from which the card title and tax item are
	 * loaded; a type other than "1", "2" or "3" gives a null entity name.
	 */
	private static final HashMap<String,String> ruleTypeMap = new HashMap<>();
	static{
	    ruleTypeMap.put("1","tcsd_rule_yshtpz");
	    ruleTypeMap.put("2","tcsd_rule_cqzysj");
	    ruleTypeMap.put("3","tcsd_rule_zjzb");
	}
	private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";

	@Override
	public void initialize() {
		// Registering here makes selectRowsChange run for every card selection, including the one
		// forced in afterBindData.
		CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
		entryentitycard.addSelectRowsListener(this);
	}

	/**
	 * 新建
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	    Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();

	    // The OK button is enabled only when the parent view holds the given permission.
	    if(PermissionUtils.hasSpecificPerm(getView().getParentView(), "4715a0df000000ac")){
            getView().setEnable(Boolean.TRUE, "btnok");
        }else{
            getView().setEnable(Boolean.FALSE, "btnok");
        }
	    Object btclose = customParams.get("btclose");
        // With btclose true, cancel and OK are hidden; otherwise btclose itself is hidden.
        if (Objects.nonNull(btclose) && (Boolean) btclose) {
            getView().setVisible(false, "btncancel","btnok");//隐藏
        }else{
            getView().setVisible(false, "btclose");//隐藏
        }

		// 获取流水号
		String serialno = (String) customParams.get(SERIALNO);
		// 查询手工录入数据
		DynamicObject[] adjustDetails = getAdjustData(customParams);
		// 获取税源明细数据
		DynamicObject[] genericObjects = loadDetailData(customParams);
		// With no detail rows, the card gets only the manual-entry row, sumamount is zero and the
		// list entry stays empty.
		if (genericObjects.length == 0) {
			appendCard(serialno, adjustDetails,null);
			return;
		}
		// Sorting by id before grouping keeps each group's rows in id order, so get(0) below is
		// the rule's lowest-id detail; groupingBy builds a HashMap, so the card row order follows
		// the map rather than the ids.
		Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects)
				.sorted(Comparator.comparing(d -> d.getLong("id")))
				.collect(Collectors.groupingBy(s -> s.getString(RULEID)));
		// The rows are built between beginInit and endInit, the platform's way to load values as
		// initial data, so these setValue calls are not meant to act as user edits handled in
		// propertyChanged.
		getModel().beginInit();
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
			DynamicObject detail = entry.getValue().get(0);
			// Each card row takes its rule from the first detail of its group: type picks the rule
			// entity, ruleid picks the record, and the rule's name and its taxitem's name fill the
			// title and tax item columns.
			String ruleEntity = ruleTypeMap.get(detail.getString("type"));
			DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache( Long.valueOf(detail.getString(RULEID)),ruleEntity);
			getModel().setValue(RULEID, detail.get(RULEID), rowIndex);
			getModel().setValue("titlename", rule.getString("name"), rowIndex);
			getModel().setValue("taxitem", rule.getDynamicObject("taxitem").getString("name"), rowIndex);
			getModel().setValue(SERIALNO, serialno, rowIndex);
			// amount is the group's rounded sum; adjustamount and totalamount come from a saved
			// adjustment with the same rule id and serialno when one exists, else 0 and the
			// amount. E.g. details 100.004 and 50 give amount 150.00, and with no saved record
			// totalamount is 150.00.
			getModel().setValue("amount", getAmount(detail.getString(RULEID), entry.getValue()), rowIndex);
			getModel().setValue("adjustamount",getAdjustamount(detail.getString(RULEID), serialno, adjustDetails), rowIndex);
			getModel().setValue("totalamount",getTotalamount(detail, serialno, adjustDetails, entry.getValue()),	rowIndex);
		}
		getModel().endInit();
		getView().updateView(ENTRYENTITY_CARD);
		// The manual-entry row is always appended last, which selectRowsChange relies on when it
		// treats the last card as that row.
		appendCard(serialno, adjustDetails,genericObjects);
		// 默认单据体第一行第一条配置项目
		Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
		clearEntry(ENTRYENTITY_LIST);// 清除第二个单据体IData
		setEntryentitylist(first.getKey());
	}

	private DynamicObject[] getAdjustData(Map<String,Object> customParams){
		String selectPrope = "serialno,ruleid,adjustamount,totalamount";
		Object orgid = customParams.get(ORG);
        // org is parsed as a long from a string param, so a missing or non-numeric org throws
        // here.
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String serialno = (String) customParams.get(SERIALNO);
        QFilter serialnoFilter = new QFilter(SERIALNO, "=", serialno);

		// Unlike buildQFilters, no accountorg or bizdimensionid filter is applied, so saved
		// adjustments match on org, skssqq, skssqz and serialno only.
		QFilter[] filters = {orgFilter, startFilter, endFilter, serialnoFilter};
		return BusinessDataServiceHelper.load(TCRET_SYCJ_ADJUST_DETAIL, selectPrope, filters);
	}

	private DynamicObject[] loadDetailData(Map<String,Object> customParams){

		// 获取所有信息
		String selectProperties = "type,ruleid,serialno,skssqq,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition";
		List<QFilter> qFilters = buildQFilters(customParams);

		return BusinessDataServiceHelper.load(TCRET_YSH_TAX_SOURCE_DE, selectProperties,qFilters.toArray(new QFilter[0]));
	}

	/**
	 * Shared by loadDetailData and setEntryentitylist, so the card totals and the list rows come
	 * from the same set of details.
	 */
	private List<QFilter> buildQFilters(Map<String,Object> customParams) {

		List<QFilter> qFilters = new ArrayList<>();
		// 查询条件
		Object orgid = customParams.get(ORG);
		QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String)orgid));
		qFilters.add(orgFilter);

		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
		qFilters.add(startFilter);

		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
		qFilters.add(endFilter);

		String serialno = (String) customParams.get(SERIALNO);
		QFilter serialnoFilter = new QFilter(SERIALNO, "=", serialno);
		qFilters.add(serialnoFilter);

		String accoutorg = (String) customParams.get(ACCOUNTORG);
		// accountorg is filtered only when given, while bizdimensionid is always filtered, even
		// when the param is null.
		if(EmptyCheckUtils.isNotEmpty(accoutorg)){
			QFilter accountorgFilter = new QFilter(ACCOUNTORG, "=", Long.parseLong(accoutorg));
			qFilters.add(accountorgFilter);
		}

		String bizdimensionid = (String) customParams.get(BIZDIMENSIONID);
		QFilter bizdimensionidFilter = new QFilter(BIZDIMENSIONID, "=", bizdimensionid);
		qFilters.add(bizdimensionidFilter);
		return qFilters;
	}

	private Object calcAdjustsumamount() {
		DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
		// Sums totalamount over every card row, the manual-entry row included.
		return entryentitycard.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private void appendCard(String serialno,  DynamicObject[] adjustDetails,DynamicObject[] genericObjects) {
		// The saved manual adjustment is the record with an empty rule id and the same serialno;
		// records for rule rows carry their rule id and so don't match.
		Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
				.filter(s -> StringUtil.equals(s.getString(RULEID), "") && s.getString(SERIALNO).equals(serialno))
				.findFirst();
		DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
		// The manual row sets no ruleid and its amount is fixed at zero, so on this row
		// totalamount follows adjustamount one for one.
		int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
		getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额","TaxSourceTZDetailFormPlugin_0","taxc-tcret"), rowIndex);
		getModel().setValue(SERIALNO, serialno, rowIndex);
		getModel().setValue("amount", BigDecimal.ZERO, rowIndex);
		getModel().setValue("totalamount",
				dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
		getModel().setValue("adjustamount",
				dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
		// sumamount totals all detail amounts, rounded to 2 places; adjustsumamount is computed
		// only after this row exists, so the manual adjustment is counted.
		getModel().setValue("sumamount", calcSumAmount(genericObjects));
		// 计税金额合计
		getModel().setValue("adjustsumamount", calcAdjustsumamount());
	}

	private BigDecimal getTotalamount(DynamicObject detail, String serialno, DynamicObject[] adjustDetails,
			List<DynamicObject> genericObjects) {
		String ruleid = detail.getString(RULEID);
		Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
				.filter(s -> StringUtil.equals(s.getString(RULEID), ruleid) && s.getString(SERIALNO).equals(serialno))
				.findFirst();
		BigDecimal result;
		// A saved totalamount takes priority over the computed amount, so an earlier edit is kept
		// even if the detail amounts have changed since.
		if (optional.isPresent()) {
			result = optional.get().getBigDecimal("totalamount");
		} else {
			result = getAmount(ruleid, genericObjects);
		}
		return result;
	}

	private BigDecimal getAdjustamount(String ruleid, String serialno, DynamicObject[] adjustDetails) {
		Optional<DynamicObject> optional = Arrays.stream(adjustDetails)
				.filter(s -> StringUtil.equals(s.getString(RULEID), ruleid) && s.getString(SERIALNO).equals(serialno))
				.findFirst();
		if (optional.isPresent()) {
			return optional.get().getBigDecimal("adjustamount");
		} else {
			return BigDecimal.ZERO;
		}
	}

	private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
		if (genericObjects == null || genericObjects.length == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,
				BigDecimal::add);
		// Rounding is done once on the total, HALF_UP: 10.005 plus 0.001 gives 10.006, which
		// becomes 10.01.
		return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	private BigDecimal getAmount(String ruleid, List<DynamicObject> genericObjects) {
		BigDecimal sum = genericObjects.stream().filter(s -> StringUtil.equals(s.getString(RULEID), ruleid))
				.map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
	}

    /**
     * 数值变更事件
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the set is read, so the row index is that of the first changed
		// row.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		//金额联动
        if("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // The two branches keep totalamount equal to amount plus adjustamount: amount 150.00
            // with adjustamount 20 gives totalamount 170.00, and setting totalamount to 120 then
            // gives adjustamount -30.00. Each setValue here fires this handler again for the other
            // field.
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal)changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal)changeData.getNewValue();
                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            // A change to otheradjustamount only triggers this recompute.
            refreshAdjustSumAmount();
        }else if("adjustsumamount".equals(name)){
            Boolean mustPositiveInteger = (Boolean) getView().getFormShowParameter().getCustomParam("mustPositiveInt");
            // The checks run only when the caller passes mustPositiveInt true; a fraction is
            // reported before a negative value, zero passes, and the tip is attached to the
            // adjustamount field.
            if(mustPositiveInteger != null && mustPositiveInteger){
                String notPositiveIntMsg = (String) getView().getFormShowParameter().getCustomParam("notPositiveIntMsg");
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                if( newValue.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO)!= 0) {
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                }else if( newValue.compareTo(BigDecimal.ZERO)<0){
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount", notPositiveIntMsg);
                    getView().showFieldTip(tip);
                    getView().showTipNotification(notPositiveIntMsg);
                }else{
                    FieldTip tip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "adjustamount","");
                    tip.setSuccess(true);
                    getView().showFieldTip(tip);
                }
            }
        }
	}

	private void refreshAdjustSumAmount() {
		DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
		BigDecimal adjustsumamount = entryentitycard.stream().map(s->s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		getModel().setValue("adjustsumamount", adjustsumamount);
	}

	/**
	 * 保存
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the save Donothing operation is handled here; other operations pass through
		// unchanged.
		if (args.getSource() instanceof Donothing) {
			Donothing source = (Donothing) args.getSource();
		    Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if ("save".equals(source.getOperateKey())) {
				Object orgid =  customParams.get(ORG);
				Object skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
				Object skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
				DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
				// 校验计税金额合计不能小于0
				List<DynamicObject> datas = new ArrayList<>();
				// With no card rows nothing is stored, but the empty save and the close below
				// still run.
				if (!CollectionUtils.isEmpty(entryentitycard)) {
					String serialno = entryentitycard.get(0).getString(SERIALNO);
					BigDecimal adjustsumamount = (BigDecimal) getModel().getValue("adjustsumamount");
					// A negative adjustsumamount stops the save and leaves the form open.
					if(BigDecimal.ZERO.compareTo(adjustsumamount)>0){
						getView().showErrorNotification(ResManager.loadKDString("计税金额不可为负数，请修改。", "TaxSourceTZDetailFormPlugin_1","taxc-tcret"));
						return;
					}
					BigDecimal sumamount = (BigDecimal) getModel().getValue("sumamount");
					BigDecimal adjustamount = (BigDecimal) getModel().getValue("adjustamount");
					//只有金额发生调整时 才调整入库
					if(adjustsumamount.compareTo(sumamount)!=0 || !adjustamount.equals(new BigDecimal("0.00"))){
						// Earlier records for the same org, skssqq, skssqz and serialno are
						// deleted first, so each save leaves one record per card row rather than
						// duplicates.
						deleteDetail((String) orgid, skssqq, skssqz, serialno);
						// 保存数据
						for (DynamicObject dynamicObject : entryentitycard) {
							DynamicObject object = new DynamicObject(
									EntityMetadataCache.getDataEntityType(TCRET_SYCJ_ADJUST_DETAIL));
							// Each card row becomes one record, including the manual row with no
							// rule id set, which is what appendCard looks for on the next open.
							object.set(RULEID, dynamicObject.getString(RULEID));
							object.set(SERIALNO, dynamicObject.getString(SERIALNO));
							object.set("titlename", dynamicObject.getString("titlename"));
							object.set("taxitem", dynamicObject.getString("taxitem"));
							object.set("amount", dynamicObject.getBigDecimal("amount"));
							object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
							object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
							object.set(ORG, orgid);
							object.set(SKSSQQ, skssqq);
							object.set(SKSSQZ, skssqz);
							datas.add(object);
						}
						//更新汇总表信息
						updateSummary(adjustsumamount, customParams.get("billid"));
					}
				}

				SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));

				// The form closes after the save whether or not anything was stored.
				this.getView().close();
			}
		}
	}

	private void updateSummary(BigDecimal adjustsumamount,Object billid) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(billid, TCRET_YHS_TAX_ACCOUNT);
		if(object != null){
			object.set("calctaxamount",adjustsumamount.setScale(2, BigDecimal.ROUND_HALF_UP));
			// vouchernum becomes 1 for a positive total and 0 for zero; a negative total never
			// gets here because of the earlier check.
			object.set("vouchernum",adjustsumamount.compareTo(BigDecimal.ZERO)>0 ? 1:0);
			SaveServiceHelper.save(new DynamicObject[] {object});
		}
	}

	private void deleteDetail(String orgid, Object skssqq, Object skssqz, String serialno) {
		QFilter[] filter = new QFilter[] {
				new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz))
						.and(new QFilter(ORG, "=", Long.valueOf(orgid))).and(new QFilter(SERIALNO, "=", serialno)) };
		DeleteServiceHelper.delete(TCRET_SYCJ_ADJUST_DETAIL, filter);
	}

	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		CardEntry cardEntry = (CardEntry) evt.getSource();
		List<Integer> rows = evt.getNewRows();
		DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
		if (rows.isEmpty())
			return;
		// The last card row is the manual-entry row; selecting it leaves the list entry as it was.
		if (entryentitycard.size() - 1 == rows.get(0))// 点击最后一行：手工录入
			return;
		// Clearing first keeps the list to the selected rule's rows; a card without a rule id
		// leaves the list empty.
		clearEntry(ENTRYENTITY_LIST);// 清除第二个单据体IData
		String ruleid = (String) cardEntry.getModel().getValue(RULEID);
		if (ruleid != null) {
			setEntryentitylist(ruleid);
		}
	}

	private void clearEntry(String... entryNames) {
		for (String entry : entryNames) {
			this.getModel().deleteEntryData(entry);
		}
	}

	/**
	 * Reruns the detail query with an extra ruleid filter and more columns; the list's fetchamount
	 * column is filled from the detail's amount field.
	 */
	private void setEntryentitylist(String ruleid){
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 查询条件
		QFilter ruleFilter = new QFilter(RULEID, "=", ruleid);

		List<QFilter> qFilters = buildQFilters(customParams);

		qFilters.add(ruleFilter);
		// 获取所有信息
		String selectProperties = "skssqq,absolute,bizname,table,datatype,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,serialno,taxperiod";
		DynamicObjectCollection collection = QueryServiceHelper.query(TCRET_YSH_TAX_SOURCE_DE, selectProperties,
				qFilters.toArray(new QFilter[0]));
		getModel().beginInit();
		for (DynamicObject object : collection) {
			int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_LIST);
			getModel().setValue("taxperiod", object.get("taxperiod"), rowIndex);
			getModel().setValue("bizname", object.get("bizname"), rowIndex);
			getModel().setValue("table", object.get("table"), rowIndex);
			getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
			getModel().setValue("datatype", object.getString("datatype"), rowIndex);
			getModel().setValue("absolute", object.get("absolute"), rowIndex);
			getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
			getModel().setValue("fetchamount", object.get("amount"), rowIndex);
			getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
			// filtercondition is copied both to the field and to its _tag companion.
			getModel().setValue("filtercondition_tag", object.get("filtercondition"), rowIndex);
		}
		getModel().endInit();
		getView().updateView(ENTRYENTITY_LIST);
	}

	@Override
	public void afterBindData(EventObject e) {
		CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
		// Selecting card 0 and firing selectRowsChanged by hand loads the list for the first card;
		// when card 0 is the manual row, the handler returns without change.
		entryentitycard.selectCard(0);
		entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
	}
}
