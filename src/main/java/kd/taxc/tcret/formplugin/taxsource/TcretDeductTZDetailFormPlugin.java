/*
 * Builds an adjustment-detail form for one declaration cell, identified by the parent's custom
 * parameters. On create, it reads detail rows and saved adjustments and turns them into one card
 * per rule plus a final manual-adjustment card, and it also fills an operation-record entry and a
 * rule-detail list for the chosen card. Editing a card's adjustment or total recomputes the other
 * from its fetched amount and refreshes the header sum. On save, the form checks the status and
 * sign, logs changed adjustments, replaces the stored adjustment rows, hands the sum back to the
 * parent and closes. Every query, the save and the delete all key off the same custom parameters.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 调整详情
 *
 */
public class TcretDeductTZDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    private static final String SBBID = "sbbid";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String RULEID = "ruleid";
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String ENTRYENTITY_LIST = "entryentitylist";
    private static final String TCRET_TDZZSYJ_ADJUST_DE = "tcret_tdzzsyj_adjust_de";
    private static final String TCRET_TDZZS_YJ_DET = "tcret_tdzzs_yj_det";
    private static final String TCRET_TDZZDYJ_EDIT = "tcret_tdzzdyj_edit";
    private static final String TCRET_LVAT_RULE = "tcret_lvat_rule";
    /**
     * Passed to setEnable for the adjustamount and totalamount fields of every card, including the
     * manual one.
     */
    private static boolean ENABLE = true;

    /**
     * Registers this plugin as the card entry's row-selection listener, so selectRowsChange runs
     * when the selected card changes.
     */
    @Override
    public void initialize() {
        //注册卡片行选择事件
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent supplies every key used here, such as sbbid, org, tdzzsxmid, rowindex,
        // columntype, the building types, the skssqq/skssqz period strings, operation, cellvalue
        // and billstatus; the sbbid and org values are parsed with Long.parseLong and throw
        // NumberFormatException when absent or not numeric.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selectPro = "org,ruleid,yjxm,adjustamount,totalamount,titlename,adjustexplain,amount";
        String operation = (String) customParams.get("operation");
        // The concrete adjustment entity depends on the operation parameter; beforeDoOperation
        // resolves it the same way, so this form reads from and writes to the same entity.
        String adjustEdtEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZSYJ_ADJUST_DE);
        // Previously saved adjustments for this cell; the row whose ruleid is "0" belongs to the
        // manual card, and the others are matched to rule cards by ruleid.
        DynamicObject[] adjustDetails = getAdjustData(customParams, adjustEdtEntity, selectPro);
        //设置操作记录
        doSetAdjusRecordtList(customParams);
        // 明细 数据
        String yjDetEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZS_YJ_DET);
        DynamicObject[] genericObjects = loadDetailData(customParams, yjDetEntity);
        // With no detail rows there are no rule cards and no rule-detail list; appendCard receives
        // null, which sends it into the branch that uses the parent's cellvalue.
        if (genericObjects.length == 0) {
            //只有手工录入调整金额时
            appendCard(adjustDetails, null, customParams);
            return;
        }
        // Sorting by id before grouping keeps each rule's rows in id order, so get(0) below is the
        // lowest-id row; groupingBy collects into a HashMap, so card order follows that map's
        // iteration over the ruleid strings, not the ids.
        Map<String, List<DynamicObject>> map = Arrays.stream(genericObjects).sorted(Comparator.comparing(d -> d.getLong("id"))).collect(Collectors.groupingBy(s -> s.getString(RULEID)));
        // The setValue calls between beginInit and endInit do not run propertyChanged, so the
        // loaded adjustment and total are shown as stored instead of being recomputed from each
        // other.
        this.getModel().beginInit();
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
            DynamicObject detail = entry.getValue().get(0);
            // The rule record supplies the card's ruleid and title.
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(detail.getLong(RULEID), TCRET_LVAT_RULE);
            this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
            entry.getValue().get(0).getDynamicObject(ORG);
            this.getModel().setValue("org", Long.parseLong((String) customParams.get("org")), rowIndex);
            this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
            // 计税单元
            Object tdzzsxmid = customParams.get("tdzzsxmid");
            // The clearing unit is looked up by the project id on every iteration, and its name
            // becomes the item name of each card.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(tdzzsxmid, "tdm_tdzzs_clearing_unit");
            this.getModel().setValue("itemname", object.getString("name"), rowIndex);
            // For example, group amounts 100.005 and 20 add to 120.005, which getAmount rounds
            // HALF_UP to 120.01.
            this.getModel().setValue("amount", getAmount(detail.getString(RULEID), entry.getValue()), rowIndex);
            this.getModel().setValue("adjustamount", getAdjustamount(rule.getString("id"), adjustDetails), rowIndex);
            // A saved total takes priority; a rule with no saved adjustment starts with its total
            // equal to the fetched amount and an adjustment of zero.
            this.getModel().setValue("totalamount", getTotalamount(detail, adjustDetails, entry.getValue()), rowIndex);
            this.getModel().setValue("cardadjustexplain", getAdjustExplain(rule.getString("id"), adjustDetails), rowIndex);
            this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
            this.getView().setEnable(ENABLE, rowIndex, "totalamount");
        }
        this.getModel().endInit();
        // Refreshes the card entry on the client after the batch of init-mode changes.
        this.getView().updateView(ENTRYENTITY_CARD);
        //追加手工录入调整金额
        appendCard(adjustDetails, genericObjects, customParams);
        //设置规则明细页签
        Map.Entry<String, List<DynamicObject>> first = map.entrySet().stream().findFirst().get();
        this.clearEntry(ENTRYENTITY_LIST);
        setEntryentitylist(first.getKey(), yjDetEntity);
    }

    /**
     * Copies each saved edit record into one row of "entryentity", renaming itemname to title, org
     * to orgname and creator_id to creator; the same four cell filters as the adjustment query
     * select the records.
     */
    private void doSetAdjusRecordtList(Map<String, Object> customParams) {
        //操作记录
        String selectPrope = "adjusttype,itemname,org,preadjust,postadjust,adjustexplain,creator,createtime";
        String operation = (String) customParams.get("operation");
        String yjEditEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZDYJ_EDIT);
        DynamicObject[] adjustDetails = getAdjustData(customParams, yjEditEntity, selectPrope);
        if (adjustDetails == null || adjustDetails.length == 0) {
            return;
        }
        for (DynamicObject adjustDetail : adjustDetails) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("adjusttype", adjustDetail.get("adjusttype"), rowIndex);
            this.getModel().setValue("title", adjustDetail.get("itemname"), rowIndex);
            this.getModel().setValue("orgname", adjustDetail.get("org"), rowIndex);
            this.getModel().setValue("preadjust", adjustDetail.get("preadjust"), rowIndex);
            this.getModel().setValue("postadjust", adjustDetail.get("postadjust"), rowIndex);
            this.getModel().setValue("adjustexplain", adjustDetail.get("adjustexplain"), rowIndex);
            this.getModel().setValue("creator", adjustDetail.get("creator_id"), rowIndex);
            this.getModel().setValue("createtime", adjustDetail.get("createtime"), rowIndex);
        }

    }

    /**
     * ANDs four conditions (declaration id, project id, rowindex and columntype), which together
     * identify the cell; callers pass the entity and the property list, so the same filter serves
     * adjustments and edit records.
     */
    private DynamicObject[] getAdjustData(Map<String, Object> customParams, String entryname, String selectPrope) {
        String sbbid = (String) customParams.get(SBBID);
        QFilter sbbIdFilter = new QFilter(SBBID, "=", Long.parseLong(sbbid));
        QFilter yjxmFilter = new QFilter("yjxm", "=", customParams.get("tdzzsxmid"));
        QFilter rowindexFilter = new QFilter("rowindex", "=", customParams.get("rowindex"));
        QFilter columntypeFilter = new QFilter("columntype", "=", customParams.get("columntype"));
        QFilter[] filters = new QFilter[]{sbbIdFilter, yjxmFilter, rowindexFilter, columntypeFilter};
        return BusinessDataServiceHelper.load(entryname, selectPrope, filters);
    }

    /**
     * Returns the detail rows behind the card amounts; besides the cell's declaration and project
     * it filters by building type, sub building type and an income type id chosen from columntype.
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams, String entryname) {
        String sbbId = (String) customParams.get(SBBID);
        QFilter sbbIdQFlter = new QFilter(SBBID, "=", Long.parseLong(sbbId));
        QFilter yjxmFilter = new QFilter("yjxm", "=", customParams.get("tdzzsxmid"));
        QFilter buildingtypeFilter = new QFilter("buildingtype", "=", customParams.get("buildingtype"));
        QFilter subbuildingtypeFilter = new QFilter("subbuildingtype", "=", customParams.get("subbuildingtype"));
        // The default id applies to any columntype other than the two literals checked below,
        // including null; setEntryentitylist repeats this choice, so the list shows the same rows
        // that fed the card amounts.
        Long srlxId = 1361447775962687488L;
        Object columntype = customParams.get("columntype");
        if ("swjqtsr".equals(columntype)) {
            srlxId = 1361447775962687489L;
        } else if ("stxssr".equals(columntype)) {
            srlxId = 1361447775962687490L;
        }
        QFilter sblxFilter = new QFilter("incometype", "=", srlxId);
        String selectProperties = "ruleid,serialno,skssqq,table,amountfield,datatype,datadirection,amount,fetchamount,filtercondition,org";
        return BusinessDataServiceHelper.load(entryname, selectProperties, new QFilter[]{sbbIdQFlter, yjxmFilter, buildingtypeFilter, subbuildingtypeFilter, sblxFilter});

    }

    /**
     * Adds totalamount over every card, the manual card included, with no rounding;
     * refreshAdjustSumAmount computes the same figure after edits.
     */
    private Object calcAdjustsumamount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        return entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Creates the manual-adjustment card and sets the header sums sumamount and adjustsumamount;
     * genericObjects is null only when there were no detail rows.
     */
    private void appendCard(DynamicObject[] adjustDetails, DynamicObject[] genericObjects, Map<String, Object> customParams) {
        //追加手工录入金额
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> "0".equals(s.getString(RULEID))).findFirst();
        DynamicObject dynamicObject = optional.isPresent() ? optional.get() : null;
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额", "TcretDeductTZDetailFormPlugin_0", "taxc-tcret", new Object[0]), rowIndex);
        this.getModel().setValue("cardadjustexplain", dynamicObject != null ? dynamicObject.getString("adjustexplain") : "", rowIndex);
        this.getModel().setValue("totalamount", dynamicObject != null ? dynamicObject.getBigDecimal("totalamount") : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", dynamicObject != null ? dynamicObject.getBigDecimal("adjustamount") : BigDecimal.ZERO, rowIndex);
        // Ruleid 0 marks this card as the one without a rule; save stores it as "0", which is what
        // the lookup above matches.
        this.getModel().setValue(RULEID, 0l, rowIndex);
        this.getModel().setValue(ORG, Long.parseLong((String) customParams.get("org")), rowIndex);
        // 计税单元
        Object tdzzsxmid = customParams.get("tdzzsxmid");
        Object cellvalue = customParams.get("cellvalue"); //填值用
        DynamicObject object = BusinessDataServiceHelper.loadSingle(tdzzsxmid, "tdm_tdzzs_clearing_unit");
        this.getModel().setValue("itemname", object.getString("name"), rowIndex);

        // Only without detail rows does the parent's cellvalue count; if a saved manual row
        // exists, its amount wins, for example amount 500 with adjustment -50 gives sumamount 500
        // and adjustsumamount 450.
        if (genericObjects == null && cellvalue != null) {
            if (dynamicObject == null) {
                this.getModel().setValue("amount", cellvalue, rowIndex);
                this.getModel().setValue("totalamount", cellvalue, rowIndex);
                this.getModel().setValue("sumamount", cellvalue);
                this.getModel().setValue("adjustsumamount", cellvalue);
            } else {
                BigDecimal amount = dynamicObject.getBigDecimal("amount");
                BigDecimal adjustamount = dynamicObject.getBigDecimal("adjustamount");
                this.getModel().setValue("amount", amount, rowIndex);
                this.getModel().setValue("sumamount", amount);
                this.getModel().setValue("adjustsumamount", amount.add(adjustamount));
            }
        } else {
            // Reached when detail rows exist, or when there are none and no cellvalue;
            // calcSumAmount then returns the rounded detail total or zero, and adjustsumamount
            // covers every card created so far.
            this.getModel().setValue("amount", 0, rowIndex);
            this.getModel().setValue("sumamount", calcSumAmount(genericObjects));
            this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
        }
        this.getView().setEnable(ENABLE, rowIndex, "adjustamount");
        this.getView().setEnable(ENABLE, rowIndex, "totalamount");

    }

    /**
     * Looks for the first saved adjustment whose ruleid string equals the detail's; if none
     * exists, the fetched amount becomes the total.
     */
    private BigDecimal getTotalamount(DynamicObject detail, DynamicObject[] adjustDetails, List<DynamicObject> genericObjects) {
        String ruleid = detail.getString(RULEID);
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).findFirst();
        BigDecimal result;
        if (optional.isPresent()) {
            result = optional.get().getBigDecimal("totalamount");
        } else {
            result = getAmount(ruleid, genericObjects);
        }
        return result;
    }

    /**
     * Ruleids are compared as strings through StringUtil.equals; the first match wins, and with no
     * match the adjustment is zero.
     */
    private BigDecimal getAdjustamount(String ruleid, DynamicObject[] adjustDetails) {
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).findFirst();
        if (optional.isPresent()) {
            return optional.get().getBigDecimal("adjustamount");
        }
        return BigDecimal.ZERO;
    }

    /**
     * Returns null rather than an empty string when the rule has no saved adjustment.
     */
    private String getAdjustExplain(String ruleid, DynamicObject[] adjustDetails) {
        Optional<DynamicObject> optional = Arrays.stream(adjustDetails).filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).findFirst();
        return optional.map(dynamicObject -> dynamicObject.getString("adjustexplain")).orElse(null);
    }


    /**
     * Null or empty input gives zero; otherwise the amounts are added and rounded HALF_UP to two
     * places.
     */
    private BigDecimal calcSumAmount(DynamicObject[] genericObjects) {
        if (genericObjects == null || genericObjects.length == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = Arrays.stream(genericObjects).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Sums only rows with a matching ruleid, then rounds to two places as calcSumAmount does.
     */
    private BigDecimal getAmount(String ruleid, List<DynamicObject> genericObjects) {
        BigDecimal sum = genericObjects.stream().filter(s -> StringUtil.equals(s.getString(RULEID), ruleid)).map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        return sum.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its row index locates the card being
        // edited.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        //合计金额 = 系统取数金额 + 调整金额
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", BigDecimalUtil.addObject(adjustamount, amount), rowIndex);
            }
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", BigDecimalUtil.subtractObject(totalamount, amount), rowIndex);
            }
            refreshAdjustSumAmount();
        }
    }

    /**
     * Writes the plain sum of every card's totalamount into the header field adjustsumamount,
     * which the save step checks and returns to the parent.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the do-nothing operation with key "save" is handled here; every other operation
        // passes through untouched.
        if (args.getSource() instanceof Donothing) {
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                //判断税源是否已审核或已提交
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String billstatus = (String) customParams.get("billstatus");
                // Per the messages, status C means the tax source is audited and B means it is
                // submitted, and both stop the save; a null or any other status continues.
                if (billstatus != null) {
                    if ("C".equals(billstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("税源已审核，不支持修改", "TcretDeductTZDetailFormPlugin_1", "taxc-tcret", new Object[0]));
                        return;
                    }
                    if ("B".equals(billstatus)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("税源已提交，不支持修改", "TcretDeductTZDetailFormPlugin_2", "taxc-tcret", new Object[0]));
                        return;
                    }
                }
                String orgid = (String) customParams.get("org");
                Object skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
                Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
                DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
                List<DynamicObject> datas = new ArrayList<>();
                // With no cards, nothing is validated, deleted or logged, and an empty array is
                // saved before the parent is still answered.
                if (!CollectionUtils.isEmpty(entryentitycard)) {
                    BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
                    // Rejects only a strictly negative sum, so -0.01 is refused while 0 is
                    // accepted.
                    if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("调整后合计金额不可为负数", "TcretDeductTZDetailFormPlugin_3", "taxc-tcret", new Object[0]));
                        return;
                    }
                    //本次新增调整明细的修改记录
                    addAdjustRecord(entryentitycard);
                    //把之前的删除，重新添加
                    String operation = (String) customParams.get("operation");
                    String entityName = EntityMappingUtils.getEntityName(operation, TCRET_TDZZSYJ_ADJUST_DE);
                    String sbbid = (String) customParams.get(SBBID);
                    // Replaces rather than updates, so the cell's stored adjustments become
                    // exactly one row per current card.
                    this.deleteDetail(entityName, orgid, skssqq, skssqz);
                    for (DynamicObject dynamicObject : entryentitycard) {
                        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                        object.set(SBBID, Long.parseLong(sbbid));
                        // The manual card's ruleid 0 is stored as "0", the value appendCard looks
                        // for when the form is reopened.
                        object.set(RULEID, dynamicObject.getString(RULEID));
                        object.set("titlename", dynamicObject.getString("titlename"));
                        object.set("itemname", dynamicObject.getString("itemname"));
                        object.set("amount", dynamicObject.getBigDecimal("amount"));
                        object.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                        object.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                        // The card field cardadjustexplain is stored as the entity's
                        // adjustexplain.
                        object.set("adjustexplain", dynamicObject.getString("cardadjustexplain"));
                        object.set("org", orgid);
                        object.set(SKSSQQ, skssqq);
                        object.set(SKSSQZ, skssqz);
                        object.set("yjxm", customParams.get("tdzzsxmid"));
                        object.set("columntype", customParams.get("columntype"));
                        object.set("rowindex", customParams.get("rowindex"));
                        datas.add(object);
                    }
                }

                SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                // The parent receives the sum as a string under the key adjustsumamout, together
                // with the custom parameters it sent.
                customParams.put("adjustsumamout", this.getModel().getValue("adjustsumamount").toString());
                this.getView().returnDataToParent(customParams);
                this.getView().close();
            }
        }
    }

    /**
     * Deletes rows matching the period bounds, the org id and the cell's project, rowindex and
     * columntype.
     */
    private void deleteDetail(String entityName, String orgid, Object skssqq, Object skssqz) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter yjxmFilter = new QFilter("yjxm", "=", customParams.get("tdzzsxmid"));
        QFilter rowindexFilter = new QFilter("rowindex", "=", customParams.get("rowindex"));
        QFilter columntypeFilter = new QFilter("columntype", "=", customParams.get("columntype"));
        DeleteServiceHelper.delete(entityName,
                new QFilter[]{new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz)).and(new QFilter("org", "=", Long.valueOf(orgid))),
                        yjxmFilter, rowindexFilter, columntypeFilter});
    }

    /**
     * Writes one edit record for each card whose adjustment differs from the saved one; these
     * records are what doSetAdjusRecordtList later lists.
     */
    private void addAdjustRecord(DynamicObjectCollection entryentitycard) {
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "TcretDeductTZDetailFormPlugin_0", "taxc-tcret", new Object[0]);
        List<DynamicObject> saveList = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("org");
        Object skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Object skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        String selectPrope = "org,ruleid,yjxm,adjustamount,totalamount,titlename,adjustexplain,columntype,rowindex,skssqq,skssqz";
        String operation = (String) customParams.get("operation");
        String adjustEdtEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZSYJ_ADJUST_DE);
        DynamicObject[] adjustDetails = getAdjustData(customParams, adjustEdtEntity, selectPrope);
        // Keys saved adjustments the same way cards are keyed below; if two rows share a key, the
        // merge function keeps the one met first.
        Map<String, BigDecimal> adjustDetailMap = Arrays.asList(adjustDetails).stream().collect(Collectors.toMap(adjust -> {
            String rcKey = getRuleCardKey(adjust, customParams);
            rcKey = rcKey.concat(adjust.getDynamicObject(ORG).getString("id"));
            return rcKey;
        }, adjust -> adjust.getBigDecimal("adjustamount"), (k, v) -> k));
        String yjEditEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZDYJ_EDIT);
        String sbbid = (String) customParams.get(SBBID);
        for (DynamicObject d : entryentitycard) {
            String key = getRuleCardKey(d, customParams);
            key = key.concat(d.getDynamicObject(ORG).getString("id"));
            BigDecimal preAdjustAmount = adjustDetailMap.get(key);
            // A card with no saved counterpart is compared against zero, so a new non-zero
            // adjustment is logged.
            preAdjustAmount = preAdjustAmount == null ? BigDecimal.ZERO : preAdjustAmount;
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // compareTo ignores scale, so 5.0 against 5.00 counts as unchanged and is skipped.
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                continue;
            }
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(yjEditEntity);
            adjustObj.set(SBBID, Long.parseLong(sbbid));
            // The manual card is recognised by its title, which appendCard sets from the same
            // resource text; it gets type 2 and rule cards get type 1.
            adjustObj.set("adjusttype", manualAdjust.equals(d.getString("titlename")) ? 2 : 1);
            adjustObj.set(RULEID, d.getString(RULEID));
            adjustObj.set("titlename", d.getString("titlename"));
            adjustObj.set("itemname", d.getString("itemname"));
            adjustObj.set("preadjust", preAdjustAmount);
            adjustObj.set("postadjust", currentAdjustAmount);
            adjustObj.set("adjustexplain", d.get("cardadjustexplain"));
            adjustObj.set("org", orgid);
            adjustObj.set(SKSSQQ, skssqq);
            adjustObj.set(SKSSQZ, skssqz);
            adjustObj.set("yjxm", customParams.get("tdzzsxmid"));
            adjustObj.set("columntype", customParams.get("columntype"));
            adjustObj.set("rowindex", customParams.get("rowindex"));
            saveList.add(adjustObj);
        }
        // Saves every record in one call; the array is empty when no adjustment changed.
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));


    }

    /**
     * Concatenates the ruleid, the period strings, project id, rowindex, columntype and title with
     * no separator, for example "12", the parameter parts, then "A"; the parameter parts are the
     * same for every row, so in practice the ruleid, title and appended org id tell keys apart.
     */
    private String getRuleCardKey(DynamicObject d, Map<String, Object> customParams) {
        return String.join("", d.getString(RULEID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ),
                customParams.get("tdzzsxmid").toString(), customParams.get("rowindex").toString(), (String) customParams.get("columntype"), d.getString("titlename"));
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        List<Integer> rows = evt.getNewRows();
        // Selecting the manual card, which is always last, returns before clearing, so the list
        // keeps the details of the previously shown rule.
        if (rows.isEmpty()) {
            return;
        }
        //最后一行为手工录入调整金额，无规则明细
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        if (entryentitycard.size() - 1 == rows.get(0)) {
            return;
        }
        this.clearEntry(ENTRYENTITY_LIST);
        // The ruleid is read without a row index, so it depends on the model's current row for the
        // card entry.
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        if (ruleid != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String operation = (String) customParams.get("operation");
            String yjDetEntity = EntityMappingUtils.getEntityName(operation, TCRET_TDZZS_YJ_DET);
            setEntryentitylist(ruleid.toString(), yjDetEntity);
        }
    }

    /**
     * Removes all rows of each named entry.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * Queries plain rows by ruleid plus the same filters as loadDetailData, then fills the list in
     * init mode and refreshes it on the client.
     */
    private void setEntryentitylist(String ruleid, String entryname) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter ruleFilter = new QFilter(RULEID, "=", Long.parseLong(ruleid));
        QFilter sbbIdQFilter = new QFilter(SBBID, "=", Long.parseLong((String) customParams.get(SBBID)));
        QFilter yjxmFilter = new QFilter("yjxm", "=", customParams.get("tdzzsxmid"));
        QFilter buildingtypeFilter = new QFilter("buildingtype", "=", customParams.get("buildingtype"));
        QFilter subbuildingtypeFilter = new QFilter("subbuildingtype", "=", customParams.get("subbuildingtype"));
        Long srlxId = 1361447775962687488L;
        Object columntype = customParams.get("columntype");
        if ("swjqtsr".equals(columntype)) {
            srlxId = 1361447775962687489L;
        } else if ("stxssr".equals(columntype)) {
            srlxId = 1361447775962687490L;
        }
        QFilter sblxFilter = new QFilter("incometype", "=", srlxId);
        QFilter[] filters = new QFilter[]{sbbIdQFilter, ruleFilter, yjxmFilter, buildingtypeFilter, subbuildingtypeFilter, sblxFilter};
        String selectProperties = "skssqq,absolute,bizname,table,datatype,amountfield,datadirection,fetchamount,amount,filtercondition,ruleid,serialno,taxperiod";
        DynamicObjectCollection collection = QueryServiceHelper.query(entryname, selectProperties, filters);
        this.getModel().beginInit();
        for (DynamicObject object : collection) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", object.get("taxperiod"), rowIndex);
            this.getModel().setValue("bizname", object.get("bizname"), rowIndex);
            this.getModel().setValue("table", object.get("table"), rowIndex);
            this.getModel().setValue("amountfield", object.get("amountfield"), rowIndex);
            this.getModel().setValue("datatype", object.getString("datatype"), rowIndex);
            this.getModel().setValue("absolute", object.get("absolute"), rowIndex);
            this.getModel().setValue("datadirection", object.get("datadirection"), rowIndex);
            // The list's fetchamount column shows the detail row's amount value.
            this.getModel().setValue("fetchamount", object.get("amount"), rowIndex);
            this.getModel().setValue("filtercondition", object.get("filtercondition"), rowIndex);
            // The filter condition is copied to both the field and its _tag companion.
            this.getModel().setValue("filtercondition_tag", object.get("filtercondition"), rowIndex);

        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    /**
     * Selects the first card and raises the selection so the rule-detail list matches it; when
     * only the manual card exists, selectRowsChange returns early and the list stays empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }


}
