/*
 * Drives a dialog that shows accrual details passed in as JSON by a parent form, lets the user
 * adjust an amount per rule, and hands the edited data back. afterCreateNewData parses the "data"
 * parameter, fills the adjustment history entry, and builds one card per rule id from the grouped
 * details plus a trailing manual-entry card. It then lists the detail rows of the first rule, and
 * afterBindData selects card 0. Card edits keep totalamount equal to amount plus adjustamount and
 * refresh the header sum through propertyChanged. On the save operation the cards become adjust
 * objects, changed adjustments are appended as records, and the JSON returns to the parent before
 * the dialog closes.
 */
package kd.taxc.tcret.formplugin.accrual.details;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.dto.YhsSjjtDetail;
import kd.taxc.tcret.business.dto.YhsSjjtRecord;
import kd.taxc.tcret.formplugin.DetailDialogValidHelper;

public class YhsSjjtDetailsFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    /**
     * Maps the type code carried by a detail to the entity name its rule is loaded from; a code
     * outside these three keys yields a null entity name.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();
    static {
        ruleTypeMap.put("1", "tcsd_rule_yshtpz");
        ruleTypeMap.put("2", "tcsd_rule_cqzysj");
        ruleTypeMap.put("3", "tcsd_rule_zjzb");
    }

    @Override
    public void initialize() {
        // Registers this plugin for card selection, so selectRowsChange can fill the detail list
        // with the chosen rule's rows.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 接收参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // The parameter is optional. Blank text or JSON that fails to parse leaves yhsSjjtData
        // null, which is then handled the same way as data without details.
        String data = (String) customParams.get("data");
        YhsSjjtData yhsSjjtData = null;
        if (EmptyCheckUtils.isNotEmpty(data)) {
            try {
                yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
            } catch (Exception ignore) {
            }
        }

        List<YhsSjjtDetail> details = null;
        List<YhsSjjtAdjust> adjusts = null;
        List<YhsSjjtRecord> adjustRecords = null;
        if (yhsSjjtData != null) {
            details = yhsSjjtData.getDetails();
            adjusts = yhsSjjtData.getAdjusts();
            adjustRecords = yhsSjjtData.getRecords();
        }

        // Without details there are no rule cards and no history rows. Only the manual card is
        // built, and because the detail list is null, appendCard takes its amounts from the stored
        // manual adjust or from the cellvalue parameter.
        if (details == null) {
            appendCard(adjusts, null, customParams);
            return;
        }

        // History rows are written outside the init block, but propertyChanged reacts only to the
        // three amount fields, none of which is set here.
        doSetAdjusRecordtList(adjustRecords);

        // 按规则分组
        Map<String, List<YhsSjjtDetail>> map = details.stream().collect(Collectors.groupingBy(YhsSjjtDetail::getRuleid));

        // The grouped map's iteration order decides the card order. The same map later supplies
        // the first entry for the detail list, so card row 0 and the initial list show the same
        // rule.
        getModel().beginInit();
        for (Map.Entry<String, List<YhsSjjtDetail>> entry : map.entrySet()) {
            // 卡片
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);

            // 设置数据到卡片
            YhsSjjtDetail detail = entry.getValue().get(0);
            String type = detail.getType();
            // Every detail in a group shares the rule id, but only the first detail's type is read
            // to choose the entity the rule is loaded from.
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(detail.getRuleid()), ruleTypeMap.get(type));

            getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
            getModel().setValue("org", detail.getOrg(), rowIndex);
            getModel().setValue("titlename", rule.getString("name"), rowIndex);
            getModel().setValue("taxitem", rule.getDynamicObject("taxitem").getString("name"), rowIndex);

            // The card total is the summed detail amount plus the stored adjustment for the same
            // rule id, or plus zero when none exists; for example, amount 100 and adjustment 20
            // give 120.
            BigDecimal amount = getAmount(detail.getRuleid(), entry.getValue());
            getModel().setValue("amount", amount, rowIndex);

            BigDecimal adjustamount = getAdjustamount(rule.getString("id"), adjusts);
            getModel().setValue("adjustamount",adjustamount, rowIndex);

            getModel().setValue("totalamount", BigDecimalUtil.addObject(amount,adjustamount), rowIndex);
            // The explanation stays null when no stored adjust matches this rule id.
            getModel().setValue("cardadjustexplain", getAdjustExplain(rule.getString("id"), adjusts), rowIndex);
        }
        getModel().endInit();
        getView().updateView(ENTRYENTITY_CARD);

        // The manual card is appended after endInit and sets its values inside its own init
        // block, so they do not fire propertyChanged. It must come last, because selectRowsChange
        // treats the last row as the manual card.
        appendCard(adjusts, details, customParams);

        // 计提明细
        Map.Entry<String, List<YhsSjjtDetail>> first = map.entrySet().stream().findFirst().orElse(null);
        clearEntry(ENTRYENTITY_LIST);
        // The detail list is cleared first and then filled only when at least one rule group
        // exists, using that group's rows, which belong to card row 0.
        if (first != null) {
            setEntryentitylist(first.getKey(), details);
        }
    }

    /**
     * Copies each stored adjustment record into the history entry, one row per record; an empty
     * list adds no rows.
     */
    private void doSetAdjusRecordtList(List<YhsSjjtRecord> records) {
        if (EmptyCheckUtils.isNotEmpty(records)) {
            for (YhsSjjtRecord record : records) {
                int rowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("adjusttype", record.getAdjusttype(), rowIndex);
                getModel().setValue("title", record.getTitle(), rowIndex);
                getModel().setValue("orgname", record.getOrg(), rowIndex);
                getModel().setValue("preadjust", record.getPreadjust(), rowIndex);
                getModel().setValue("postadjust", record.getPostadjust(), rowIndex);
                getModel().setValue("adjustexplain", record.getAdjustexplain(), rowIndex);
                getModel().setValue("creator", record.getCreator(), rowIndex);
                getModel().setValue("createtime", record.getCreatetime(), rowIndex);
            }
        }
    }

    /**
     * 计算合计值
     */
    private Object calcAdjustsumamount() {
        // Sums totalamount over every card row currently present. Because appendCard calls it
        // after setting the manual row's total, the manual card is included.
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        return entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Adds the manual-entry card as the new last row with rule id 0, pre-filled from the stored
     * adjust whose rule id is "0". It also sets the header fields sumamount and adjustsumamount. A
     * null detailDatas means no rule cards exist, so the header comes from this card alone;
     * otherwise sumamount is the rounded detail total and adjustsumamount sums all card totals.
     */
    private void appendCard(List<YhsSjjtAdjust> adjustDetails, List<YhsSjjtDetail> detailDatas,  Map<String, Object> customParams) {
        // 校验 调整方案表中是否有手工录入调整
        YhsSjjtAdjust dynamicObject = null;
        if (adjustDetails != null) {
            Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s -> "0".equals(s.getRuleid())).findFirst();
            dynamicObject = optional.orElse(null);
        }

        // 新增手工录入计提卡片
        int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
        getModel().beginInit();
        // 固定项
        getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额",
                "YhsSjjtDetailsFormPlugin_0", "taxc-tcret"), rowIndex);
        getModel().setValue("cardadjustexplain", dynamicObject != null ? dynamicObject.getAdjustexplain() : "",  rowIndex);
        getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getTotalamount() : BigDecimal.ZERO, rowIndex);
        getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getAdjustamount() : BigDecimal.ZERO, rowIndex);
        getModel().setValue(RULEID, 0L, rowIndex);
        getModel().setValue("org", dynamicObject != null ? dynamicObject.getOrg() : 0L, rowIndex);

        // 当前手工录入调整的值，来自于弹窗参数customParams
        Object cellvalue = customParams.get("cellvalue");

        // 手工录入调整 固定项 没有交易明细
        if (detailDatas == null) {
            // With no stored manual adjust, cellvalue becomes the card's amount and total and both
            // header sums, replacing the zero total set above. With a stored adjust, its amount
            // drives the header: amount 50 and adjustment 5 give sumamount 50 and adjustsumamount
            // 55.
            if (dynamicObject == null) {
                // 系统新增数据
                getModel().setValue("amount", cellvalue, rowIndex);
                getModel().setValue("totalamount", cellvalue, rowIndex);
                getModel().setValue("sumamount", cellvalue);
                getModel().setValue("adjustsumamount", cellvalue);
            } else {
                BigDecimal amount = dynamicObject.getAmount();
                BigDecimal adjustamount = dynamicObject.getAdjustamount();
                getModel().setValue("amount", amount, rowIndex);
                getModel().setValue("sumamount", amount);
                getModel().setValue("adjustsumamount", amount.add(adjustamount));
            }
        } else {
            // The manual card has no detail rows, so its amount is 0 and its total equals its
            // adjustment.
            getModel().setValue("amount", 0, rowIndex);
            getModel().setValue("sumamount", calcSumAmount(detailDatas));
            getModel().setValue("adjustsumamount", calcAdjustsumamount());
        }
        getModel().endInit();
    }

    /**
     * Returns the adjustment of the first adjust whose rule id matches, or zero when the list is
     * empty or nothing matches.
     */
    private BigDecimal getAdjustamount(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
        if (EmptyCheckUtils.isNotEmpty(adjustDetails)) {
            Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s -> StringUtil.equals(s.getRuleid(), ruleid)).findFirst();
            if (optional.isPresent()) {
                return optional.get().getAdjustamount();
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns the explanation of the first matching adjust, or null when the list is empty or
     * nothing matches.
     */
    private String getAdjustExplain(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
        if (EmptyCheckUtils.isNotEmpty(adjustDetails)) {
            Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s -> s.getRuleid().equals(ruleid)).findFirst();
            return optional.map(YhsSjjtAdjust::getAdjustexplain).orElse(null);
        }
        return null;
    }

    /**
     * Adds every detail amount regardless of rule and rounds half up to two decimals; an empty
     * list gives zero.
     */
    private BigDecimal calcSumAmount(List<YhsSjjtDetail> yhsSjjtDetails) {
        if (EmptyCheckUtils.isEmpty(yhsSjjtDetails)) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = yhsSjjtDetails.stream().map(YhsSjjtDetail::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Sums only the details whose rule id equals the given one and rounds half up to two places.
     * For example, 10.005 and 2 give 12.005, which becomes 12.01; no match gives 0.00.
     */
    private BigDecimal getAmount(String ruleid, List<YhsSjjtDetail> details) {
        if (EmptyCheckUtils.isNotEmpty(details)) {
            BigDecimal sum = details.stream().filter(s -> StringUtil.equals(s.getRuleid(), ruleid)).map(YhsSjjtDetail::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its row index selects the card row that is
        // updated.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // Setting totalamount from an adjustamount change fires this handler again. That second
        // pass recomputes adjustamount to the same value, and a BigDecimal set to an equal value
        // does not trigger another cycle. A null new value (a cleared field) counts as zero.
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            // Amount stays fixed and the other two fields follow each other. With amount 100,
            // entering adjustment 20 sets the total to 120, and entering total 90 sets the
            // adjustment to -10.
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();

                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("totalamount", BigDecimalUtil.addObject(adjustamount, amount), rowIndex);
            }

            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();

                BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
                getModel().setValue("adjustamount", BigDecimalUtil.subtractObject(totalamount, amount), rowIndex);
            }

            // 更新 手工录入调整金额 合计值
            refreshAdjustSumAmount();
        }
    }

    /**
     * Recomputes the header adjustsumamount as the sum of every card total, the manual card
     * included.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue("adjustsumamount", adjustsumamount);
    }

    /**
     * Acts only on the operation keyed "save"; every other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 保存
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            // 接收参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

            // 原始数据
            String data = (String) customParams.get("data");
            // The JSON is parsed again from the parameter, so records and adjusts are rebuilt from
            // the data originally passed in, with the card values applied on top.
            YhsSjjtData yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);

            // These ids arrive as strings and are converted with Long.valueOf for each card below.
            String orgid = (String) customParams.get("orgid");
            String accorg = (String) customParams.get("accorg");
            String subtaxitem = (String) customParams.get("subtaxitem");
            String bizdimensionid = (String) customParams.get("bizdimensionid");

            Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));

            DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);

            if (EmptyCheckUtils.isNotEmpty(entryentitycard)) {

                // When a required card field is empty, the method returns here and the dialog
                // stays open.
                if (!DetailDialogValidHelper.validMustInput(this, ENTRYENTITY_CARD,"cardadjustexplain", "totalamount", "amount")) {
                    return;
                }

                BigDecimal adjustsumamount = (BigDecimal) getModel().getValue("adjustsumamount");
                // A negative header sum only shows a notice on the parent view; the save
                // continues.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前计税金额合计值存在负数", "YhsSjjtDetailsFormPlugin_1",
                            "taxc-tcret"));
                }

                // 记录调整金额的变化
                addAdjustRecord(entryentitycard, yhsSjjtData);

                // Every card, including the manual one with rule id 0, goes into a new list that
                // replaces the previous adjusts. Org, period and dimension come from the dialog
                // parameters, not from the card.
                List<YhsSjjtAdjust> newAdjusts = new ArrayList<>();
                for (DynamicObject dynamicObject : entryentitycard) {
                    YhsSjjtAdjust yhsSjjtAdjust = new YhsSjjtAdjust();
                    yhsSjjtAdjust.setRuleid(dynamicObject.getString(RULEID));
                    yhsSjjtAdjust.setTitlename(dynamicObject.getString("titlename"));
                    yhsSjjtAdjust.setTaxitem(dynamicObject.getString("taxitem"));
                    yhsSjjtAdjust.setAmount(dynamicObject.getBigDecimal("amount"));
                    yhsSjjtAdjust.setAdjustamount(dynamicObject.getBigDecimal("adjustamount"));
                    yhsSjjtAdjust.setTotalamount(dynamicObject.getBigDecimal("totalamount"));
                    yhsSjjtAdjust.setAdjustexplain(dynamicObject.getString("cardadjustexplain"));
                    yhsSjjtAdjust.setOrg(Long.valueOf(orgid));
                    yhsSjjtAdjust.setSkssqq(skssqq);
                    yhsSjjtAdjust.setSkssqz(skssqz);
                    yhsSjjtAdjust.setAccountorg(Long.valueOf(accorg));
                    yhsSjjtAdjust.setSubtaxitem(Long.valueOf(subtaxitem));
                    yhsSjjtAdjust.setBizdimensionid(bizdimensionid);
                    newAdjusts.add(yhsSjjtAdjust);
                }
                yhsSjjtData.setAdjusts(newAdjusts);
            }

            // The updated sum and JSON are written back into the same parameter map that is
            // returned to the parent.
            customParams.put("adjustsumamount", getModel().getValue("adjustsumamount").toString());
            customParams.put("data",  JsonUtil.toJson(yhsSjjtData));
            getView().returnDataToParent(customParams);
            getView().close();
        }
    }

    /**
     * 保存计提明细弹窗时, 若卡片的调整金额发生变化，则记录到计提调整记录中
     */
    private void addAdjustRecord(DynamicObjectCollection entryentitycard, YhsSjjtData yhsSjjtData) {
        // Each card's adjustment is compared with the last logged post-adjust value for the key
        // title plus rule id; on duplicate keys the later record wins. For example, a logged value
        // of 50 and a card value of 70 adds a record from 50 to 70, while a card value of 50 adds
        // none. With no records, the previous value is zero and a new list is attached to the
        // data.
        String manualAdjust = ResManager.loadKDString("手工录入调整金额",
                "YhsSjjtDetailsFormPlugin_0", "taxc-tcret");
        List<YhsSjjtRecord> records = yhsSjjtData.getRecords();
        Map<String, BigDecimal> amountMap = new HashMap<>();
        // 为空说明是新增数据
        if (EmptyCheckUtils.isNotEmpty(records)) {
            amountMap = records.stream().collect(Collectors.toMap(d -> d.getTitle() + d.getRuleid(),
                    YhsSjjtRecord::getPostadjust, (k, v) -> v));
        } else {
            records = new ArrayList<>();
            yhsSjjtData.setRecords(records);
        }

        for (DynamicObject d : entryentitycard) {
            // Cards whose title equals the localized manual-card title are logged as type "2"; all
            // others are type "1".
            String adjusttype = manualAdjust.equals(d.getString("titlename")) ? "2" : "1";
            String key = d.getString(("titlename")) + d.getString((RULEID));
            BigDecimal preAdjustAmount = amountMap.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                // 调整金额未发生变化, 跳过记录
                continue;
            }
            YhsSjjtRecord record = new YhsSjjtRecord();
            record.setAdjusttype(adjusttype);
            record.setRuleid(d.getLong(RULEID));
            record.setTitle(d.getString("titlename"));
            record.setPreadjust(preAdjustAmount);
            record.setPostadjust(currentAdjustAmount);
            record.setAdjustexplain(d.getString("cardadjustexplain"));
            // The record's org comes from the card's org reference, unlike the adjusts built in
            // beforeDoOperation, which use the dialog parameter.
            record.setOrg(d.getLong("org.id"));
            record.setCreator(RequestContext.get().getCurrUserId());
            record.setCreatetime(new Date());
            records.add(record);
        }

    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        List<Integer> rows = evt.getNewRows();
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);

        // Only the first newly selected row is tested. Selecting the last row, the manual card,
        // leaves the detail list with its previous content because that card has no detail rows.
        if (rows.isEmpty()) {
            return;
        }

        // 忽略在卡片中新增的手工记录行
        if (entryentitycard.size() - 1 == rows.get(0)) {
            return;
        }

        clearEntry(ENTRYENTITY_LIST);
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        if (ruleid != null) {
            // 接收参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

            String data = (String) customParams.get("data");
            // Details are read again from the dialog parameter, so the list always shows the
            // details originally passed in.
            YhsSjjtData yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
            List<YhsSjjtDetail> details = yhsSjjtData.getDetails();

            setEntryentitylist(ruleid.toString(), details);
        }
    }

    /**
     * 清理实体数据
     */
    private void clearEntry(String... entryNames) {
        // Removes all rows of each named entry.
        for (String entry : entryNames) {
            getModel().deleteEntryData(entry);
        }
    }

    /**
     * 设置计提明细数据
     */
    private void setEntryentitylist(String ruleid, List<YhsSjjtDetail> details) {
        // Rows are kept only when their rule id string matches exactly. The filter condition is
        // written to both filtercondition and filtercondition_tag.
        List<YhsSjjtDetail> currentRuleDetails = details.stream().filter(d -> d.getRuleid().equals(ruleid)).collect(Collectors.toList());
        getModel().beginInit();
        for (YhsSjjtDetail object : currentRuleDetails) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_LIST);
            getModel().setValue("taxperiod", object.getTaxperiod(), rowIndex);
            getModel().setValue("bizname", object.getBizname(), rowIndex);
            getModel().setValue("table", object.getTable(), rowIndex);
            getModel().setValue("amountfield", object.getAmountfield(), rowIndex);
            getModel().setValue("datatype", object.getDatatype(), rowIndex);
            getModel().setValue("absolute", object.getAbsolute(), rowIndex);
            getModel().setValue("datadirection", object.getDatadirection(), rowIndex);
            getModel().setValue("fetchamount", object.getAmount(), rowIndex);
            getModel().setValue("filtercondition", object.getFiltercondition(), rowIndex);
            getModel().setValue("filtercondition_tag", object.getFiltercondition(), rowIndex);
        }
        getModel().endInit();
        getView().updateView(ENTRYENTITY_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 默认选中第一个
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // The change event is raised directly, so selectRowsChange runs for row 0. When the manual
        // card is the only card, row 0 is also the last row and the listener returns early.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }
}
