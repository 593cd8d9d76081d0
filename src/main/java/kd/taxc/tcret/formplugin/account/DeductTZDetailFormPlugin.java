/*
 * Lets the user review and adjust deduction amounts by rule for one rent record, organisation and
 * tax period. On new data it loads account detail rows from tcret_zjcj_accdet and saved
 * adjustments from tcret_adjust_detail. It builds one card per org and rule group, then appends a
 * manual-entry card as the last row. Selecting a card fills the list entry with that rule's source
 * detail rows. Editing keeps total equal to amount plus adjustment and refreshes adjustsumamount.
 * Save writes every card as a new adjustment record, hands the sum back to the parent form and
 * closes.
 */
package kd.taxc.tcret.formplugin.account;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * Implements SelectRowsEventListener so that choosing a card can reload the account list; the
 * listener is registered in initialize.
 */
public class DeductTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
	private  final static String ORGID = "orgid";
	private  final static String SKSSQQ = "skssqq";
	private  final static String SKSSQZ = "skssqz";
	private  final static String SERIALNO = "serialno";
	private  final static String RENTID = "rentid";
	private  final static String ENTRYENTITY_CARD = "entryentitycard";
	private  final static String ENTRYENTITY_LIST = "entryentitylist";
	public static final String CLOSECALLBACK_KEY = "closecallback";
	public static final String TOTAL_RESULT_KEY = "adjustsumamount";
	/**
	 * WSJTS and QSMS are panel keys that showRightFlex shows or hides according to the righttype
	 * parameter.
	 */
	private final static String WSJTS="entryentity1";
	private final static String QSMS="flexpanelap2";
	private final static String TCRET_ZJCJ_ACCDET = "tcret_zjcj_accdet";
	/**
	 * Passed to setEnable for adjustamount and totalamount on each card; being static and
	 * non-final, one value is shared by every instance of this plugin.
	 */
	private static boolean ENABLE = true;

	@Override
	public void initialize(){
		// Without this registration selectRowsChange never fires and the account list would not
		// follow the selected card.
		CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
		entryentitycard.addSelectRowsListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		showRightFlex();
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The rent id comes from the "id" of the "data" JSON when present, otherwise from the
		// "rentid" parameter; getAdjustData and loadDetailData repeat the same choice.
		JSONObject data = (JSONObject) customParams.get("data");
		String rentid;
		if(null != data){
			rentid=data.getString("id");
		} else {
			rentid = (String)customParams.get("rentid");
		}
		// The two flags pick the rent id suffix used to read adjustments: for rent id R1, reads
		// "R1_modifyagain" if both suffixed sets exist, "R1_modify" if only that one exists, and
		// plain "R1" when no "_modify" rows exist.
		boolean modify = isModify(rentid);
		boolean modifyAgain = isModifyAgain(rentid);
        DynamicObject[] adjustDetails = getAdjustData(customParams,modify,modifyAgain);
		DynamicObject[] genericObjects = loadDetailData(customParams);
		// With no account rows only the manual card is built and existaccount stays unset, so the
		// parent is not told that accounts exist.
		if (genericObjects.length == 0){
			this.appendCard(customParams,rentid,adjustDetails,null);
			return;
		}
		// Read back in beforeDoOperation and forwarded to the parent form's parameters.
		this.getPageCache().put("existaccount", "true");
		// grouped by "<orgId>_<ruleId>"
		Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects).sorted(Comparator.comparing(d -> d.getDynamicObject("org").getLong("id"))).collect(Collectors.groupingBy(s -> s.getDynamicObject("org").getLong("id") + "_" + s.getDynamicObject("ruleid").getLong("id")));
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);

			DynamicObject rule = entry.getValue().get(0).getDynamicObject("ruleid");
			// The rule is reloaded from the cache by its id and entity type name; its name then
			// fills titlename and itemname.
			rule = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("id"), rule.getDataEntityType().getName());
			this.getModel().setValue("ruleid", rule.getLong("id"), rowIndex);
			this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
			this.getModel().setValue("itemname", rule.getString("name"), rowIndex);
			// taxorg takes the orgid parameter as passed, not the org of the group's rows.
			Object orgid = customParams.get("orgid");
			this.getModel().setValue("taxorg", orgid, rowIndex);
			this.getModel().setValue("rentid", rentid, rowIndex);
			// Example: group rows of 10.005 and 5 give amount 15.01; with no saved adjustment for
			// the rule, adjustamount is 0 and totalamount is 15.01.
			this.getModel().setValue("amount", getAmount(rule, entry.getValue()), rowIndex);
            this.getModel().setValue("adjustamount", getAdjustamount(rule.getLong("id"),adjustDetails), rowIndex);
            this.getModel().setValue("totalamount", getTotalamount(rule,adjustDetails, entry.getValue()), rowIndex);
            this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
            this.getView().setEnable(ENABLE, rowIndex, "totalamount");
		}
		// Added after all rule cards so the manual card is always the last row, which
		// selectRowsChange relies on.
		appendCard(customParams,rentid,adjustDetails,genericObjects);
		// Takes the first group in the map's iteration order; its key part after the underscore is
		// the rule id, e.g. "100_200" gives 200.
		Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
		clearEntry(ENTRYENTITY_LIST);
		String ruleid = first.getKey().split("_")[1];
		setEntryentitylist(Long.valueOf(ruleid));
	}

	private void showRightFlex() {
		Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String righttype = (String) customParams.get("righttype");
		// Both right-hand panels start hidden; righttype "1" shows WSJTS and hides the list, "2"
		// shows QSMS, hides the list and copies qsy, sjlx and jslj into the header, and any other
		// value or null leaves the list visible.
		this.getView().setVisible(false,new String[]{WSJTS,QSMS});
		if(righttype!=null){
			switch (righttype){
				case "1":
					this.getView().setVisible(true,new String[]{WSJTS});
					this.getView().setVisible(false,new String[]{ENTRYENTITY_LIST,QSMS});
					break;
				case "2":
					this.getView().setVisible(true,new String[]{QSMS});
					this.getView().setVisible(false,new String[]{ENTRYENTITY_LIST,WSJTS});
					this.getModel().setValue("qsy", customParams.get("qsy"));
					this.getModel().setValue("sjlx", customParams.get("sjlx"));
					this.getModel().setValue("jslj", customParams.get("jslj"));
					break;
				default:
					break;
			}

		}
		// Refreshes the container panel so the visibility changes take effect.
		this.getView().updateView("flexpanelap4");
	}

	private DynamicObject[] getAdjustData(Map<String, Object> customParams,Boolean modify,Boolean modifyagain) {
		String selectPrope = "ruleid,adjustamount,totalamount";
		QFilter[] filters = null;
		QFilter rentidFilter = null;
		JSONObject data = (JSONObject) customParams.get("data");
		String rentid;
		if(null != data){
			rentid= data.getString("id");
		} else {
			rentid = (String)customParams.get("rentid");
		}
		// Adjustments are selected only by rent id with the chosen suffix, not by org or period.
		if (modify){
			if (modifyagain){
				rentidFilter = new QFilter("rentid", QCP.equals, rentid + "_modifyagain");
			} else {
				rentidFilter = new QFilter("rentid", QCP.equals, rentid + "_modify");
			}
		} else {
			rentidFilter = new QFilter("rentid", QCP.equals, rentid);
		}
		filters = new QFilter[]{rentidFilter};
		return BusinessDataServiceHelper.load("tcret_adjust_detail", selectPrope, filters);
	}

	private DynamicObject[] loadDetailData(Map<String, Object> customParams){
		String selectProperties = "org,skssqq,table,amountfield,datadirection,amount,fetchamount,filtercondition,ruleid";
		Object orgid = customParams.get(ORGID);
		JSONObject data = (JSONObject) customParams.get("data");
		String rentid;
		if(null != data){
			rentid = data.getString("id");
		} else {
			rentid = (String) customParams.get("rentid");
		}
		QFilter rentidFilter = new QFilter(RENTID, QCP.equals, rentid);
		// orgid must be a numeric string; a missing or non-numeric value makes parseLong throw.
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
		String itemid = (String) customParams.get("pkid");
		// The pkid parameter is matched against the serialno field.
		QFilter itemidFilter = new QFilter(SERIALNO, QCP.equals, itemid);
		QFilter[] filters = {orgFilter, startFilter, endFilter,itemidFilter,rentidFilter};
		return BusinessDataServiceHelper.load(TCRET_ZJCJ_ACCDET, selectProperties, filters);
	}

	private Object calcAdjustsumamount(){
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		// Sums totalamount over every card, the manual card included; refreshAdjustSumAmount
		// computes the same value.
		return entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private void appendCard(Map<String, Object> customParams,String rentid,DynamicObject[] adjustDetails,DynamicObject[] genericObjects){
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        String ruleid = (String) customParams.get("ruleid");
        // A missing or non-numeric ruleid parameter falls back to rule id 0 for the manual card.
        try{
			this.getModel().setValue("ruleid", Long.parseLong(ruleid), rowIndex);
		}catch (Exception e){
        	this.getModel().setValue("ruleid", 0L, rowIndex);
		}
        // Adjustment rows saved for the manual card carry the rule id set above, so that id
        // identifies the manual entry among the saved adjustments.
        final long manualRuleid = this.getModel().getEntryEntity(ENTRYENTITY_CARD).get(rowIndex).getLong("ruleid");
        // Takes the first saved adjustment with that rule id; when none exists the manual card
        // starts with zero adjustment and total.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("ruleid") == manualRuleid).findFirst();
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;

		this.getModel().setValue("titlename",ResManager.loadKDString("手工录入调整金额","DeductTZDetailFormPlugin_0","taxc-tcret",new Object[0]), rowIndex);
		this.getModel().setValue("rentid", rentid, rowIndex);
        // The manual card has no fetched amount, so its total equals its adjustment.
        this.getModel().setValue("amount", 0, rowIndex);
        this.getModel().setValue("totalamount",dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
        // sumamount is the rounded sum of all account row amounts, or zero when genericObjects is
        // null on the manual-only path.
        this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
        // Computed after the manual card is filled, so the sum covers every card.
        this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
        this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
        this.getView().setEnable(ENABLE, rowIndex, "totalamount");
    }

    private BigDecimal getTotalamount(DynamicObject rule,DynamicObject[] adjustDetails, List<DynamicObject> genericObjects) {
        BigDecimal result = BigDecimal.ZERO;
        // A saved total takes precedence over the freshly summed amount; only without a saved
        // adjustment does the total equal the fetched amount.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("ruleid") == rule.getLong("id")).findFirst();
        if (optional.isPresent()){
            result = optional.get().getBigDecimal("totalamount");
        } else {
            result = getAmount(rule, genericObjects);
        }
        return result;
    }

    private BigDecimal getAdjustamount(Long ruleid,DynamicObject[] adjustDetails) {
        // The Long parameter is unboxed for the comparison with each row's ruleid.
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> s.getLong("ruleid") == ruleid).findFirst();
        if (optional.isPresent()){
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal calcSumAmount(DynamicObject[] genericObjects){
		if (genericObjects == null || genericObjects.length == 0){
			return BigDecimal.ZERO;
		}
		BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Rounds to two places half up, e.g. 1.005 becomes 1.01.
		return sum.setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal getAmount(DynamicObject rule,List<DynamicObject> genericObjects){
		// Keeps only rows whose rule matches, then sums and rounds like calcSumAmount.
		BigDecimal sum = genericObjects.stream().filter(s -> s.getDynamicObject("ruleid").getLong("id") == rule.getLong("id")).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		return sum.setScale(2, RoundingMode.HALF_UP);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // Only the first change of the change set is used, giving the edited card row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
		// otheradjustamount triggers only the sum refresh, with no derived field.
		if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)){
			if ("adjustamount".equals(name)){
				BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				// total = amount + adjustment, e.g. amount 100 and adjustment -20 give total 80.
				this.getModel().setValue("totalamount", BigDecimalUtil.addObject(adjustamount, amount), rowIndex);
			}
			if ("totalamount".equals(name)){
				BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
				BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
				// adjustment = total - amount, e.g. total 80 and amount 100 give adjustment -20.
				this.getModel().setValue("adjustamount", BigDecimalUtil.subtractObject(totalamount, amount), rowIndex);
			}
			refreshAdjustSumAmount();
		}
    }

    private void refreshAdjustSumAmount(){
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		// The header sum is rebuilt from every card's totalamount after each edit.
		BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		this.getModel().setValue("adjustsumamount", adjustsumamount);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only a Donothing operation with key "save" is handled; other operations pass through
		// untouched.
		if (args.getSource() instanceof Donothing && "save".equals(((Donothing)args.getSource()).getOperateKey())){
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			boolean modify = false;
			Object orgid = customParams.get("orgid");
			Object skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
			Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
			String itemid = (String) customParams.get("pkid");
			DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
			List<DynamicObject> datas = new ArrayList<>();
			if (!CollectionUtils.isEmpty(entryentitycard)) {
				// All cards carry the same rent id, so the first card's value stands for the whole
				// form.
				String rentid = entryentitycard.get(0).getString("rentid");
				// If "_modify" rows already exist this save writes "_modifyagain" rows and
				// replaces earlier ones; otherwise it writes the first "_modify" set, which later
				// saves leave in place.
				modify = isModify(rentid);
				BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
				// A negative adjusted sum stops the save with an error and keeps the form open;
				// zero is accepted.
				if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0){
					this.getView().showErrorNotification(ResManager.loadKDString("调整后合计金额不可为负数","DeductTZDetailFormPlugin_1","taxc-tcret",new Object[0]));
					return;
				}
				for (DynamicObject dynamicObject : entryentitycard) {
					DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("tcret_adjust_detail"));
					object.set("ruleid", dynamicObject.getLong("ruleid"));
					object.set("titlename", dynamicObject.getString("titlename"));
					object.set("itemname", dynamicObject.getString("itemname"));
					if (modify){
					    // Runs once per card, but every call happens before the save below, so
					    // only earlier "_modifyagain" rows for this org and period are removed.
					    deleteModifyagainDetail(orgid,skssqq,skssqz,rentid);
						object.set("rentid", rentid + "_modifyagain");
					} else {
						object.set("rentid", rentid + "_modify");
					}
					object.set("amount", dynamicObject.getBigDecimal("amount"));
					object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
					object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
					// org, period and pkid, stored as itemid, come from the form parameters, not
					// from the cards.
					object.set("org", orgid);
					object.set("skssqq", skssqq);
					object.set("skssqz", skssqz);
					object.set("itemid", itemid);
					datas.add(object);
				}
			}
			// With no cards an empty array is passed and no record is written.
			SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
			Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
			// The parent receives the adjusted sum under TOTAL_RESULT_KEY.
			parentCustomParams.put(TOTAL_RESULT_KEY, this.getModel().getValue("adjustsumamount"));
			String existaccount = this.getPageCache().get("existaccount");
			if (null != existaccount){
				parentCustomParams.put("existaccount", existaccount);
			}
			if(null != entryentitycard){
				// "modify" is set on every save that reaches here; "modifyagain" is added only
				// when this save wrote "_modifyagain" rows.
				if (modify){
					parentCustomParams.put("modifyagain", "modifyagain");
				}
				parentCustomParams.put("modify", "modify");
			}

			// The parent is refreshed and the action is pushed to it before this form closes.
			this.getView().getParentView().updateView();
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();
		}

	}

	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		CardEntry cardEntry = (CardEntry)evt.getSource();
		List<Integer> rows = evt.getNewRows();
		DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
		if (rows.isEmpty()){
			return;
		}

		//如果为手工调整则直接返回
		if (entryentitycard.size() -1 == rows.get(0)){
			return;
		}

		//清空账户明细信息
		this.clearEntry(ENTRYENTITY_LIST);
		// Read without a row index, so the value comes from the card entry's current row.
		Long ruleid = (Long) cardEntry.getModel().getValue("ruleid");
		if (ruleid != null){
			this.setEntryentitylist(ruleid);
		}
	}

	private void clearEntry(String... entryNames){
		for (String entry : entryNames) {
			this.getModel().deleteEntryData(entry);
		}
	}

	/**
	 * Uses the same org, period, serial number and rent id filters as loadDetailData plus the
	 * rule, with the rent id taken from the first card.
	 */
	private void setEntryentitylist(Long ruleid) {
		QFilter ruleFilter = new QFilter("ruleid", QCP.equals, ruleid);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = customParams.get(ORGID);
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		QFilter startFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter endFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
		String selectProperties = "skssqq,skssqz,absolute,bizname,table,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid";
		QFilter[] filters = {orgFilter, startFilter, endFilter,ruleFilter, new QFilter(SERIALNO, QCP.equals, customParams.get("pkid")),
				new QFilter(RENTID, QCP.equals, this.getModel().getEntryEntity(ENTRYENTITY_CARD).get(0).getString(RENTID))};
		DynamicObjectCollection collection = QueryServiceHelper.query(TCRET_ZJCJ_ACCDET, selectProperties, filters);
		for (DynamicObject object : collection) {
			int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
			int startyear = DateUtils.getYearOfDate(object.getDate("skssqq"));
			int endyear = DateUtils.getYearOfDate(object.getDate("skssqz"));
			// A period within one year shows that year; a period spanning years shows "start-end".
			String yearmsg = startyear == endyear ? String.valueOf(startyear) : startyear + "-" + endyear;
			this.getModel().setValue("date", String.format(ResManager.loadKDString("%s年","DeductTZDetailFormPlugin_2","taxc-tcret",new Object[0]),yearmsg), rowIndex);
			this.getModel().setValue("bizname", object.getString("bizname"), rowIndex);
			this.getModel().setValue("table", object.get("table"), rowIndex);
			this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
			this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
			this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
			// The list's fetchamount cell is filled from the source row's amount field.
			this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
			this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		CardEntry entryentitycard = (CardEntry) getControl(ENTRYENTITY_CARD);
		// Selecting card 0 and firing the change by hand fills the list for the first card; when
		// only the manual card exists, index 0 is the last row and selectRowsChange returns at
		// once.
		entryentitycard.selectCard(0);
		entryentitycard.selectRowsChanged(Collections.singletonList(0),null);
	}

	private boolean isModify(String rentid){
		QFilter rentidFilter = new QFilter("rentid", QCP.equals, rentid + "_modify");
		// True when any adjustment row carries the "_modify" rent id, whatever its org or period.
		return QueryServiceHelper.exists("tcret_adjust_detail", new QFilter[]{rentidFilter});
	}

	private boolean isModifyAgain(String rentid){
		QFilter rentidFilter = new QFilter("rentid", QCP.equals, rentid + "_modifyagain");
		return QueryServiceHelper.exists("tcret_adjust_detail", new QFilter[]{rentidFilter});
	}

	private void deleteModifyagainDetail(Object orgid,Object skssqq,Object skssqz,String rentid){
		QFilter rentidFilter = new QFilter("rentid", QCP.equals, rentid + "_modifyagain");
		// The delete is limited to the given period, the numeric org and the "_modifyagain" rent
		// id.
		DeleteServiceHelper.delete("tcret_adjust_detail",new QFilter[]{new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz)).and(new QFilter("org", QCP.equals, Long.valueOf(orgid.toString()))).and(rentidFilter)});
	}
}
