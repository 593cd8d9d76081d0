/*
 * Builds stamp-duty tax-source rows and ledger records for a tax organisation and period.
 * createAccount(orgId, ...) takes the valid tax items from the org's tax-main record.
 * findFitCollectTaxItem adds one prepayment copy per tax office when prepaid declarations exist,
 * and fills extendMap with each item's tax office and pay type. saveFitTaxItems then writes the
 * rows under a new batch number inside a new transaction, and runEngine reads that batch back.
 * runEngine sends prepay rows to PrePayAccountServiceHepler and the other rows to the rule engine,
 * grouped by org and dates. The remaining public methods build ledger, detail and prepay records
 * for the engine side, or query them.
 */
package kd.taxc.tcret.business.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.account.PrePayAccountServiceHepler;
import kd.taxc.tcret.common.enums.YhsPrepayTypeEnum;
import kd.taxc.tcret.common.utils.EngineUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Static-only helper with no instance state. The static tables below are filled once in the static
 * block and are only read after that.
 */
public class YhsAccountServiceHelper {
    /**
     * Rule entity names. ruleTypeMap turns them into detail type codes, and
     * createTaxAccountDynamicObject checks two of them to decide whether a sub tax item applies.
     */
    private static final String TCSD_RULE_YSHTPZ = "tcsd_rule_yshtpz";
    private static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
    private static final String TCSD_RULE_ZJZB = "tcsd_rule_zjzb";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YSH_TAX_SOURCE_DE = "tcret_ysh_tax_source_de";
    private static final String TAX_SOURCE_YHSSM = "tcret_tax_source_yhssm";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRYDATE = "expirydate";
	private static final String GATHERNUMBER = "gathernumber";
	/**
	 * Item numbers whose ydjn rows runEngine sends to the separate prepay calculation. They are
	 * the same numbers createOrgPrepayMap keys its per-item flags by.
	 */
	private static final List<String> taxitemList = new ArrayList<>(10);
    /**
     * Maps a rule entity name to the "type" code written on detail rows. A rule of any other
     * entity gets null.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();
    static {
        ruleTypeMap.put(TCSD_RULE_YSHTPZ, "1");
        ruleTypeMap.put(TCSD_RULE_CQZYSJ, "2");
        ruleTypeMap.put(TCSD_RULE_ZJZB, "3");
        taxitemList.add("01005");
        taxitemList.add("01008");
        taxitemList.add("02001");
    }


    /**
     * Collects the items outside the transaction, then deletes, saves and runs the engine inside
     * one new transaction. Any Throwable marks it for rollback and is rethrown wrapped in a
     * RuntimeException, so saved rows and engine output commit or roll back together.
     */
    public static void createAccount(Long orgId, Date skssqq, Date skssqz) {

    	// Filled by findFitCollectTaxItem and read by saveFitTaxItems. Every item id that is saved
    	// must have an entry here, or the paytype lookup in saveFitTaxItems fails.
    	Map<String, Map<String, String>> extendMap = new HashMap<>();
    	List<DynamicObject> fitTaxItem = findFitTaxItem(orgId, skssqq, skssqz);
        List<DynamicObject> fitCollectTaxItem = findFitCollectTaxItem(fitTaxItem, Lists.newArrayList(orgId), skssqq, skssqz, extendMap);
        try (TXHandle h = TX.requiresNew()) {
            try {
                // A fresh batch number links the rows saved here to this run; runEngine selects
                // its rows only by this value.
                String gathernumber = UUID.randomUUID();
                saveFitTaxItems(fitCollectTaxItem, gathernumber, orgId, skssqq, skssqz, extendMap);
                runEngine(gathernumber);
            } catch (Throwable t) {
                // Rollback is marked before rethrowing, so leaving the try-with-resources block
                // does not commit a partial save.
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Re-runs an existing batch. Rows the user did not confirm are deleted from the batch first,
     * then the engine runs over what remains. Unlike the other overload, this one opens no
     * transaction of its own.
     */
    public static void createAccount(DynamicObjectCollection entryEntity, String gathernumber) {
        deleteUncheckedSm(entryEntity, gathernumber);
        runEngine(gathernumber);
    }

    /**
     * 查找可用的印花税税目
     *
     * @param orgId  纳税主体Id
     * @param skssqq 有效期始
     * @param skssqz 有效期止
     * @return 可用的印花税税目
     */
    private static List<DynamicObject> findFitTaxItem(Long orgId, Date skssqq, Date skssqz) {
        // The flag is unboxed here. Only an enabled org goes on to the tax-main query; otherwise
        // the method falls through to an empty list.
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
                // Only the first tax-main record returned for the org is used.
                DynamicObject taxMain = taxResult.getData().get(0);
                return taxMain.getDynamicObjectCollection("yhsentity")
                        .stream()
                        .filter(a -> {
                            boolean validate = YhsUtils.isValidate(a, skssqq, skssqz, null, taxLimit);
                            // An item must pass YhsUtils.isValidate for the period and must not
                            // have rate number "013" or "014"; items with those numbers are
                            // dropped even when valid.
                            return validate && !Lists.newArrayList("013", "014").contains(a.getString("taxrate.number"));
                        })
                        .collect(Collectors.toList());
            }
        }
        // Reached when the org is disabled, the query fails or it returns no record; callers then
        // save nothing.
        return new ArrayList<>();
    }

    /**
     * 保存可用的印花税税目，并且赋予一个批次
     *
     * @param fitTaxItem  可用的印花税税目
     * @param gathernumber 批次
     * @param orgId 纳税主体
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     */
    private static void saveFitTaxItems(List<DynamicObject> fitTaxItem, String gathernumber, Long orgId, Date skssqq, Date skssqz, Map<String, Map<String, String>> extendMap) {
        // Deletes earlier rows for the same org with exactly these start and end dates before
        // saving. A rerun for the same period therefore replaces rows instead of adding
        // duplicates.
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter(EFFECTIVEDATE, QCP.equals, skssqq);
        QFilter q3 = new QFilter(EXPIRYDATE, QCP.equals, skssqz);
        DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter[]{q1,q2,q3});

        final ArrayList<DynamicObject> arrayList = new ArrayList<>(fitTaxItem.size());
        Date now = new Date();
        for (DynamicObject object : fitTaxItem) {
            DynamicObject taxItem = new DynamicObject(MetadataServiceHelper.getDataEntityType(TAX_SOURCE_YHSSM));
            taxItem.set("taxitem", object.get("taxrate.id"));
            taxItem.set("declaretype", object.get("declaretype"));
            taxItem.set("taxlimit", object.get("period"));
            taxItem.set("isverify", object.get("isverify"));
            taxItem.set("hdrate", object.get("hdrate"));
            // bdjn items take the requested period. ydjn copies keep the dates generateTaxitem put
            // on them, which in createAccount are the same requested dates.
            taxItem.set(EFFECTIVEDATE, extendMap.get(object.getString("id")).get("paytype").equals("bdjn") ? skssqq : object.get(EFFECTIVEDATE));
            taxItem.set(EXPIRYDATE, extendMap.get(object.getString("id")).get("paytype").equals("bdjn") ? skssqz : object.get(EXPIRYDATE));
            taxItem.set(GATHERNUMBER, gathernumber);
            taxItem.set("createtime", now);

            // Org comes from the parent tax-main record. Prepay copies work here only because
            // generateTaxitem gives them the original item's parent.
            DynamicObject taxMain = (DynamicObject) object.getParent();
            taxItem.set("org", taxMain.get("taxorg.id"));
            taxItem.set("taxoffice", extendMap.get(object.getString("id")).get("taxoffice"));
            taxItem.set("paytype", extendMap.get(object.getString("id")).get("paytype"));
            arrayList.add(taxItem);
        }
        // One save call for all rows; with no items the array is empty and no row is written.
        SaveServiceHelper.save(arrayList.toArray(new DynamicObject[0]));
    }

    /**
     * Reads the batch back through aliased fields. Rows eligible for prepay go to
     * PrePayAccountServiceHepler; every other row is grouped into one EngineModel per org and date
     * pair, and all models run in one call.
     */
    private static void runEngine(String gathernumber) {
        QFilter qFilter = new QFilter(GATHERNUMBER, QCP.equals, gathernumber);
        final DynamicObjectCollection query = QueryServiceHelper.query(TAX_SOURCE_YHSSM, "org.id as orgid," +
                "taxitem.id as taxitem," +
                "taxitem.taxrate as taxrate," +
				"taxitem.number as tnumber," +
                "declaretype," +
                "isverify," +
                EFFECTIVEDATE + "," +
                EXPIRYDATE + "," +
                "taxlimit," +
                "hdrate," +
                "gathernumber," +
				"taxoffice," +
				"paytype", qFilter.toArray());
	// An empty batch runs neither calculation.
	if (query.size() > 0) {
			// 预缴税目单独算税
			DynamicObjectCollection queryprepay = query.stream()
					.filter(s -> SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", s.getLong("orgid"))
							&& taxitemList.contains(s.get("tnumber").toString()) && s.getString("paytype").equals("ydjn"))
					.collect(Collectors.toCollection(DynamicObjectCollection::new));
			PrePayAccountServiceHepler.runEngine(queryprepay, gathernumber);
			// Removes the prepay rows from the general set. Without this step they would also be
			// calculated by the rule engine, giving two results for the same row.
			query.removeAll(queryprepay);
            // The key joins org id, formatted start date and formatted end date, so only rows
            // matching on all three share a model. For example, two rows of org A for one range
            // plus one row of org A for another range give two models.
            Map<String, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(a -> StringUtil.join(String.valueOf(a.getLong("orgid")),
                    DateUtils.format(a.getDate(EFFECTIVEDATE)),
                    DateUtils.format(a.getDate(EXPIRYDATE)))));
            List<EngineModel> engineModels = new ArrayList<>(collect.size());
            for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                // Any row of a group can supply org and dates, because all rows of a group have
                // the same values for them by key.
                DynamicObject object = entry.getValue().get(0);
                // org， skssqq，skssqz
                final EngineModel engineModel = new EngineModel(String.valueOf(object.getLong("orgid")),
                        DateUtils.format(object.getDate(EFFECTIVEDATE)), DateUtils.format(object.getDate(EXPIRYDATE)));
                // Every row of the group is stored under "validcard", and the batch number under
                // GATHERNUMBER, in the model's custom map.
                engineModel.getCustom().put("validcard", entry.getValue());
                engineModel.getCustom().put(GATHERNUMBER, gathernumber);
                // The relation map is built for this single org over the group's own dates, not
                // over the whole batch.
                Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
                        Collections.singletonList(object.getLong("orgid")), object.getDate(EFFECTIVEDATE), object.getDate(EXPIRYDATE));
                engineModel.addCustom("OrgRelationMap", orgRelationMap);
                engineModels.add(engineModel);
            }
            EngineUtils.execute(engineModels);
        }
    }

    /**
     * 删除未校验的税目
     *
     * @param entryEntity 分录
     * @param gathernumber   批次
     */
    private static void deleteUncheckedSm(DynamicObjectCollection entryEntity, String gathernumber) {
        // Keeps the deletes inside this batch, so rows with identical fields from other batches
        // stay.
        QFilter qFilter = new QFilter(GATHERNUMBER, QCP.equals, gathernumber);
        // Rows with getconfirm true are kept. Each unconfirmed row deletes only the tax-source
        // rows that match all of its fields below, so a row that differs in tax office or pay type
        // is kept.
        entryEntity.stream().filter(a -> !a.getBoolean("getconfirm")).forEach(a -> {
			QFilter qFilter11 = new QFilter("org", QCP.equals, a.getLong("taxorg.id"));// 纳税主体
            QFilter qFilter2 = new QFilter("taxlimit", QCP.equals, a.getString("taxlimit"));// 申报年限
            QFilter qFilter3 = new QFilter(EFFECTIVEDATE, QCP.equals, a.getDate("skssqq"));// 有效期始
            QFilter qFilter4 = new QFilter(EXPIRYDATE, QCP.equals, a.getDate("skssqz"));// 有效期止
            QFilter qFilter5 = new QFilter("taxitem", QCP.equals, a.get("taxitem.id"));// 印花税税目
			QFilter qFilter6 = new QFilter("taxoffice", QCP.equals, a.get("taxoffice.id"));// 税务所
			QFilter qFilter7 = new QFilter("paytype", QCP.equals, a.getString("paytype"));// 缴纳方式
            DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter[]{qFilter, qFilter11, qFilter2, qFilter3, qFilter4, qFilter5, qFilter6, qFilter7});
        });
    }

    /**
     * 印花税信息查询,查询印花税台账ID
     *
     * @param orgId      纳税主体ID
     * @param skssqq     税款所属期起
     * @param skssqz     税款所属期止
     * @param declaretype 申报方式
     */
	public static DynamicObjectCollection queryYhsTaxAccountIds(Long orgId, Date skssqq, Date skssqz, String declaretype) {
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		// The start date must match exactly, while the end date is first passed through
		// DateUtils.getLastDateOfMonth2 before matching.
		QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq)
				.and("skssqz", QCP.equals, DateUtils.getLastDateOfMonth2(skssqz));
		// 申报方式
		QFilter declaretypeFilter = new QFilter("declaretype", QCP.equals, declaretype);
		QFilter typeFilter = new QFilter("datasource", QCP.equals, "system");
		return QueryServiceHelper.query(TCRET_YHS_TAX_ACCOUNT, "id",
				new QFilter[] { orgFilter, dateFilter, declaretypeFilter, typeFilter });
	}

	/**
	 * 印花税信息查询
	 *
	 * @param serialno        台账流水号
	 * @param orgId           纳税主体ID
	 * @param skssqq          税款所属期起
	 * @param skssqz          税款所属期止
	 */
	public static DynamicObject queryYhsAccountDetails(String serialno, String orgId, String skssqq, String skssqz) {
		// 设置数据库查询
		String selectProperties = "id,org,taxorg,taxaccountserialno,skssqq,skssqz,adjustamount,totalamount,tzsm,prepayitem,amount";
		// 查询条件
		List<QFilter> filters = buildQFilterList(serialno, orgId, skssqq, skssqz);
		// Reads the same entity setPrepayDetailList writes. There taxaccountserialno is the ledger
		// id as a string, so serialno is matched against that id.
		return QueryServiceHelper.queryOne("tcret_yhs_prepay_deta", selectProperties, filters.toArray(new QFilter[0]));
	}

	/**
	 * 过滤条件
	 *
	 * @param orgId           税务组织主体id
	 * @param skssqq          税款所属期起
	 * @param skssqz          税款所属期止
	 */
	private static List<QFilter> buildQFilterList(String serialno, String orgId, String skssqq, String skssqz) {
		// Date strings are parsed with DateUtils.stringToDate. The serial number filter is always
		// added, even when serialno is null or empty.
		List<QFilter> filters = new ArrayList<>();
		if (EmptyCheckUtils.isNotEmpty(orgId)) {
			// 先查询税务组织主体id
			QFilter orgFilter = new QFilter("taxorg", QCP.equals, Long.parseLong(orgId));
			filters.add(orgFilter);
		}
		// 税款所属期起
		QFilter startFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq));
		filters.add(startFilter);
		// 税款所属期止
		QFilter endFilter = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz));
		filters.add(endFilter);
		// 对应印花税台账ID
		QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, serialno);
		filters.add(serialnoFilter);
		return filters;
	}



	/**
	 * Builds one prepay ledger row and at most one detail row for an engine row. The detail uses
	 * the ledger id as its own id and serial, which is how queryYhsAccountDetails finds it later.
	 */
	public static void PrepayAccountCalculate(DynamicObject object, String gathernumber, DynamicObjectCollection prepayAccount, DynamicObject mappingObject) {

		List<DynamicObject> summaryAccountingList = new ArrayList<DynamicObject>(prepayAccount.size());
		List<DynamicObject> summaryList = new ArrayList<DynamicObject>(prepayAccount.size());
		List<DynamicObject> prepayDetailList = new ArrayList<DynamicObject>(1);
		List<String> declareserialnoList = prepayAccount.stream().map(a -> a.getString("declareserialno"))
				.collect(Collectors.toList());
		// A single id is taken from the ledger sequence and shared by the summary and its detail.
		long id = DBUtils.getLongId("tcret_yhs_tax_account");
		// 印花税台账
		DynamicObject summary = getSummaryObject(id, object, gathernumber, mappingObject);
		// 印花税台账扣款明细
		setPrepayDetailList(object.getLong("orgid"), object.getDate("effectivedate"),
				object.getDate("expirydate"), prepayDetailList, declareserialnoList, id, prepayAccount, summary);

		summary.set("taxoffice", object.get("taxoffice"));
		// calctaxamount is the sum of the detail amounts. With no prepay declaration found, the
		// list holds no detail.
		BigDecimal totalTaxableitem = BigDecimalUtil.sumDynamicObjectAmount(prepayDetailList, "amount");
		summary.set("calctaxamount", totalTaxableitem);
		summaryAccountingList.addAll(prepayDetailList);

		summaryList.add(summary);
		// Details are saved before the summary, in two separate save calls.
		SaveServiceHelper.save(summaryAccountingList.toArray(new DynamicObject[0]));
		SaveServiceHelper.save(summaryList.toArray(new DynamicObject[0]));
	}

	/**
	 * Finds prepay declaration bills by serial number and copies the stamp-duty rate from the most
	 * recently modified bill's account row onto summary. It then sums the sale amounts of those
	 * bills for the row key of the first account row's prepay type. At most one detail is added.
	 */
	public static void setPrepayDetailList(Long rootOrgId, Date startDate, Date endDate,
			List<DynamicObject> summaryAccountingList, List<String> declareserialnoList, long id,
			DynamicObjectCollection prepayAccount, DynamicObject summary) {
		DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill",
				"sbbid,modifytime,declareserialno",
				new QFilter[] {
						new QFilter("declareserialno", "in", declareserialnoList)
				});
		List<String> sbbidList = prepayDeclareQuery.stream().map(p -> p.getString("sbbid"))
				.collect(Collectors.toList());

		// Sorted by modifytime ascending, so element 0 is the bill modified earliest.
		List<DynamicObject> modifytimeList = prepayDeclareQuery.stream()
				.sorted(Comparator.comparing(s -> s.getDate("modifytime"))).collect(Collectors.toList());

		// Takes the prepay account row whose serial is that earliest bill's serial and whose tax
		// type equals the localized stamp-duty label.
		Optional<DynamicObject> first = prepayAccount.stream()
				.filter(s -> s.get("declareserialno").equals(modifytimeList.get(0).get("declareserialno"))
						&& s.get("entryentity.taxtype").equals(ResManager.loadKDString("印花税",
								"YhsAccountServiceHelper_0", "taxc-tcret", new Object[0])))
				.findFirst();
		if (first.isPresent()) {
			String taxrate = first.get().getString("entryentity.prepayrate");
			// A percentage rate becomes per mille by multiplying by ten. For example, "0.05%"
			// becomes 0.05 × 10 = 0.50, stored as "0.50‰". A rate without "%" is stored unchanged.
			if (taxrate.contains("%")) {
				BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("%", ""));
				taxrateBigDecimal = taxrateBigDecimal.multiply(BigDecimal.valueOf(10));
				taxrate = taxrateBigDecimal.toString() + "‰";
			}
			summary.set("taxrate", taxrate);
		}
		// Aggregate query over every matched bill. The row key comes from the prepay type of the
		// first account row only, via YhsPrepayTypeEnum.getRowkeyByType.
		DynamicObject prepayDeclare = QueryServiceHelper.queryOne("tcvat_prepay", "sum(sale) as amount",
				new QFilter[] {
						new QFilter("sbbid", "in", sbbidList),
						new QFilter("ewblxh", "=", YhsPrepayTypeEnum
								.getRowkeyByType((((DynamicObject) prepayAccount.get(0)).get("prepaytype").toString())))
				});
		// The detail is only created when the aggregate query returns a row.
		if (null != prepayDeclare) {
			DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("tcret_yhs_prepay_deta");
			// The same id as the summary, and the same value as a string in taxaccountserialno,
			// link the detail to its ledger row.
			detailObject.set("id", id);
			detailObject.set("taxaccountserialno", String.valueOf(id));
			// Both org and taxorg take the root org passed in.
			detailObject.set("org", rootOrgId);
			detailObject.set("skssqq", startDate);
			detailObject.set("skssqz", endDate);
			detailObject.set("taxorg", rootOrgId);
			detailObject.set("amount", prepayDeclare.getBigDecimal("amount"));
			// The prepay item comes from the same first account row's prepay type as the row key
			// above.
			detailObject.set("prepayitem", YhsPrepayTypeEnum
					.getItemByType(((DynamicObject) prepayAccount.get(0)).get("prepaytype").toString()));
			summaryAccountingList.add(detailObject);
		}
	}

	/**
	 * Maps the aliased fields of a runEngine row (orgid, effectivedate, expirydate, tnumber and
	 * others) onto a new, unsaved ledger row marked as prepay data with pay type ydjn.
	 */
	public static DynamicObject getSummaryObject(long id, DynamicObject object, String gathernumber, DynamicObject mappingObject) {
		DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(TCRET_YHS_TAX_ACCOUNT);
		summary.set("id", id);
		summary.set("org", object.get("orgid"));
		summary.set("skssqq", object.getDate("effectivedate"));
		summary.set("skssqz", object.getDate("expirydate"));
		summary.set("taxitem", object.get("taxitem"));
		summary.set("billstatus", "A");
		summary.set("declaretype", object.get("declaretype"));
		summary.set("datasource", "prepay");
		summary.set("taxlimit", object.get("taxlimit"));
		summary.set("createtime", new Date());
		summary.set(GATHERNUMBER, gathernumber);
		// Items with isverify true get "hdzs", all others "aqhz"; the same rule is used in
		// createTaxAccountDynamicObject.
		summary.set("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
		summary.set("verifyrate", object.get("hdrate"));
		// 设置印花税的税目子项
		String taxrate = object.getString("taxrate");
		// For item "02001" the rate comes from the mapping's sub item value instead of the item's
		// own rate.
		if (object.get("tnumber").equals("02001")) {
			taxrate = mappingObject.getString("entryentity.subitem.value");
		}
		summary.set("taxrate", taxrate);
		// The sub tax item comes from the mapping for every item number, not only "02001".
		summary.set("subtaxitem", mappingObject.getLong("entryentity.subitem"));
		summary.set("paytype", "ydjn");
		return summary;
	}
	
	/**
     * 获取不同税务所下所有印花税信息
     * @param fitTaxItem  可用的印花税税目
     * @param orgIds 纳税主体
     * @param skssqq 预缴开始时间
     * @param skssqz 预缴截止时间
     * @param extendMap 扩展信息（税务所、缴纳方式）
     */
    public static List<DynamicObject> findFitCollectTaxItem(List<DynamicObject> fitTaxItem, List<Long> orgIds, Date skssqq, Date skssqz, Map<String, Map<String, String>> extendMap) {
		// 预缴启用标志
		Map<Long, Map<String, Boolean>> orgprepaymap = createOrgPrepayMap(orgIds);
		// 印花税与申报类型映射
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcret_taxitem_mapping", "entryentity.precollectitem,entryentity.taxitem.number,entryentity.subitem,orgentryentity.orgid",
				new QFilter[] { new QFilter("orgentryentity.orgid", "in", orgIds), new QFilter("enable", "=", "1") });
		// 新增的加入
		List<DynamicObject> newList = new ArrayList<>();
		// 不需要预缴的移除
		List<DynamicObject> removeList = new ArrayList<>();
        // Each item first gets a bdjn entry in extendMap. Eligible items then look for prepaid
        // declarations, and each tax office found adds a ydjn copy to newList. The original item
        // stays in the list.
        for (DynamicObject object : fitTaxItem) {
			DynamicObject taxMain = (DynamicObject) object.getParent();
			// Org and tax office both come from the parent tax-main record.
			Long orgId = taxMain.getLong("taxorg.id");
			String taxofficeId = taxMain.getString("taxoffice.id");
			Map<String, String> paramMap = new HashMap<String,String>(2);
			paramMap.put("taxoffice", taxofficeId);
			paramMap.put("paytype", "bdjn");
			// Each statutory item gets its own map with its org's tax office.
			extendMap.put(object.getString("id"), paramMap);
			// The org of every item must be in orgIds, or the outer get returns null. The
			// org-level flag is stored under the org id as a string.
			Boolean isprepay = orgprepaymap.get(orgId).get(orgId.toString());
			// Needs three things: the org's prepay flag is on, the item number has a flag key, and
			// that flag is true. Only "02001", "01005" and "01008" have keys.
			if (isprepay && orgprepaymap.get(orgId).containsKey(object.getString("taxrate.number"))
					&& orgprepaymap.get(orgId).get(object.getString("taxrate.number"))) {
				// Takes the first enabled mapping row for this org whose entry has the same item
				// number.
				Optional<DynamicObject> generalOption = dynamicObjectCollection.stream().filter(
						a -> a.getLong("orgentryentity.orgid") == orgId && a.get("entryentity.taxitem.number").equals(object.getString("taxrate.number")))
						.findFirst();
				if (generalOption.isPresent()) {
					String precollectitem = generalOption.get().getString("entryentity.precollectitem");
					// The mapping's pre-collect item becomes the list of prepay types to look for.
					List<String> prepaytype = YhsPrepayTypeEnum.getTypeByItem(precollectitem);
					// Without given dates each item uses its own effective and expiry dates.
					Date start = skssqq == null || skssqz == null ? object.getDate(EFFECTIVEDATE) : skssqq;
					Date end = skssqq == null || skssqz == null ? object.getDate(EXPIRYDATE) : skssqz;
					queryPrepay(orgId, start, end, prepaytype, object, newList, removeList,extendMap);
				}
			}
		}
		// The list passed in is changed in place and also returned, so the caller's fitTaxItem now
		// holds the added copies too.
		fitTaxItem.removeAll(removeList);
		fitTaxItem.addAll(newList);
        return fitTaxItem;
    }

    /**
     * Looks for approved prepaid declarations for the org and date range that contain stamp duty
     * under the given prepay types. Any found are grouped by tax office, and one prepay item is
     * made per office.
     */
    public static void queryPrepay(Long orgid, Date skssqq, Date skssqz, List<String> prepaytype,
            DynamicObject object, List<DynamicObject> newList, List<DynamicObject> removeList, Map<String, Map<String, String>> extendMap) {
        // 查询征期内预缴申报信息
        List<String> monthBetween = DateUtils.getMonthBetween(skssqq, skssqz, "yyyy-MM-dd");
        // Each month string from DateUtils.getMonthBetween is parsed back to a date so it can be
        // used in the filters.
        List<Date> monthList = monthBetween.stream().map(m -> DateUtils.stringToDate(m)).collect(Collectors.toList());
        // Only bills with billstatus "C" are considered.
        QFilter filter = new QFilter("org", QCP.equals, orgid).and(new QFilter("billstatus", QCP.equals, "C"));
        // Matches a bill covering exactly the whole range. Each month's start date, paired with
        // its getLastDateOfMonth2 end, is or-ed on as another match. For a three-month range that
        // is one whole-range pair plus three monthly pairs.
        QFilter timefilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        monthList.forEach(s -> timefilter.or(
                new QFilter("skssqq", QCP.equals, s).and(new QFilter("skssqz", QCP.equals, DateUtils.getLastDateOfMonth2(s)))));
        DynamicObjectCollection prepayDeclareQuery = QueryServiceHelper.query("tcvat_prepay_declare_bill",
                "sbbid,declareserialno", new QFilter[] { filter, timefilter });
        if (prepayDeclareQuery != null && prepayDeclareQuery.size() > 0) {
            List<String> declareserialnoList = prepayDeclareQuery.stream()
                    .map(p -> p.getString("declareserialno"))
                    .collect(Collectors.toList());
            // 根据流水号和预缴类型。判断是否具有印花税
            QFilter accountFilter = new QFilter("orgid", QCP.equals, orgid)
                    .and(new QFilter("declareserialno", "in", declareserialnoList))
                    .and(new QFilter("prepaytype", "in", prepaytype))
                    .and(new QFilter("entryentity.taxtype", QCP.equals,
                            ResManager.loadKDString("印花税", "YhsAccountServiceHelper_0", "taxc-tcret", new Object[0])));
            // Only rows for this org, the found serials and the wanted prepay types, with a
            // stamp-duty tax type, are kept.
            DynamicObjectCollection prepayAccount = QueryServiceHelper.query("tcvat_project_account",
                    "orgid,taxoffice,prepaytype,declareserialno,startdate,enddate",
                    new QFilter[] { accountFilter });
            if (prepayAccount != null && prepayAccount.size() > 0) {
                // 征期内具有印花税的预缴台账，按照预缴办理机构进行分组.因为所属预缴办理机构可能不一致，因此需要分开生成印花税台账
                Map<String, List<DynamicObject>> accountGroupByMap = prepayAccount.stream()
                        .collect(Collectors.groupingBy(p -> p.getString("taxoffice")));
                // 按预缴办理机构生成预缴税目
                generateTaxitem(accountGroupByMap, skssqq, skssqz, object, newList, extendMap);
            }
        }

    }
    
	/**
	 * For each tax office group, copies the original item with a new tax-source id, the same
	 * parent and the query range as its dates. The new id is registered in extendMap with that
	 * office and pay type ydjn.
	 */
	private static void generateTaxitem(Map<String, List<DynamicObject>> accountGroupByMap, Date skssqq, Date skssqz, DynamicObject object,
			List<DynamicObject> newList, Map<String, Map<String, String>> extendMap) {
		for (List<DynamicObject> accountList : accountGroupByMap.values()) {
			DynamicObject dynamicObject = new DynamicObject(object.getDynamicObjectType());
			DynamicObject taxMain = (DynamicObject) object.getParent();
			long id = DBUtils.getLongId("tcret_tax_source_yhssm");
			// Sharing the parent lets saveFitTaxItems and findFitCollectTaxItem read the org and
			// office from the copy.
			dynamicObject.setParent(object.getParent());
			dynamicObject.set("id", id);
			dynamicObject.set("isverify", object.get("isverify")); // 是否核定征收
			dynamicObject.set(EFFECTIVEDATE, skssqq);
			dynamicObject.set(EXPIRYDATE, skssqz);
			dynamicObject.set("taxrate", object.get("taxrate")); // 税目
			dynamicObject.set("taxrate.number", object.get("taxrate.number")); // 税目
			dynamicObject.set("taxrate.name", object.get("taxrate.name")); // 税目
			dynamicObject.set("declaretype", object.get("declaretype")); // 申报方式
			dynamicObject.set("period", object.get("period")); // 征期
			dynamicObject.set("hdstartdate", object.get("hdstartdate")); // 核定开始日期
			dynamicObject.set("hdenddate", object.get("hdenddate")); // 核定截至日期
			dynamicObject.set("hdrate", object.get("hdrate")); // 核定征收率
			// 暂存
			Map<String, String> paramMap = new HashMap<String,String>();
			// Every row in a group has the same tax office, so the first row's value stands for
			// the whole group.
			paramMap.put("taxoffice", accountList.get(0).getString("taxoffice"));
			paramMap.put("paytype", "ydjn");
			// Keyed by the new id as a string, which is the value saveFitTaxItems reads back
			// through getString("id").
			extendMap.put(String.valueOf(id), paramMap);
			newList.add(dynamicObject);
		}
	}

	/**
	 * Builds four flags per org from system parameters. For example, org 42 maps to {"42": prepay,
	 * "02001": titletransfer, "01005": construction, "01008": hire}. Long.toString never adds a
	 * leading zero, so the org key cannot clash with the item numbers.
	 */
	public static Map<Long, Map<String, Boolean>> createOrgPrepayMap(List<Long> ids) {
		Map<Long, Map<String, Boolean>> orgprepaymap = new HashMap<Long, Map<String, Boolean>>(ids.size());
		for (Long id : ids) {
			Map<String, Boolean> prepaymap = new HashMap<String, Boolean>(4);
			prepaymap.put(id.toString(), SystemParamUtil.getZeroDeclareParameter("tcret", "prepay", id));
			prepaymap.put("02001", SystemParamUtil.getZeroDeclareParameter("tcret", "titletransfer", id));
			prepaymap.put("01005", SystemParamUtil.getZeroDeclareParameter("tcret", "construction", id));
			prepaymap.put("01008", SystemParamUtil.getZeroDeclareParameter("tcret", "hire", id));
			orgprepaymap.put(id, prepaymap);
		}
		return orgprepaymap;
	}

	/**
	 * True only when both arguments are non-null and the org's tax-main tax office id equals
	 * taxoffice's id. Both arguments must be DynamicObjects, because of the casts.
	 */
	public static boolean verifyTaxoffice(Object org, Object taxoffice) {
		if (org == null || taxoffice == null) {
			return false;
		}
		DynamicObject result = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(((DynamicObject) org).getLong("id")).getData();
		// An org with no tax-main record is reported as not matching.
		if (result != null) {
			return result.getLong("taxoffice.id") == ((DynamicObject) taxoffice).getLong("id");
		} else {
			return false;
		}
	}

    /**
     * Builds an unsaved ledger row of data source "system" and pay type bdjn for one engine rule
     * result. It gets a bill number from the code rule, the rate from the rule's tax item, and the
     * amount rounded to two places.
     */
    public static DynamicObject createTaxAccountDynamicObject(EngineModel engineModel, DynamicObject rule, DynamicObject yhsCardItem, String serialNo, BigDecimal calctaxamount) {
        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));
        summary.set("serialno", serialNo);
        summary.set("org", engineModel.getOrgId());//纳税主体
        summary.set("taxitem", yhsCardItem.getLong("taxitem"));//税目
        String ruleEntityName = rule.getDataEntityType().getName();
        // Only contract and property-transfer rules carry a sub tax item; for the third rule type
        // the field stays unset.
        if (TCSD_RULE_CQZYSJ.equals(ruleEntityName) || TCSD_RULE_YSHTPZ.equals(ruleEntityName)) {
        	summary.set("subtaxitem", rule.get("subtaxitem"));
        }
        summary.set("skssqq", DateUtils.stringToDate(engineModel.getStartDate()));//开始时间
        summary.set("skssqz", DateUtils.stringToDate(engineModel.getEndDate()));//结束时间
        summary.set("billstatus", "A");//单据状态
        summary.set("declaretype", yhsCardItem.get("declaretype"));//申报方式
        String remark = rule.getString("number") + "|" + rule.getString("name");
        summary.set("remark", remark);//备注
        summary.set("datasource", "system");//数据来源
        summary.set("createtime", new Date());//创建时间
        summary.set("taxlimit", yhsCardItem.get("taxlimit"));//期限
        summary.set(GATHERNUMBER, engineModel.getCustomValue(GATHERNUMBER));//批次
        summary.set("taxoffice", engineModel.getCustomValue("taxoffice"));//缴税机构
        summary.set("paytype", "bdjn");//缴纳方式
        // The bill number is requested after the other fields are set and written back onto the
        // same object.
        String billno = CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_ACCOUNT, summary, null);
        summary.set("billno",billno);//编号
        //税率，产权转移书据取子税目的税率
        DynamicObject taxitem = rule.getDynamicObject("taxitem");
        String number = taxitem.getString("number");
        String taxrate = taxitem.getString("taxrate");
        // For the same two rule types, item "02001" uses its sub tax item's value as the rate in
        // place of the item's own rate.
        if (TCSD_RULE_CQZYSJ.equals(ruleEntityName) || TCSD_RULE_YSHTPZ.equals(ruleEntityName)) {
            if ("02001".equals(number)) {
                DynamicObject subtaxitem = rule.getDynamicObject("subtaxitem");
                taxrate = subtaxitem.getString("value");
            }
        }
        summary.set("taxrate", taxrate);//税率
		summary.set("taxation", yhsCardItem.getBoolean("isverify") ? "hdzs" : "aqhz");//征收方式
		BigDecimal hdrate = yhsCardItem.getBigDecimal("hdrate");// 核定征收率
        summary.set("verifyrate", hdrate);//核定征收率
        // Rounded half up to 2 decimals, e.g. 12.345 becomes 12.35.
        summary.set("calctaxamount", calctaxamount.setScale(2, BigDecimal.ROUND_HALF_UP));// 计税金额
        // One voucher only when the unrounded amount is above zero; zero or negative amounts give
        // 0.
        summary.set("vouchernum", calctaxamount.compareTo(BigDecimal.ZERO) > 0 ? 1 : 0);
        DynamicObject dynamicObject = null;
        //是否允许申报征税减免
        if (rule.getBoolean("suitable")) {
            dynamicObject = rule.getDynamicObject("deductioncode");
        }
        summary.set("deductioncode", dynamicObject);//征免性质代码
        return summary;
    }

    /**
     * Builds an unsaved detail row for one fetched amount. The row records where the amount came
     * from (table, filter, field), its type code from ruleTypeMap, and an adjusted amount from the
     * rule engine service.
     */
    public static DynamicObject createAccountDetailDynamicObject(String entity, Map<String, Object> amountMap, String serialNo,
                                                        EngineModel engineModel, Date skssqq, Date skssqz, DynamicObject rule, DynamicObject ruleSetting) {
        DynamicObject detailDynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        String ruleEntityName = rule.getDataEntityType().getName();
        detailDynamicObject.set("type", ruleTypeMap.get(ruleEntityName));
        detailDynamicObject.set("org", engineModel.getOrgId());
        detailDynamicObject.set("ruleid", String.valueOf(rule.get("id")));
        detailDynamicObject.set("serialno", serialNo);
        detailDynamicObject.set("skssqq", skssqq);
        detailDynamicObject.set("skssqz", skssqz);
        detailDynamicObject.set("taxperiod", composeTaxPeriod(engineModel.getStartDate(), engineModel.getEndDate()));
        detailDynamicObject.set("bizname", ruleSetting.get("bizname"));
        DynamicObject table = ruleSetting.getDynamicObject("table");
        detailDynamicObject.set("table", table);
        detailDynamicObject.set("filtercondition", ruleSetting.get("filtercondition"));
        DynamicObject amountfield = ruleSetting.getDynamicObject("amountfield");
        // Only the id of the amount field is stored, not the object.
        detailDynamicObject.set("amountfield", amountfield.getLong("id"));
        // 是否绝对值处理
        boolean absolute = ruleSetting.getBoolean("absolute");
        detailDynamicObject.set("absolute", absolute);
        detailDynamicObject.set("datatype", ruleSetting.get("datatype"));
        detailDynamicObject.set("datadirection", ruleSetting.get("datadirection"));
        BigDecimal fetchamount = (BigDecimal) amountMap.get("fetchamount");
        // 结果值是绝对值处理
        fetchamount = absolute ? fetchamount.abs() : fetchamount;
        detailDynamicObject.set("fetchamount", fetchamount);
        String dataType = ruleSetting.getString("datatype");//收入明细、成本费用
        String dataDirection = ruleSetting.getString("datadirection");//正数、负数
        BigDecimal vatRate = ruleSetting.getBigDecimal("vatrate");//增值率
        // The adjusted amount comes from the remote getAmount call, with arguments in this order:
        // amount, direction, data type, VAT rate.
        BigDecimal amount = (BigDecimal) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService", "getAmount",
                new Object[] {fetchamount, dataDirection, dataType, vatRate});
        detailDynamicObject.set("amount", amount);
        // A missing accounting org defaults to 0L and the three dimension fields below default to
        // "", so none of them is set to null.
        detailDynamicObject.set("accountorg", amountMap.get("accountorg") != null ? amountMap.get("accountorg") : 0L);
        detailDynamicObject.set("bizdimensiontype", amountMap.get("bizdimensiontype") != null ? amountMap.get("bizdimensiontype") : "");
        detailDynamicObject.set("bizdimensionname", amountMap.get("bizdimensionname") != null ? amountMap.get("bizdimensionname") : "");
        detailDynamicObject.set("bizdimensionid", amountMap.get("bizdimensionid") != null ? amountMap.get("bizdimensionid") : "");
        return detailDynamicObject;
    }

    /**
     * Expects strings shaped like yyyy-MM-...: the year is taken from characters 0-4 of the start
     * only, and the months from characters 5-7 of each. Months 01 and 01 give the single-month
     * pattern; months 01 and 03 give the range pattern filled with year, "01" and "03". A shorter
     * string throws StringIndexOutOfBoundsException.
     */
    private static String composeTaxPeriod(String startDate, String endDate) {
        String year = startDate.substring(0, 4);
        String startMonth = startDate.substring(5, 7);
        String endMonth = endDate.substring(5, 7);
        String taxPeriod;
        if (StringUtils.equals(startMonth, endMonth)) {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s月", "YhsAccountServiceHelper_1", "taxc-tcret", new Object[0]), year, startMonth);
        } else {
            taxPeriod = String.format(ResManager.loadKDString("%1$s年%2$s-%3$s月", "YhsAccountServiceHelper_2", "taxc-tcret", new Object[0]), year, startMonth, endMonth);
        }
        return taxPeriod;
    }
}
