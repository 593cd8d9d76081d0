/*
 * Turns a batch of data-fetch settings into one detail record per setting, each holding the summed
 * source amount and the amount derived from it for a tax rule. The task framework splits the
 * settings collection into batches through getValue and runs executor on each batch. For every
 * setting, fetchData builds query filters from business mappings, organisation relations, time and
 * condition rules, queries the source table, and sums the amount column. While summing it records
 * each source row in the shared dataMap, so errorMap can report rows claimed by more than one
 * rule. For stamp-duty accrual details it also splits amounts per mapped business organisation
 * into a JSON map.
 */
package kd.taxc.tcret.business.taxsource.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;
import kd.taxc.tcret.common.utils.YhsAccrualUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Task whose unit of work is a list of settings and whose per-batch result is the list of built
 * detail objects.
 */
public class AccountDetailTask extends Task<List<DynamicObject>>{
	
	private static Log logger = LogFactory.getLog(AccountDetailTask.class);
	
	/**
	 * Settings per batch. For example, 12 settings give three batches of 5, 5 and 2.
	 */
	private int batchSize = 5;
	
	private static final String key_isMapping = "isMapping";
	private static final String key_fieldkey = "fieldkey";
	private static final String key_mappingList = "mappingList";
	/**
	 * Shared across rules: maps a source-row key (rule entity name, table, optional subentity and
	 * row id) to the name of the rule that last used that row.
	 */
	private Map<String, String> dataMap;
	/**
	 * Per source-row key, collects the names of every rule that claimed the same row once a repeat
	 * is seen.
	 */
	private Map<String, Map<String, Object>> errorMap;
	private DynamicObject rule;
	private EngineModel model;
	private DynamicObjectCollection collection;
	private String taxaccountserialno;
	/**
	 * Entity name of the detail object to build. It also selects the branch for org, type and
	 * stamp-duty fields in fetchData.
	 */
	private String entityType;
	/**
	 * Written as rentid for tcret_zjcj_accdet details and passed to YhsAccrualUtils.getAmountList
	 * for accrual details.
	 */
	private String taxRate;
	/**
	 * Looked up in ruleTypeMap for the default entity branch. A value not in the map writes a null
	 * type.
	 */
	private String type;
	private BigDecimal jmrate;
	
	private DynamicObject yhsCardItem;
	
	
	public static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
	public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
	public static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
	
	/**
	 * Maps the three rule entity names to the codes "1", "2" and "3" stored in a detail's type
	 * field.
	 */
	private static final HashMap<String, String> ruleTypeMap = new HashMap<String, String>();
    static {
    	ruleTypeMap.put(TCSD_RULE_YSHTPZ,"1");
    	ruleTypeMap.put(TCSD_RULE_CQZYSJ,"2");
    	ruleTypeMap.put(TCSD_RULE_ZJZB,"3");
        
    }
    /**
     * Passed to both mapping-filter calls to choose the tax category's business mappings.
     */
    private Long taxCategoryId = 0L;
	
	public AccountDetailTask(Map<String, String> dataMap, Map<String, Map<String, Object>> errorMap, DynamicObject rule,
			EngineModel model, DynamicObjectCollection collection,String taxaccountserialno, String entityType,
			String taxRate,String type,DynamicObject yhsCardItem,Long taxCategoryId,BigDecimal jmrate) {
		this.dataMap = dataMap;
		this.errorMap = errorMap;
		this.rule = rule;
		this.model = model;
		this.collection = collection;
		this.taxaccountserialno = taxaccountserialno;
		this.entityType = entityType;
		this.taxRate = taxRate;
		this.type = type;
		this.yhsCardItem = yhsCardItem;
		this.taxCategoryId = taxCategoryId;
		this.jmrate = jmrate;
	}
	
	/**
	 * Splits the settings collection into consecutive sublists of batchSize. The last sublist
	 * holds the remainder.
	 */
	@Override
	public List<List<DynamicObject>> getValue() {
		return Lists.partition(collection, batchSize);		
	}

	/**
	 * Runs one batch. It loads the shared account cache, and the stamp-duty entity list only when
	 * accrual details are built, once per batch rather than once per setting. It then builds one
	 * detail per setting in order.
	 */
	@Override
	public List<DynamicObject> executor(List<DynamicObject> settings) {
		logger.info("取数配置计算开始执行");
		long startTime = System.currentTimeMillis();
		
		String startDate = model.getStartDate();
		String endDate = model.getEndDate();
		List<DynamicObject> list = new ArrayList<>(settings.size());
		// Reused by every fetchData call in this batch. fetchData clears it at its end so filters
		// don't leak into the next setting.
		List<QFilter> filterList = new ArrayList<>();
		Long orgId = Long.valueOf(model.getOrgId());
		//原有番通账簿取数使用
		Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
		//实际计提明细需要的缓存数据
		List<DynamicObject> yhsEntityList = new ArrayList<>();
		if("tcret_yhs_sjjt_detail".equals(this.entityType)){
			yhsEntityList = YhsUtils.queryYhsEntityList(orgId);
		}

		for (DynamicObject setting : settings) {
			fetchData(yhsEntityList,fiBdAccounts, startDate, endDate, setting, filterList, list);
		}
		logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-startTime)+":"+list.size());
		return list;
	}

	/**
	 * Builds one detail object for a setting and appends it to list. It copies period and setting
	 * fields, adds filters, queries either a plain source table or the rows of a declaration
	 * sub-table, and sums the amount per row. It then converts the total through the rule-engine
	 * service and, for accrual details, builds the per-organisation amount map.
	 */
	private void fetchData(List<DynamicObject> yhsEntityList,Map<String, BdAccountVO> fiBdAccounts,String startDate, String endDate, DynamicObject setting, List<QFilter> filterList, List<DynamicObject> list) {
		Date start = DateUtils.stringToDate2(startDate);
		Date end = DateUtils.stringToDate2(endDate);
		DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(this.entityType));
		detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")) );
		detailDynamicObject.set("serialno", this.taxaccountserialno );
		detailDynamicObject.set("skssqq", start );
		detailDynamicObject.set("skssqz", end);
		detailDynamicObject.set("taxperiod", composeTaxPeriod(startDate, endDate));
		DynamicObject amountfield = setting.getDynamicObject("amountfield");
		detailDynamicObject.set("amountfield",  amountfield.getLong("id"));
		detailDynamicObject.set("datatype", setting.get("datatype"));
		detailDynamicObject.set("bizname", setting.get("bizname"));
		detailDynamicObject.set("datadirection", setting.get("datadirection"));
		detailDynamicObject.set("filtercondition", setting.get("filtercondition"));
		
		List<Object> idList=new ArrayList<>(8);
		Map<String, Object> dataSourceMapping=null;
		String bussinessname=null;
		// Entity-specific fields. Only the tcret_zjcj_accdet branch writes org as a Long. The
		// others write the raw org id string.
		if("tcret_zjcj_accdet".equals(entityType)){
			detailDynamicObject.set("org", Long.parseLong(model.getOrgId()));
			detailDynamicObject.set("rentid", this.taxRate);
			
		}else if("tcret_tdzzs_yj_det_tp".equals(entityType)){
			// sbbid must be present in the model's custom map as a numeric string, or parseLong
			// throws.
			detailDynamicObject.set("org", model.getOrgId());
			String sbbid = (String) model.getCustom().get("sbbid");
			detailDynamicObject.set("sbbid", Long.parseLong(sbbid));
			detailDynamicObject.set("yjxm", this.rule.get("yjxm"));
			detailDynamicObject.set("buildingtype", this.rule.get("buildingtype"));
			detailDynamicObject.set("subbuildingtype", this.rule.get("subbuildingtype"));
			detailDynamicObject.set("incometype", this.rule.get("incometype"));
			detailDynamicObject.set("declaretype", this.rule.get("declaretype"));
			
		}else{
			// Every entity other than the two named ones gets a type code from ruleTypeMap.
			detailDynamicObject.set("type", this.ruleTypeMap.get(type));
			detailDynamicObject.set("org", model.getOrgId());
		}
		// Starts as the model's organisation alone. It is widened to related organisations only
		// when the table defines an org field.
		List<Long> orglist = Collections.singletonList(Long.parseLong(model.getOrgId()));
		Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
		BigDecimal detailTotalAmount = BigDecimal.ZERO;
		DynamicObject table = setting.getDynamicObject("table");
		String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
		String fieldsubname = setting.getDynamicObject("amountfield").getString("fieldsubname");
		String advancedconf = setting.getString("advancedconfjson");
		String conditionjson = setting.getString("conditionjson");
		BigDecimal vatRate = setting.getBigDecimal("vatrate");
		BigDecimal yzvatrate = null;
		String datatype = setting.getString("datatype");
		
		if ("yjjsflqs".equals(datatype)) {
			yzvatrate = setting.getBigDecimal("yzvatrate");
		}
		DynamicObjectCollection accountingList = null;
		boolean isBalance = false;
		detailDynamicObject.set("table", table);
		
		String entryName = table.getString("name");//总表名
		
		Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id")); // 接口查询表字段映射表，查询业务组织
		String orgStateField = fieldMap.get("orgstate"); // 业务组织字段
		//加载业务映射关系过滤条件
		QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(taxCategoryId, table.getLong("id"), orglist, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
		// A non-null mapping filter means business mappings apply. All mapped ids are flattened
		// into idList, and the mapping's field key becomes an extra selected column, so each row
		// can later be grouped by business organisation.
		if(mappingQfilter!=null) {
			filterList.add(mappingQfilter);
			//算数取出业务映射
			dataSourceMapping=fetchdataSourceMapping(table.getLong("id"),orglist,DateUtils.stringToDate(startDate),DateUtils.stringToDate(endDate));
			//判断本数据源是否开启对应映射
			Map<Long, List<Object>> orgMapping = (Map<Long, List<Object>>) dataSourceMapping.get(key_mappingList);
			orgMapping.values().forEach(a->idList.addAll(a));
			bussinessname=(String) dataSourceMapping.get(key_fieldkey);
		}
		// 如果配置了业务组织
		if (null != orgStateField) {
			// An org field written as "entity.field" is split so the relation lookup gets the
			// entity and field separately. A plain name uses the table itself as the entity.
			String entityKey = entryName;
			String orgFieldName = orgStateField;
			if (orgStateField.contains(".")) { // xxx.field
				String[] split = orgStateField.split("\\.");
				entityKey = split[0];
				orgFieldName = split[1];
			}
			orglist = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orglist, entryName, entityKey, orgFieldName); // 获取下级组织
			filterList.add(new QFilter(orgStateField, "in", orglist));
		}
		
		// 先判断字段属性是否为期初期末
		boolean isBeginOrEnd = (boolean)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService", "financeBeginEnd", new Object[] {fieldsubname, advancedconf});
		// 设置高级配置界面filter
		RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(advancedconf, start, end, filterList, fieldsubname, fieldMap,entryName);
		// The DTO carries the shared filterList together with the advanced configuration and
		// period, handing the filters built so far to the rule filter service.
		DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setRuleConfigTimeFilter", new Object[] {ruleTimeFilterDto});
		boolean isEntityField=false;
		String selectField=amountField;
		String selectFieldwithid;
		// When the amount sits on a subentity, the query selects the subentity's id aliased as id
		// and the qualified amount column. Row keys then include the subentity name.
		if(!entryName.equals(fieldsubname)) {
			isEntityField=true;
			selectField=fieldsubname+"."+amountField;
			selectFieldwithid=fieldsubname+".id as id,"+fieldsubname+"."+amountField;
		}else {
			selectFieldwithid="id,"+amountField;
		}
		// Adds the mapping field key to the select list so the accrual split can read each row's
		// business organisation.
		if(null!=bussinessname) {
			selectFieldwithid+=","+bussinessname;
		}
		// Every table except tdm_finance_main is queried directly with the accumulated filterList.
		// tdm_finance_main goes through the declaration-header lookup below instead.
		if(!"tdm_finance_main".equals(entryName)) {
			if(StringUtils.isNotBlank(conditionjson)) {
                // Voucher and balance conditions that mention assgrp are rewritten by the filter
                // service before a QFilter is built from them.
                if (("gl_voucher".equals(entryName) || "gl_balance".equals(entryName)) && conditionjson.contains("assgrp")) {
                    conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson", new Object[]{conditionjson});
                }
                QFilter qFilters = FilterBuilderUtils.buildFilter(conditionjson,
                        "tdm_finance_main".equalsIgnoreCase(entryName) ? "tdm_finance_lrb" : entryName);
                // Lets the general-ledger helper adjust the condition against the organisation's
                // cached accounts. A null result adds no condition.
                qFilters = GetGLBalanceCommonUtil.parseQFilter(Long.valueOf(model.getOrgId()), entryName, qFilters, fiBdAccounts);
                if(qFilters != null){
                    filterList.add(qFilters);
                }
            }
			
			// Invoice tables are restricted to the statuses "0" and "3".
			if("tdm_invoice_output".equals(entryName)||"sim_vatinvoice".equals(entryName)) {
				filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0","3")));
			}
			//yhs_tax_source_info添加数据过滤条件
			if("tcret_yhs_tax_source_info".equals(entryName)) {
				// Tax-source rows are limited to isxgm = "0" and, where the rule has them, to the
				// rule's tax item and sub-item.
				filterList.add(new QFilter("isxgm", "=", "0"));
				//查询核定认定规则税种、子税种相同的数据
				if(rule.containsProperty("taxitem")) {
					filterList.add(new QFilter("taxitem", "=", rule.getLong("taxitem.id")));
				}
				if(rule.containsProperty("subtaxitem")) {
					filterList.add(new QFilter("subtaxitem", "=", rule.getLong("subtaxitem.id")));
				}
			}
			
			// Opening or closing balance fields are fetched by the ledger helper. Any other field
			// is a direct query.
			if(isBeginOrEnd) {
				// 调用期初期末取数服务实现类
				accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName, selectFieldwithid, advancedconf, amountField, model.getStartDate(),
						model.getEndDate(), filterList);
			}else {
				accountingList = QueryServiceHelper.query(entryName, selectFieldwithid, filterList.toArray(new QFilter[0]));
				// Re-evaluated after a direct query. The value decides both whether rows are
				// summed raw or through getAbsAmount, and whether the absolute flag is applied to
				// the total afterwards.
				isBeginOrEnd = (boolean)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "GlBalanceService", "tdmBalanceNew", new Object[] {fieldsubname, advancedconf});
			}
		}else {
			//申报表取数逻辑-通过申报取数配置中总表的业务组织确定是哪行数据
			QFilter tableid = new QFilter("id", "=", table.getLong("id"));
			QFilter[] filters = {tableid};
			// Reads the custom data source definition of the table to find which entry field holds
			// the organisation and which holds the declaration date.
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
			DynamicObject orgstate = null;
			DynamicObject datastate = null;
			// When several entries carry the same flag, the last one read wins.
			for(DynamicObject d:collection) {
				if("true".equals(d.getString("entryentity.orgstate"))) {
					orgstate = d;
				}
				if("true".equals(d.getString("entryentity.datastate"))) {
					datastate = d;
				}
			}
			if(orgstate != null && datastate != null) {
				//总表名称，查询总表
				DynamicObjectCollection fidCollection = null;
				QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "in", orglist);
				QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=", DateUtils.stringToDate(startDate));
				// The end bound is pushed to the last moment of the end date, so same-day
				// declarations are included.
				QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=", DateUtils.getDayLast(DateUtils.stringToDate(endDate)));
				fidCollection = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
				if(fidCollection != null && fidCollection.size() > 0) {
					// The matching header ids become the sbbid filter for the sub-table,
					// optionally combined with the setting's condition on that sub-table.
					List<String> sbbids = fidCollection.stream().map(a->a.getString("id")).collect(Collectors.toList());
					QFilter filter = new QFilter("sbbid", "in", sbbids);
					if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
	                    QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
	                    if (q != null) {
	                        filter = filter.and(q);
	                    }
	                }
					accountingList = QueryServiceHelper.query(fieldsubname, selectFieldwithid, new QFilter[] {filter});
				}
			}
			
		}
		
		
		// A null or empty result leaves the total at zero, and no keys are recorded.
		if (accountingList != null && accountingList.size() > 0) {
			
			String entryId;
			for (DynamicObject dynamicObject : accountingList) {
				if(dynamicObject==null) {
					continue;
				}
				entryId = dynamicObject.getString("id");
				String ruletype = rule.getDataEntityType().getName();
				// Keys rows per rule entity type and table, so the same row id in different tables
				// or subentities never collides.
				String key = ruletype + entryName + entryId;
				if (isEntityField) {
					key = ruletype + entryName + fieldsubname + entryId;
				}
				// A key already present means another rule used this row. Both that rule's name
				// and this rule's name go into the errorMap entry's rulelist set.
				String entryIdData = dataMap.get(key);
				if(null != entryIdData){
					Map<String, Object> map = errorMap.computeIfAbsent(key, k -> new HashMap<>());
					map.put("type", rule.getDataEntityType().getName());
					map.put("field", rule.getDataEntityType().getName());
					Set<String> set = (Set<String>) map.computeIfAbsent("rulelist", k -> new HashSet<>());
					set.add(entryIdData);
					set.add(rule.getString("name"));
				}
				// The current rule becomes the latest owner of the row, even after a repeat.
				dataMap.put(key, rule.getString("name"));
				// Balance amounts are summed as stored, and the absolute flag is applied to the
				// total below. Other amounts apply the flag per row. For example, rows -5 and 3
				// sum to 8 with the flag in per-row mode, but to 2 in balance mode.
				detailTotalAmount = detailTotalAmount.add(isBeginOrEnd?dynamicObject.getBigDecimal(selectField):getAbsAmount(setting, entryName.equals("tdm_finance_main")?amountField:selectField, dynamicObject));
			}
		}
		isBalance = isBeginOrEnd;
		// Balance totals become absolute here only when the setting's absolute flag is set.
		detailTotalAmount = isBalance ? (setting.getBoolean("absolute") ? detailTotalAmount.abs() : detailTotalAmount) : detailTotalAmount;
		BigDecimal jsbl = null;
		// jsbl is set only for the gjqs data type and stays null otherwise. The same value is
		// later passed to getAmountList.
		if ("gjqs".equals(datatype)) {
			jsbl = setting.getBigDecimal("jsbl");
			detailTotalAmount = detailTotalAmount.multiply(jsbl);
		}
		detailDynamicObject.set("fetchamount", detailTotalAmount);
		String dataDirection = setting.getString("datadirection");
		// yzvatrate is non-null only for the yjjsflqs data type. The service turns the fetched
		// total into the stored amount, using the direction and rates.
		BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getLvtYzAmount", new Object[] {
				detailTotalAmount, dataDirection, datatype, vatRate, yzvatrate});
		detailDynamicObject.set("amount", amount);
		// Accrual details also store a per-organisation amount split, serialized as JSON, plus tax
		// item, deduction and period attributes.
		if("tcret_yhs_sjjt_detail".equals(this.entityType)){
			BigDecimal orginAmount=BigDecimal.ZERO;
			String taxitem = rule.getDynamicObject("taxitem").getString("name");
			// Finds the assessed rate for the rule's tax item in the period from the entity list
			// loaded in executor.
			BigDecimal hdRate = YhsAccrualUtils.findHdRateInYhsEntitys(yhsEntityList, taxitem, start, end, table);
			HashMap<String, List<String>> businessmap = new HashMap<>();
			if (accountingList != null && accountingList.size() > 0) {
				// With business mappings, amounts are grouped by each row's business organisation.
				// Without them, the whole converted amount goes under the model's org.
				if(idList.size()>0) {
					HashMap<String, BigDecimal> amountmap = new HashMap<>();
					for (DynamicObject dynamicObject : accountingList) {
						String bosorgid = dynamicObject.getString(bussinessname);
						orginAmount = dynamicObject.getBigDecimal(entryName.equals("tdm_finance_main")?amountField:selectField);
						// Non-balance rows are made absolute if the flag is set and converted one
						// by one before being added to their organisation's total.
						if (!isBalance) {
							orginAmount = setting.getBoolean("absolute") ? orginAmount.abs() : orginAmount;
							BigDecimal sjjtAmount = getSjjtAmount(orginAmount,
									dataDirection,setting,vatRate);
							// A null converted amount, or a first occurrence, replaces the stored
							// value instead of adding to it.
							if (amountmap.containsKey(bosorgid) && null != sjjtAmount) {
								amountmap.put(bosorgid, amountmap.get(bosorgid).add(sjjtAmount));
							} else {
								amountmap.put(bosorgid, sjjtAmount);
							}
							continue;
						}
						// Balance rows are accumulated raw per organisation and converted only
						// after all rows are seen.
						if(amountmap.containsKey(bosorgid)&&null!=orginAmount) {
							amountmap.put(bosorgid,amountmap.get(bosorgid).add(orginAmount));
						}else {
							amountmap.put(bosorgid, orginAmount);
							}
						}
						// Conversion happens on each organisation's total, with the absolute flag
						// applied first by setSjjtAmount.
						if (isBalance) {
							for (Map.Entry<String, BigDecimal> entrydetail : amountmap.entrySet()) {
								entrydetail.setValue(setSjjtAmount(entrydetail.getValue(), dataDirection, setting, vatRate));
							}
						}
						// Only mapped ids that received amounts appear in businessmap. Their keys
						// are compared as strings.
						for (Object id : idList) {
							if (amountmap.containsKey(String.valueOf(id))) {
								List<String> amountList = YhsAccrualUtils.getAmountList(amountmap.get(id.toString()),
										hdRate, jsbl,taxRate,this.jmrate);
								businessmap.put(id.toString(), amountList);
							}
						}
					}else {
						// No mapped ids: the single entry uses the amount already converted for
						// the whole setting.
						List<String> amountList = YhsAccrualUtils.getAmountList(amount, hdRate, jsbl,taxRate,this.jmrate);
						businessmap.put(String.valueOf(this.model.getCustom().get("org")), amountList);
					}
				} else {
					// No source rows: the same single entry is written, built from the converted
					// amount of a zero total.
					List<String> amountList = YhsAccrualUtils.getAmountList(amount, hdRate, jsbl,taxRate,this.jmrate);
					businessmap.put(String.valueOf(this.model.getCustom().get("org")), amountList);
				}
			// businessmap stays empty when rows and mapped ids exist but no mapped id matches a
			// row's organisation.
			detailDynamicObject.set("businessmap", SerializationUtils.toJsonString(businessmap));
			detailDynamicObject.set("taxitem", taxitem);
			if(rule.containsProperty("subtaxitem")) {
            	detailDynamicObject.set("subtaxitem", rule.getDynamicObject("subtaxitem"));
            }
			//核定方式下减免税计算方式
			DynamicObject deductioncode = rule.getDynamicObject("deductioncode");
			// A missing deduction code writes an empty deduction type.
			detailDynamicObject.set("deductiontype", deductioncode != null ? deductioncode.getString("deductiontype") : "");
			//赋值纳税期限
			detailDynamicObject.set("taxlimit", YhsAccrualUtils.findPeriodInYhsEntitys(yhsEntityList, taxitem, start, end, rule.getString("declaretype")));
		}
		detailDynamicObject.set("absolute", setting.getString("absolute"));
		list.add(detailDynamicObject);
		// Clears the shared filters before the next setting in the batch reuses the list.
		filterList.clear();
		
	}

	
	/**
	 * Converts one accrual row amount through the rule engine's getAmount, using the setting's
	 * data type.
	 */
	private BigDecimal getSjjtAmount(BigDecimal orginAmount, String dataDirection, DynamicObject setting,
			BigDecimal vatRate) {
		return (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount", new Object[] {
				orginAmount, dataDirection, setting.getString("datatype"), vatRate});
	}
	
	/**
	 * Applies the setting's absolute flag to an accumulated organisation total, then converts it
	 * the same way as getSjjtAmount.
	 */
	private BigDecimal setSjjtAmount(BigDecimal value, String dataDirection, DynamicObject setting, BigDecimal vatRate) {
		value = setting.getBoolean("absolute") ? value.abs() : value;
		return (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount", new Object[] {
				value, dataDirection, setting.getString("datatype"), vatRate});
	}

	/**
     * 组装所属期
     * 
     * @param startDate
     * @param endDate
     * @return
     */
    public String composeTaxPeriod(String startDate, String endDate) {
    	// Expects dates laid out as year (chars 0-3) and month (chars 5-6). The year comes from
    	// startDate only. For example, months "01" and "01" use the single-month pattern, while
    	// "01" and "03" use the month-range pattern.
    	String year = startDate.substring(0, 4);
    	String startMonth = startDate.substring(5, 7);
    	String endMonth = endDate.substring(5, 7);
        String taxPeriod;
        if (StringUtils.equals(startMonth, endMonth)) {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s月", "AccountDetailTask_0", "taxc-tcret", new Object[0]), year, startMonth);
        } else {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "AccountDetailTask_1", "taxc-tcret", new Object[0]), year, startMonth, endMonth);
        }
        return taxPeriod;
    }

    /**
     * Reads amountField from the row and returns its absolute value only when the setting's
     * absolute flag is exactly true.
     */
    public BigDecimal getAbsAmount(DynamicObject setting, String amountField, DynamicObject dynamicObject) {
		BigDecimal amount;
		if (Boolean.TRUE.equals(setting.getBoolean("absolute"))) {
			amount = dynamicObject.getBigDecimal(amountField).abs();
		} else {
			amount = dynamicObject.getBigDecimal(amountField);
		}
		return amount;
	}

    /**
     * Fetches this task's tax-category mapping result for a data source. fetchData reads its
     * mappingList and fieldkey entries.
     */
    private Map<String, Object> fetchdataSourceMapping(Long dataSourceId, List<Long> taxorgs, Date skssqq,
			Date skssqz) {
		return EngineCalcFilterService.getMappingResult(taxCategoryId, dataSourceId, taxorgs, skssqq, skssqz);
	}
  

	
}
