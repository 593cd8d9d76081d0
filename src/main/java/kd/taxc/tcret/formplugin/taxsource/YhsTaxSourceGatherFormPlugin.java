/*
 * Builds the stamp tax ledger gathering dialog: whenever the organisation, date or the aqsb field
 * changes, it loads the organisations' tax items that are due in the month before the chosen date,
 * shows them in the entry grid, and saves them as tcret_tax_source_yhssm records tagged with a
 * per-page gathernumber. The gathernumber and an okflag are shared through the page cache. On OK,
 * checked rows must have matching fetch rules; then YhsAccountServiceHelper.createAccount builds
 * the ledger from the grid, okflag is set and the org ids and date go back to the parent view.
 * Closing without okflag deletes the saved gather records, so an abandoned dialog leaves none
 * behind.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.RuleUtils;

/**
 * @Description 印花税台账取数
 */
public class YhsTaxSourceGatherFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String DATE = "date";
    private static final String AQSB = "aqsb";
    private static final String ORGID = "orgid";
    private final static String EFFECTIVEDATE = "effectivedate";
    private final static String EXPIRYDATE = "expirydate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TAX_SOURCE_YHSSM = "tcret_tax_source_yhssm";
    private final static String GATHERNUMBER = "gathernumber";
    /**
     * Ranks period codes for the grid's secondary sort, from month at 0 up to single at 4; a code
     * missing from this list gets indexOf -1 and sorts ahead of all of them.
     */
    private static final List<String> periodList = new ArrayList<>(8);
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCSD_RULE_CONFIGS = "tcsd_rule_configs";
    private static final String TCSD_CONTRACT_VOUCHER = "tcsd_rule_yshtpz";
    private static final String TCSD_TRANSFER_DOCUMENTS = "tcsd_rule_cqzysj";
    private static final String TCSD_MONEY_ACCOUNT_BOOK = "tcsd_rule_zjzb";
    /**
     * Rule type codes passed to RuleUtils.getPublicRules, paired in collectRuleList with the three
     * private rule entities declared just above.
     */
    public static final String YSHTPZ = "yshtpz";
    public static final String CQZYSJ = "cqzysj";
    public static final String ZJZB = "zjzb";
    private final static String YHS_TZ_CHECK_RULE = "tcret_yhs_tz_check_rule";
    /**
     * Taxation codes. Rule map keys are "taxitem_taxation", so a grid row must resolve to one of
     * these two codes to find its rule.
     */
    private static final String HDZS = "hdzs";
    private static final String AQHZ = "aqhz";

    /**
     * Tax item numbers that are dropped both from the gathered items in findFitTaxItem and from
     * the missing-rule check in checkRule.
     */
    private static final Set<String> NOCONTAINLIST = new LinkedHashSet<>();

    static {
        periodList.add("month");
        periodList.add("season");
        periodList.add("halfyear");
        periodList.add("year");
        periodList.add("single");

        NOCONTAINLIST.add("013");
        NOCONTAINLIST.add("014");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        formShowParameter.setMultiSelect(false);
        if (beforeF7SelectEvent.getProperty().getName().equals("org")) {
            TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
            listFilterParameter.setFilter(new QFilter("id", "in", listTaxResult.getData()));
        }
    }


    @Override
    public void initialize() {
        // Registering here is what makes beforeF7Select and click receive events for the org field
        // and the OK button.
        BasedataEdit orgEdit = (BasedataEdit) this.getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String org = (String) customParams.get(ORG);
        this.getModel().setValue(DATE, new Date());
        if (StringUtil.isNotEmpty(org)) {
            // The org custom parameter must be a numeric id string, or Long.parseLong throws
            // NumberFormatException.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(org));
            if (zeroDeclare) {
                String orgname = OrgUtils.getOrgNameById(org);
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账", "YhsTaxSourceGatherFormPlugin_0", "taxc-tcret", new Object[]{}), orgname));
                return;
            }
            //初始化组织
            this.getModel().setValue(ORG, new Long[]{Long.valueOf(org)});

            //找到符合模型条件的税种
            getGatherList();
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && ((Button) source).getKey().equals(BTNOK)) {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);

            if (EmptyCheckUtils.isNotEmpty(org)) {
                String orgid = org.get(0).getString("fbasedataid_id");
                if (StringUtils.isNotEmpty(orgid)) {
                    if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).isSuccess()) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceGatherFormPlugin_1", "taxc-tcret", new Object[]{}));
                        return;
                    }
                }
            }
            // 印花税的台账信息保存
            String getFlag = this.getPageCache().get(GATHERNUMBER);
            if (StringUtil.isNotEmpty(getFlag)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                // A false result means either an error tip was shown or the missing-rule modal was
                // opened; in the modal case the flow continues in closedCallBack under the action
                // id checkNoRuleCard.
                boolean checkRule = checkRule(entryEntity);
                if (!checkRule) {
                    return;
                }
                String gathernumber = this.getPageCache().get(GATHERNUMBER);
                YhsAccountServiceHelper.createAccount(entryEntity, gathernumber);
            }
            // okflag must be set before close(), because beforeClosed reads it to decide whether
            // the saved gather records are deleted.
            this.getPageCache().put("okflag", "true");
            Date date = (Date) this.getModel().getValue(DATE);
            Map<String, Object> returnData = new HashMap<>();
            // With no org value the parent receives an empty id list rather than null.
            List<String> orgIds = org == null ? new ArrayList<>() : org.stream().map(row -> row.getString("fbasedataid_id")).collect(Collectors.toList());
            returnData.put(ORG, orgIds);
            returnData.put(DATE, date);
            returnData.put("okflag", "true");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            // The operation log entry is written after the view is closed, and also on the path
            // where no gathernumber existed.
            String operateName = ResManager.loadKDString("确认", "YhsTaxSourceGatherFormPlugin_2", "taxc-tcret", new Object[]{});
            String operateDescription = ResManager.loadKDString("印花税台账自动取数成功", "YhsTaxSourceGatherFormPlugin_3", "taxc-tcret", new Object[]{});
            OperatorDialogUtils.operateDialog("ccxws", TCRET_YHS_TAX_ACCOUNT, operateName, operateDescription);
        }
    }

    /**
     * @param entryEntity
     * @Info 校验勾选的税目是否已配置取数规则，缺少规则时弹出提示页面
     */
    private boolean checkRule(DynamicObjectCollection entryEntity) {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);
        if (EmptyCheckUtils.isNotEmpty(org)) {
            String orgid = org.get(0).getString("fbasedataid_id");
            Map<String, DynamicObject> taxItemList = collectRuleList(orgid);
            if (taxItemList == null) {
                return false;
            }
            List<DynamicObject> noRuleItems = entryEntity.stream().filter(object -> object.getString("paytype").equals("bdjn"))
                    .filter(object -> {
                        if (object.getBoolean("getconfirm")) {
                            if (NOCONTAINLIST.contains(object.getString("taxitem.number"))) {
                                return false;
                            }
                            String taxation = object.getBigDecimal("verifyrate") != null && object.getBigDecimal("verifyrate").compareTo(BigDecimal.ZERO) > 0 ? HDZS : AQHZ;
                            String key = object.getString("taxitem.id") + "_" + taxation;
                            return taxItemList.get(key) == null;
                        }
                        return false;
                    }).collect(Collectors.toList());
            if (noRuleItems.size() > 0) {
                // Opens the modal with the offending rows and the org id; its return map is
                // handled in closedCallBack.
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(YHS_TZ_CHECK_RULE);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "checkNoRuleCard"));
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("noRuleItems", noRuleItems);
                customParams.put("orgid", orgid);
                parameter.setCustomParams(customParams);
                this.getView().showForm(parameter);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Map<String, String> map = (Map<String, String>) event.getReturnData();
        if ("checkNoRuleCard".equals(event.getActionId()) && map != null && !map.isEmpty()) {
            if (Objects.equals(map.get("flag"), "goconfig")) {
                Map<String, Object> customParams = new HashMap<>();
                DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue(ORG);
                if (EmptyCheckUtils.isNotEmpty(org)) {
                    String orgid = org.get(0).getString("fbasedataid_id");
                    customParams.put("orgid", orgid);
                }
                customParams.put("ruletype", "private");
                PageShowCommon.showForm(ShowType.MainNewTabPage, TCSD_RULE_CONFIGS, this.getView().getParentView(), customParams, this);
            } else if (Objects.equals(map.get("flag"), "directaccess")) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                String gathernumber = this.getPageCache().get(GATHERNUMBER);
                YhsAccountServiceHelper.createAccount(entryEntity, gathernumber);
                this.getPageCache().put("okflag", "true");
            }
            this.getView().close();
        }
    }

    /**
     * Merges private rules for the org with public rules of the same type, all queried with
     * "nssb", into one map keyed "taxitem_taxation". computeIfAbsent keeps the first rule seen for
     * a key, so private rules beat the public ones appended after them, and contract-voucher rules
     * beat transfer and account-book rules. A null return tells checkRule to stop.
     */
    public Map<String, DynamicObject> collectRuleList(String orgId) {
        //合同凭证落地规则
        DynamicObjectCollection voucherPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_CONTRACT_VOUCHER, "nssb");
        //产权转移书据规则
        DynamicObjectCollection transferPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_TRANSFER_DOCUMENTS, "nssb");
        //资金账簿规则
        DynamicObjectCollection bookPrivates = RuleUtils.getRuleList(orgId, "private", TCSD_MONEY_ACCOUNT_BOOK, "nssb");

        //公共规则合同凭证落地规则
        voucherPrivates.addAll(RuleUtils.getPublicRules(orgId, YSHTPZ, "nssb"));
        //产权转移书据规则
        transferPrivates.addAll(RuleUtils.getPublicRules(orgId, CQZYSJ, "nssb"));
        //资金账簿规则
        bookPrivates.addAll(RuleUtils.getPublicRules(orgId, ZJZB, "nssb"));
        HashMap<String, DynamicObject> map = new HashMap<>();
        // If any transfer-document rule for item number 02001 has subtaxitem "0", a tip is shown
        // and null is returned, so the confirm stops before any missing-rule check.
        boolean anyMatch = transferPrivates.stream().filter(rule -> "02001".equals(rule.getString("tnumber"))).anyMatch(rule -> "0".equals(rule.getString("subtaxitem")));
        if (anyMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("产权转移书据取数规则的子目为空，请先配置。", "YhsTaxSourceGatherFormPlugin_4", "taxc-tcret", new Object[]{}));
            return null;
        } else {
            voucherPrivates.stream().forEach(rule -> {
                map.computeIfAbsent(rule.getString("taxitem") + '_' + rule.getString("taxation"), key -> rule);
            });
            transferPrivates.stream().forEach(rule -> {
                map.computeIfAbsent(rule.getString("taxitem") + '_' + rule.getString("taxation"), key -> rule);
            });
            bookPrivates.stream().forEach(rule -> {
                map.computeIfAbsent(rule.getString("taxitem") + '_' + rule.getString("taxation"), key -> rule);
            });
            return map;

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String gathernumber = this.getPageCache().get(GATHERNUMBER);
        String okflag = this.getPageCache().get("okflag");
        if (StringUtil.isNotEmpty(gathernumber) && StringUtil.isEmpty(okflag)) {
            DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter(GATHERNUMBER, "=", gathernumber).toArray());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (ORG.equals(name)) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            MulBasedataDynamicObjectCollection oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
            if (newValue.size() > 0) {
                Long oldOrgid = null;
                if (oldValue.size() > 0) {
                    // The previous org id is kept so that a rejected zero-declaration choice can
                    // be undone.
                    oldOrgid = Optional.of(oldValue)
                            .map(rows -> rows.get(0))
                            .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                            .orElse(null);
                }
                // An empty or unreadable selection falls back to id 0 and an empty name, and the
                // zero-declaration lookup still runs with those values.
                Long orgid = Optional.ofNullable(newValue)
                        .map(rows -> rows.get(0))
                        .map(row -> row.getDynamicObject("fbasedataid").getLong("id"))
                        .orElse(0L);
                String orgname = Optional.ofNullable(newValue)
                        .map(rows -> rows.get(0))
                        .map(row -> row.getDynamicObject("fbasedataid").getString("name"))
                        .orElse("");
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgid);
                if (zeroDeclare) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账", "YhsTaxSourceGatherFormPlugin_0", "taxc-tcret", new Object[]{}), orgname));
                    if (oldOrgid == null) {
                        this.getModel().setValue(ORG, new Long[]{});
                    } else {
                        this.getModel().setValue(ORG, new Long[]{oldOrgid});
                    }
                    return;
                }
            }
            getGatherList();
        } else if (DATE.equals(name) || AQSB.equals(name)) {
            getGatherList();
        } else if ("getconfirm".equals(name)) {
            // Rows of one org and period are checked or unchecked together. For example,
            // unchecking one season row of an org unchecks every season row of that org.
            Object taxlimit = changeData.getDataEntity().get("taxlimit");
            Object taxorg = changeData.getDataEntity().get("taxorg.id");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            entryEntity.forEach(entryRow -> {
                if (Objects.equals(taxlimit, entryRow.get("taxlimit")) && Objects.equals(taxorg, entryRow.get("taxorg.id"))) {
                    entryRow.set("getconfirm", changeData.getNewValue());
                }
            });
            getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Runs the whole load: it reads the selected orgs and date, finds valid tax items, lets
     * YhsAccountServiceHelper pick the rows to gather (filling extendMap per item id), fills the
     * grid, then saves the same rows under this page's gathernumber. It returns early when org or
     * date is null.
     */
    private void getGatherList() {
        Object org = this.getModel().getValue(ORG);
        Object date = this.getModel().getValue(DATE);
        if (org == null || date == null) {
            return;
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) org;
        List<Long> ids = orgs.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
        // The reference period is the month before the chosen date; any day of a month makes the
        // previous month the one gathered.
        Date month = DateUtils.addMonth((Date) date, -1);
        Map<String, Map<String, String>> extendMap = new HashMap<>();
        // 1、筛选有效的印花税税种信息
        List<DynamicObject> fitTaxItem = findFitTaxItem(month, ids);
        // 2、筛选需要创建台账行
        List<DynamicObject> fitCollectTaxItem = YhsAccountServiceHelper.findFitCollectTaxItem(fitTaxItem, ids, null, null, extendMap);

        // 3、放入到table中显示
        updateFormEntity(fitCollectTaxItem, extendMap);

        // 4、保存需要取数的税种信息
        String gathernumber = this.getPageCache().get(GATHERNUMBER);
        // The gathernumber is created once per page and reused, so each reload replaces the same
        // saved set instead of adding a new one.
        if (StringUtil.isEmpty(gathernumber)) {
            gathernumber = UUID.randomUUID();
            this.getPageCache().put(GATHERNUMBER, gathernumber);
        }
        saveFitTaxItems(fitCollectTaxItem, gathernumber, extendMap);
        return;
    }


    /**
     * 保存取数表单
     *
     * @param fitTaxItem
     * @param gathernumber
     */
    private void saveFitTaxItems(List<DynamicObject> fitTaxItem, String gathernumber, Map<String, Map<String, String>> extendMap) {
        DeleteServiceHelper.delete(TAX_SOURCE_YHSSM, new QFilter(GATHERNUMBER, "=", gathernumber).toArray());
        ArrayList<DynamicObject> arrayList = new ArrayList<>(fitTaxItem.size());
        Date now = new Date();
        for (DynamicObject object : fitTaxItem) {
            DynamicObject taxItem = new DynamicObject(MetadataServiceHelper.getDataEntityType(TAX_SOURCE_YHSSM));
            taxItem.set("taxitem", object.get("taxrate.id"));
            taxItem.set("declaretype", object.get("declaretype"));
            taxItem.set("taxlimit", object.get("period"));
            taxItem.set("isverify", object.get("isverify"));
            taxItem.set("hdrate", object.get("hdrate"));
            taxItem.set(EFFECTIVEDATE, object.get("effectivedate"));
            taxItem.set(EXPIRYDATE, object.get("expirydate"));
            taxItem.set(GATHERNUMBER, gathernumber);
            taxItem.set("createtime", now);
            DynamicObject taxMain = (DynamicObject) object.getParent();
            taxItem.set("org", taxMain.get("taxorg.id"));
            taxItem.set("taxoffice", extendMap.get(object.getString("id")).get("taxoffice"));
            taxItem.set("paytype", extendMap.get(object.getString("id")).get("paytype"));
            arrayList.add(taxItem);
        }
        SaveServiceHelper.save(arrayList.toArray(new DynamicObject[arrayList.size()]));
    }


    /**
     * 将数据更新到实体中
     *
     * @param fitTaxItem
     */
    private void updateFormEntity(List<DynamicObject> fitTaxItem, Map<String, Map<String, String>> extendMap) {
        this.getModel().deleteEntryData(ENTRYENTITY);
        List<DynamicObject> sortedList = fitTaxItem.stream().sorted(Comparator.comparing((DynamicObject item) -> ((DynamicObject) item.getParent()).getString("taxorg.id"))
                .thenComparing(item -> periodList.indexOf(item.getString("period")))).collect(Collectors.toList());
        this.getModel().beginInit();
        for (int i = 0; i < sortedList.size(); i++) {
            DynamicObject object = sortedList.get(i);
            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            DynamicObject taxMain = (DynamicObject) object.getParent();
            this.getModel().setValue("taxorg", taxMain.get("taxorg.id"), index);
            this.getModel().setValue("declaretype", object.get("declaretype"), index);
            this.getModel().setValue("taxlimit", object.get("period"), index);
            this.getModel().setValue("skssqq", object.get(EFFECTIVEDATE), index);
            this.getModel().setValue("skssqz", object.get(EXPIRYDATE), index);
            this.getModel().setValue("taxitem", object.get("taxrate.id"), index);
            this.getModel().setValue("verifyrate", object.get("hdrate"), index);
            // The grid's taxation comes from the item's isverify flag, while checkRule later
            // derives it from verifyrate instead.
            this.getModel().setValue("taxation", object.getBoolean("isverify") ? HDZS : AQHZ, index);
            this.getModel().setValue("taxoffice", extendMap.get(object.getString("id")).get("taxoffice"), index);
            this.getModel().setValue("paytype", extendMap.get(object.getString("id")).get("paytype"), index);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);

        // After the rows exist, each is marked yes or no depending on whether a ledger record
        // already exists, and only rows not yet created start checked. The values are set directly
        // on the row objects rather than through the model, and a full view refresh follows.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject object : entryEntity) {
            boolean isCreated = isCreated(object.getLong("taxorg.id"), object.getDate("skssqq"), object.getDate("skssqz"), object.get("taxitem.id"), object.get("verifyrate"), object.getLong("taxoffice.id"), object.getString("paytype"));
            object.set("iscreated", isCreated ? "yes" : "no");
            object.set("getconfirm", !isCreated);
        }
        this.getView().updateView();
    }

    /**
     * 判断台账是否已生成
     *
     * @param org     组织id
     * @param start   税款所属期起
     * @param end     税款所属期止
     * @param taxitem 税目id
     */
    private boolean isCreated(long org, Date start, Date end, Object taxitem, Object verifyrate, Long taxoffice, String paytype) {
        QFilter qFilter = new QFilter("skssqq", "=", start).and("skssqz", "=", end).and("taxitem", "=", taxitem).and("verifyrate", "=", verifyrate)
                .and("datasource", "in", Lists.newArrayList("system", "prepay")).and("org", "=", org).and("taxoffice", "=", taxoffice).and("paytype", "=", paytype);
        return QueryServiceHelper.exists(TCRET_YHS_TAX_ACCOUNT, qFilter.toArray());
    }

    /**
     * 查询有效的印花税税种信息
     *
     * @param jzsq
     * @param orgs
     * @return
     */
    private List<DynamicObject> findFitTaxItem(Date jzsq, List<Long> orgs) {
        // 过滤启用印花税的组织
        List<Long> enableOrgList = TaxBaseDataUtils.filterEnableOrgsByTaxType(orgs, "yhs");
        //查询组织的印花税税种信息
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(enableOrgList);
        // Collects the yhsentity rows from every returned tax main record; the parent of each row
        // is read back later for its taxorg.
        List<DynamicObject> collection = new ArrayList<>();
        if (listTaxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(listTaxResult.getData())) {
            for (DynamicObject dynamicObject : listTaxResult.getData()) {
                collection.addAll(dynamicObject.getDynamicObjectCollection("yhsentity"));
            }
        }
        List<DynamicObject> orgTaxItems = collection.stream().filter(item -> {
            if (NOCONTAINLIST.contains(item.getString("taxrate.number"))) {
                return false;
            }
            //不在当前所属期则不可以显示
            if (jzsq != null) {
                Date endDate = DateUtils.getLastDateOfMonth2(jzsq);
                Date effectivedate = item.getDate(EFFECTIVEDATE);
                Date expirydate = item.getDate(EXPIRYDATE);
                if (effectivedate == null || expirydate == null) {
                    return false;
                }
                // An item passes if it is valid on the last day of the reference month: it must
                // start on or before that day and end on or after it, so an item that starts
                // mid-month is included.
                return effectivedate.compareTo(endDate) <= 0 && expirydate.compareTo(endDate) >= 0;
            }
            // Without a reference month no item passes.
            return false;
        }).collect(Collectors.toList());

        //将有效时间调整为所属期的时间
        for (DynamicObject taxItem : orgTaxItems) {
            // The dates are rewritten on the returned item objects themselves, and the grid, the
            // saved records and the ledger check all read these adjusted values. A single item
            // keeps its own dates and only has them truncated.
            if (jzsq != null) {
                String taxLimit = taxItem.getString("period");
                Date start = taxItem.getDate(EFFECTIVEDATE);
                Date end = taxItem.getDate(EXPIRYDATE);
                switch (taxLimit) {
                    case "month":
                        start = DateUtils.getFirstDateOfMonth(jzsq);
                        end = DateUtils.getLastDateOfMonth(jzsq);
                        break;
                    case "season":
                        start = DateUtils.getFirstDateOfSeason(jzsq);
                        end = DateUtils.getLastDateOfSeason(jzsq);
                        break;
                    case "halfyear":
                        start = DateUtils.getFirstDateOfHalfYear(jzsq);
                        end = DateUtils.getLastDateOfHalfYear(jzsq);
                        break;
                    case "year":
                        start = DateUtils.getFirstDateOfYear(jzsq);
                        end = DateUtils.getLastDateOfYear(jzsq);
                        break;
                    case "single":
                        break;
                }
                taxItem.set(EFFECTIVEDATE, DateUtils.trunc(start));
                taxItem.set(EXPIRYDATE, DateUtils.trunc(end));
            }
        }

        //过滤不是当月申报的时间
        return orgTaxItems.stream().filter(item -> {
            // Only month numbers are compared, not years. For example, a season item with
            // reference month 5 gets a period covering months 4 to 6 and is dropped because 6
            // differs from 5, while the same item with reference month 6 is kept; month items
            // always pass.
            String monthOfend = DateUtils.getMonthOfDate(item.getDate(EXPIRYDATE)) + "";
            String month = DateUtils.getMonthOfDate(jzsq) + "";
            return Objects.equals(month, monthOfend);
        }).collect(Collectors.toList());
    }

}
