/*
 * Runs a popup where the user picks a tax organisation and a collection date, then lists that
 * organisation's stamp tax ledger rows for each tax period that `DateUtils.getTaxLimitSkssqzMap`
 * derives from the date, plus a per-occurrence ("acsb") period for the previous month. Each row
 * shows whether tax source info already exists and what status the declaration form has. Changing
 * the org or date rebuilds the list through `refreshGatherList`, `refreshList` and
 * `updateFormEntity`. The OK button gathers tax source for the checked rows in one new
 * transaction, returns the org and date to the parent view and closes. The new-ledger button
 * regenerates ledgers, asking for confirmation and deleting the old ones first when some already
 * exist.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;
import kd.taxc.tcret.formplugin.license.ExtendAbstractBillPlugin;

/**
 * @description: 印花税-从台账采集税源弹窗
 */
public class YhsTaxSourceFromAccFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    private static final String BTNOK = "btnok";
    private static final String FLEXPANELAP_2 = "flexpanelap2";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String COLLECTDATE = "collectdate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String SEPARATOR = "-";
    /**
     * Placeholder shown in `datasource` and `sbbbillstatus` when no matching source row or status
     * is found.
     */
    private static final String GANG = "NO";
    private static final String NEW_ACCOUNT = "newaccount";

    @Override
    public void initialize() {
        // Both buttons route to `click`, and the ORG listener makes `beforeF7Select` below
        // restrict which orgs can be picked.
        this.addClickListeners(BTNOK);
        this.addClickListeners(NEW_ACCOUNT);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // 先隐藏面板，刷新列表时再显示
        this.getView().setVisible(Boolean.FALSE, FLEXPANELAP_2);
        // The org can come from two custom params. A JSON string under "isreverse" takes
        // precedence over a plain "org" string.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // isreverse为JSON串，从中取组织id（orgid）
        String isreverse = (String) customParams.get("isreverse");
        Long org = null;
        if (StringUtil.isNotBlank(isreverse)) {
            Map<String, Object> reverseCustomParams = (Map<String, Object>) SerializationUtils.fromJsonString(isreverse, Map.class);
            // Precondition: the JSON must hold "orgid" as a numeric string, or `Long.valueOf`
            // throws while the form is being created.
            org = Long.valueOf((String) reverseCustomParams.get("orgid"));
        } else {
            org = StringUtil.isNotBlank((String) customParams.get(ORG)) ? Long.valueOf((String) customParams.get(ORG)) : null;
        }
        // The list is only built when an org was passed in. Without one, `refreshGatherList` would
        // show an "org cannot be empty" error as soon as the popup opens.
        if (org != null) {
            this.getModel().setValue(ORG, org);
            this.refreshGatherList();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // 仅可选当前用户有权限的税务组织
        if(ORG.equals(name)){
            // Limits the org picker to ids that the current user has tax-org permission for,
            // filtering on the list's `id` field.
            TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
            listFilterParameter.setFilter(new QFilter("id", "in",listTaxResult.getData()));
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Button){
            if(((Button)source).getKey().equals(BTNOK)){
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                // The main-data check only runs when an org is set. With no org the flow continues
                // and returns an empty org id to the parent.
                if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceFromAccFormPlugin_5", "taxc-tcret", new Object[0]));
                    return;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                // Only rows whose `getconfirm` box is ticked count, and gathering is skipped
                // entirely when none are.
                long count = entryEntity.stream().filter(row -> row.getBoolean("getconfirm")).count();
                // 存在选择的数据，采集税源信息
                if(count > 0){
                    this.gatherTaxSource();
                }
                // `okflag` is both cached on the page and sent in the returned map so the parent
                // can tell the popup closed through OK. The operation log entry is written after
                // the view has closed.
                this.getPageCache().put("okflag", "true");
                Date collectdate = (Date) this.getModel().getValue(COLLECTDATE);
                Map<String, Object> returnData = new HashMap<String, Object>();
                returnData.put("org", org != null ? org.getString("id") : "");
                returnData.put("collectdate", collectdate);
                returnData.put("okflag", "true");
                this.getView().returnDataToParent(returnData);
                this.getView().close();

                String operateName = ResManager.loadKDString("确定", "YhsTaxSourceFromAccFormPlugin_6", "taxc-tcret", new Object[0]);
                String operateDescription = ResManager.loadKDString("印花税税源信息台账采集成功", "YhsTaxSourceFromAccFormPlugin_7",
                        "taxc-tcret", new Object[0]);
                OperatorDialogUtils.operateDialog("ccxws", YHS_TAX_SOURCE_INFO, operateName, operateDescription);
            }
            if(((Button)source).getKey().equals(NEW_ACCOUNT)){
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                if(org == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空", "YhsTaxSourceFromAccFormPlugin_2", "taxc-tcret", new Object[0]));
                    return;
                }
                StringBuilder message = new StringBuilder();
                StringBuilder theIds = new StringBuilder();
                // The periods checked below are the periodic (aqsb) ones, not the focused row's type.
                String declaretype = "aqsb";
                Date collectdate = (Date) this.getModel().getValue(COLLECTDATE);
                if(collectdate == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("采集时间不能为空", "YhsTaxSourceFromAccFormPlugin_4", "taxc-tcret", new Object[0]));
                    return;
                }
                // One entry per period kind. Each call below appends that period's existing ledger
                // ids to `theIds` and a "start to end," fragment to `message`, so both end with a
                // trailing comma.
                Map<String, Map<String, Date>> taxLimitSkssqzMap = DateUtils.getTaxLimitSkssqzMap(collectdate);
                for(Map.Entry<String, Map<String, Date>> entry : taxLimitSkssqzMap.entrySet()){
                    Map<String, Date> skssqzMap = entry.getValue();
                    yhsTaxAccountExitsValidate(theIds, message, org, skssqzMap.get(SKSSQQ), skssqzMap.get(SKSSQZ), declaretype);
                }

                if(message.length() > 0){
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("new_account_confirm", this);
                    String msg1 = ResManager.loadKDString("%1$s在%2$s已存在印花税台账数据，重新生成台账会将原有台账数据覆盖，是否要执行此操作？", "YhsTaxSourceFromAccFormPlugin_1", "taxc-tcret", new Object[0]);
                    // The trailing comma is dropped before formatting. For example, two periods
                    // with existing ledgers produce "A至B,C至D," and the prompt then shows
                    // "A至B,C至D".
                    String msg = String.format(msg1, org.getString("name"), message.substring(0, message.length() - 1));
                    // The comma-joined ledger ids travel as the confirm dialog's custom value, and
                    // `confirmCallBack` reads them back to know what to delete.
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, new HashMap(), theIds.substring(0, theIds.length() - 1));
                }else{
                    // When no period has ledgers yet, they are created directly with no prompt,
                    // one call per period.
                    for(Map.Entry<String, Map<String, Date>> entry : taxLimitSkssqzMap.entrySet()){
                        Map<String, Date> skssqzMap = entry.getValue();
                        // 生成台账
                        YhsAccountServiceHelper.createAccount(org.getLong("id"), skssqzMap.get(SKSSQQ), skssqzMap.get(SKSSQZ));
                    }
                }
                // 刷新列表
                this.refreshGatherList();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Acts only on this form's own callback id and a Yes result. Any other answer leaves the
        // existing ledgers untouched.
        if("new_account_confirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes){
            String ids = e.getCustomVaule();
            // 删除原台账数据
            DeleteServiceHelper.delete(YHS_TAX_ACCOUNT, new QFilter[]{new QFilter("id", "in", Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList()))});
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            Date collectdate = (Date) this.getModel().getValue(COLLECTDATE);
            // The periods are recomputed from the org and date currently in the model, not from
            // the values that were in place when the prompt was shown.
            Map<String, Map<String, Date>> taxLimitSkssqzMap = DateUtils.getTaxLimitSkssqzMap(collectdate);
            for(Map.Entry<String, Map<String, Date>> entry : taxLimitSkssqzMap.entrySet()){
                Map<String, Date> skssqzMap = entry.getValue();
                // 生成台账
                YhsAccountServiceHelper.createAccount(org.getLong("id"), skssqzMap.get(SKSSQQ), skssqzMap.get(SKSSQZ));
            }
            this.refreshGatherList();
        }
    }

    /**
     * Queries ledger ids for one org, period and declare type. When any exist, it appends their
     * ids and a formatted "start至end" range, each followed by a comma. When none exist, it leaves
     * both builders unchanged.
     */
    private void yhsTaxAccountExitsValidate(StringBuilder theIds, StringBuilder message, DynamicObject org, Date skssqq, Date skssqz, String declaretype) {
        String msg2 = ResManager.loadKDString("%1$s至%2$s", "YhsTaxSourceFromAccFormPlugin_3", "taxc-tcret", new Object[0]);
        DynamicObjectCollection exists = YhsAccountServiceHelper.queryYhsTaxAccountIds(org.getLong("id"), skssqq, skssqz, declaretype);
        if(!CollectionUtils.isEmpty(exists)){
            String ids = exists.stream().map(row -> row.getString("id")).collect(Collectors.joining(","));
            theIds.append(ids).append(",");
            String msg = String.format(msg2, DateUtils.format(skssqq), DateUtils.format(skssqz));
            message.append(msg).append(",");
        }
    }

    /**
     * 采集税源信息
     */
    private void gatherTaxSource(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // 采集时间
        Date collectdate = (Date) this.getModel().getValue(COLLECTDATE);
        // Without an org or a date there is nothing to gather, so the method returns silently with
        // no message.
        if(org == null || collectdate == null){
            return;
        }
        Map<String, Map<String, Date>> taxLimitSkssqzMap = DateUtils.getTaxLimitSkssqzMap(collectdate);
        // The same period set as `refreshGatherList`, including the "count" entry, so gathering
        // covers every period that the list rows were built from.
        addInSequenceDate(taxLimitSkssqzMap, collectdate);
        Set<String> messages = new HashSet<>();
        // All periods are gathered in one new transaction. Any failure marks it for rollback and
        // rethrows, so a failure in one period also undoes the periods already gathered.
        try(TXHandle txHandle = TX.requiresNew()){
            try{
                for(Map.Entry<String, Map<String, Date>> entry : taxLimitSkssqzMap.entrySet()){
                    Map<String, Date> skssqzMap = entry.getValue();
                    // The whole entry collection is passed in, and the service receives the period
                    // key so it can tell per-occurrence rows from periodic ones. Messages collect
                    // into a set, so duplicate texts across periods appear once.
                    YhsTaxSourceServiceHelper.gatherTaxSource(org.getLong("id"), skssqzMap.get(SKSSQQ), skssqzMap.get(SKSSQZ), entryEntity, true, messages, entry.getKey());
                }
            }catch (Throwable throwable){
                txHandle.markRollback();
                throw new RuntimeException(throwable);
            }
        }
        if(messages.size() > 0){
            // The tip is shown on the parent view because `click` closes this popup right after
            // gathering.
            this.getView().getParentView().showTipNotification(StringUtil.join(messages, ""));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        // Either field change rebuilds the whole list. Changes to other fields leave it as is.
        if(ORG.equals(name) || COLLECTDATE.equals(name)){
            this.refreshGatherList();
        }
    }

    /**
     * 刷新采集数据
     */
    private void refreshGatherList(){
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if(org == null){
            this.getView().showErrorNotification(ResManager.loadKDString("组织不能为空", "YhsTaxSourceFromAccFormPlugin_2", "taxc-tcret", new Object[0]));
            return;
        }
        // 采集时间
        Date collectdate = (Date) this.getModel().getValue(COLLECTDATE);
        if(collectdate == null){
            this.getView().showErrorNotification(ResManager.loadKDString("采集时间不能为空", "YhsTaxSourceFromAccFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        }
        // Existing rows are removed first, so every refresh replaces the list instead of appending
        // to it.
        this.getModel().deleteEntryData(ENTRYENTITY);
        Map<String, Map<String, Date>> taxLimitSkssqzMap = DateUtils.getTaxLimitSkssqzMap(collectdate);
        // 添加按次申报的所属期
        addInSequenceDate(taxLimitSkssqzMap, collectdate);
        // Each period appends its own rows through `refreshList`, so the final list concatenates
        // all periods.
        for(Map.Entry<String, Map<String, Date>> entry : taxLimitSkssqzMap.entrySet()){
            Map<String, Date> skssqzMap = entry.getValue();
            this.refreshList(org, skssqzMap.get(SKSSQQ), skssqzMap.get(SKSSQZ), entry.getKey());
        }
    }

    /**
     * 添加按次申报的所属期，键为count
     */
    private void addInSequenceDate(Map<String, Map<String, Date>> taxLimitSkssqzMap, Date collectdate){
        // Both start and end are the last day of the previous month. For example, a collection
        // date in mid-March gives the last day of February for both.
        Map<String, Date> dateMap = new HashMap<>();
        // 所属期起止均取上月末日期
        Date skssqz = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(collectdate, -1));
        dateMap.put(SKSSQQ, skssqz);
        dateMap.put(SKSSQZ, skssqz);
        // The "count" key is the marker that `refreshList` tests to switch to per-occurrence
        // queries and keys. If the map already held a "count" entry, it would be replaced.
        taxLimitSkssqzMap.put("count", dateMap);
    }

    /**
     * 查询刷新列表
     */
    private void refreshList(DynamicObject org, Date skssqq, Date skssqz, String key){
        QFilter qFilter = new QFilter("org", "=", org.get("id"));
        QFilter qFilter1;
        Function<DynamicObject, String> function;
        // Per-occurrence ledgers are matched by end date anywhere from the first of that month up
        // to the given end date, not by exact period bounds.
        if("count".equals(key)){
            // 按次申报的台账，按月查询
            qFilter1 = new QFilter(SKSSQZ, ">=", DateUtils.getFirstDateOfMonth(skssqz)).and(SKSSQZ, "<=", skssqz);
            qFilter1.and("declaretype", "=", "acsb");
            // The per-occurrence grouping key adds the end date, so ledgers with the same tax item
            // and attributes but different occurrence dates become separate rows.
            function = row -> row.getLong("taxitem.id") + SEPARATOR + row.getLong("subtaxitem.id") + SEPARATOR + row.getString("taxation") + SEPARATOR + row.getLong("deductioncode.id") + SEPARATOR + row.getLong("taxoffice.id") + SEPARATOR + row.getString("paytype") + SEPARATOR + row.getString("declaretype") + SEPARATOR + row.getString(SKSSQZ);
        }else{
            // Periodic ledgers must match the period start and end exactly, so their key leaves
            // the dates out.
            qFilter1 = new QFilter(SKSSQQ, "=", skssqq).and(SKSSQZ, "=", skssqz);
            qFilter1.and("declaretype", "=", "aqsb");
            function = row -> row.getLong("taxitem.id") + SEPARATOR + row.getLong("subtaxitem.id") + SEPARATOR + row.getString("taxation") + SEPARATOR + row.getLong("deductioncode.id") + SEPARATOR + row.getLong("taxoffice.id") + SEPARATOR + row.getString("paytype") + SEPARATOR + row.getString("declaretype");
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT, MetadataUtil.getAllFieldToQuery(YHS_TAX_ACCOUNT), new QFilter[]{qFilter, qFilter1});
        // One group per key. `updateFormEntity` builds one row per group from its first ledger.
        Map<String, List<DynamicObject>> accountGroup = Arrays.stream(accounts).collect(Collectors.groupingBy(function));
        // 查询已存在的税源信息
        QFilter qFilter2;
        if("count".equals(key)){
            // 按次申报的税源，按月查询
            qFilter2 = new QFilter(SKSSQZ, ">=", DateUtils.getFirstDateOfMonth(skssqz)).and(SKSSQZ, "<=", skssqz);
            qFilter2.and("declaretype", "=", "acsb");
        }else{
            qFilter2 = new QFilter(SKSSQQ, "=", skssqq).or(SKSSQQ, "=", skssqz).and(SKSSQZ, "=", skssqz);
            qFilter2.and("declaretype", "=", "aqsb");
        }
        DynamicObject[] sy = BusinessDataServiceHelper.load(YHS_TAX_SOURCE_INFO, MetadataUtil.getAllFieldToQuery(YHS_TAX_SOURCE_INFO), new QFilter[]{qFilter, qFilter2});
        // Source rows are grouped with the same key function, so a ledger group and its matching
        // source group share a key.
        Map<String, List<DynamicObject>> syGroup = Arrays.stream(sy).collect(Collectors.groupingBy(function));
        // 申报表状态
        Map<String, String> sbbBillStatusMap = YhsUtils.getSbbBillStatus((Long) org.get("id"), skssqq, skssqz, key,sy);
        // 填充台账数据
        this.updateFormEntity(accountGroup, syGroup, sbbBillStatusMap, function);
    }

    /**
     * 更新表单数据
     */
    private void updateFormEntity(Map<String, List<DynamicObject>> accountGroup, Map<String, List<DynamicObject>> syGroup, Map<String, String> sbbBillStatusMap,
                           Function<DynamicObject, String> function) {
        // The rows are written inside an init block, and `endInit` plus `updateView` then push the
        // finished rows to the client.
        this.getModel().beginInit();
        // Reveals the panel that `afterCreateNewData` hid, once there is data to show.
        this.getView().setVisible(Boolean.TRUE, FLEXPANELAP_2);
        for(Map.Entry<String, List<DynamicObject>> entry : accountGroup.entrySet()){
            DynamicObject object = entry.getValue().get(0);
            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("taxitem", object.get("taxitem"), index);
            this.getModel().setValue("subtaxitem", object.get("subtaxitem"), index);
            this.getModel().setValue("declaretype", object.get("declaretype"), index);
            // 税款所属期
            String taxperiod = DateUtils.format(object.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE) + "-" + DateUtils.format(object.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
            if("acsb".equals(object.get("declaretype"))){
                taxperiod = DateUtils.format(object.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE) + "-" + DateUtils.format(object.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
            }
            this.getModel().setValue("taxperiod", taxperiod, index);
            this.getModel().setValue("taxation", object.get("taxation"), index);
            this.getModel().setValue("deductioncode", object.get("deductioncode"), index);
            this.getModel().setValue("taxoffice", object.get("taxoffice"), index);
            this.getModel().setValue("paytype", object.get("paytype"), index);
            // 已存在
            String key = function.apply(object);
            List<DynamicObject> syList = syGroup.get(key);
            boolean isSyExist = EmptyCheckUtils.isNotEmpty(syList);
            if(isSyExist){
                // `existed` is "1" or "0". The data source is copied from the first matching
                // source row, or set to "NO" when there is none.
                this.getModel().setValue("existed", "1", index);
                this.getModel().setValue("datasource", syList.get(0).get("datasource"), index);
            }else{
                this.getModel().setValue("existed", "0", index);
                this.getModel().setValue("datasource", GANG, index);
            }
            // 申报表状态的键
            String mapKey = object.getString("taxitem.name") + "_" + DateUtils.format(object.getDate(SKSSQQ)) + "_" + DateUtils.format(object.getDate(SKSSQZ));
            // 按次申报的台账只取所属期止
            if("acsb".equals(object.get("declaretype"))){
                mapKey = object.getString("taxitem.name") + "_" + DateUtils.format(object.getDate(SKSSQZ)) + "_" + DateUtils.format(object.getDate(SKSSQZ));
            }
            String sbbBillStatus = sbbBillStatusMap.get(mapKey);
            if(StringUtil.isEmpty(sbbBillStatus)){
                // A missing status is shown as "NO", which is neither "B" nor "C", so the row
                // stays selectable.
                sbbBillStatus = GANG;
            }
            this.getModel().setValue("sbbbillstatus", sbbBillStatus, index);
            // 申报表状态为C或B时，数据不能进行采集
            String getresult;
            // Rows with form status C or B get result "2", and their box is unticked and disabled
            // so they can't be gathered. Other rows get "3" when source info exists and "1" when
            // it doesn't.
            if(Objects.equals("C", sbbBillStatus) || Objects.equals("B", sbbBillStatus)){
                getresult = "2";
                this.getView().setEnable(Boolean.FALSE, index, "getconfirm");
                this.getModel().setValue("getconfirm", Boolean.FALSE, index);
            }else{
                // 已存在税源为3，否则为1
                getresult = isSyExist ? "3" : "1";
            }
            this.getModel().setValue("getresult", getresult, index);
        }
        this.getModel().endInit();
        this.getView().updateView();
    }
}
