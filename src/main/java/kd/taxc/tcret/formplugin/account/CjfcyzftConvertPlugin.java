/*
 * Handles the list's push-down actions, which copy tax-period bills into their matching property
 * tax source ledgers. After a push operation succeeds, it reloads the selected bills and their
 * ledgers, and checks each bill's tax-office unit, enabled flag and period window. It then pushes
 * the bill, logs a failure, or sets it aside as a duplicate. Duplicates, the summary text so far
 * and the operation key are stored in the page cache before a confirm box opens. The confirm
 * callback reads them back, then either overwrites or fails those bills, and shows the combined
 * summary in a modal prompt form.
 */
package kd.taxc.tcret.formplugin.account;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcret.business.taxsource.fcs.CjfcyzftConvertBusinessService;

/**
 * List plugin state lives only in the page cache between the push step and the confirm callback,
 * so the two must run in that order within one view.
 */
public class CjfcyzftConvertPlugin extends AbstractListPlugin {
    /** 按月下推权限点 */
    private static final String MONTHBYMONTHPERMID= "408ROGC/BI5R";
    /**
     * Presets the org field from an optional "org" show parameter, then hides the monthly push
     * button unless the user holds that permission on the current org.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String org = (String)customParams.get("org");
        if(StringUtils.isNotEmpty(org)){
            this.getModel().setValue("org",Long.valueOf(org));
        }

        /** 下推按月权限控制开始 */
        long currUserId = RequestContext.get().getCurrUserId();
        // The permission check uses the request's current org, not the org preset above.
        long orgId = RequestContext.get().getOrgId();
        // A null result leaves the button visible; it is hidden only when the user lacks all-org
        // permission and the current org is not in the permitted list.
        HasPermOrgResult allPermOrgsByUserId = PermissionUtils
            .getAllPermOrgsByUserId("tcret", "tcret_cjfcyzft_info", MONTHBYMONTHPERMID, currUserId);
        if(allPermOrgsByUserId != null && !allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(orgId)){
            this.getView().setVisible(false, "monthbymonth");
        }
        /** 下推按月权限控制结束 */
    }
    /**
     * Runs the push only for keys in the service's operation set, and only when the operation
     * itself succeeded, so a failed operation shows no summary.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (CjfcyzftConvertBusinessService.OPERATEKEYS.contains(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The bills to push are the rows currently selected in the bill list control.
            BillList list = (BillList) this.getControl("billlistap");
            try {
                openCjjzBaseInfoBill(list.getSelectedRows(), afterDoOperationEventArgs.getOperateKey());
            } catch (Exception e) {
                // Any exception from the push is rethrown as a business exception whose message
                // carries the original exception text.
                throw new KDBizException("System Error:" + e);
            }
        }
    }
    /**
     * Processes each selected bill against its ledger. It pushes good bills straight away, writes
     * a reason line into the summary builder for failures, and queues same-period conflicts for
     * user confirmation.
     */
    private void openCjjzBaseInfoBill(ListSelectedRowCollection selectedRows, String operateKey) {
        String appId = getView().getFormShowParameter().getAppId();
        StringBuilder stringBuilder = new StringBuilder();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        // Bills are reloaded with their monthly entry rows, which the monthly push needs for its
        // period range.
        DynamicObject[] cjfcyzftCollection = BusinessDataServiceHelper.load("tcret_cjfcyzft_info",
                "id,billno,org,billstatus,enable,name,number,modifier,modifytime,housemanagement,startdate,enddate,"
                        + "adjustedvalue,adjustedrentvalue,adjustedcjjzvalue,"
                        + "entryentity,entryentity.period,entryentity.cjjzassertvalue,entryentity.assertvalue",
                new QFilter[] { new QFilter("id", "in", pks) });
        // The bill's number field references the ledger, so its id is the ledger primary key used
        // for the batch load.
        List<Long> numbers = new ArrayList<>(cjfcyzftCollection.length);
        for (DynamicObject obj : cjfcyzftCollection) {
            DynamicObject object = obj.getDynamicObject("number");
            numbers.add(object.getLong("id"));
        }
        // The ledger load includes the change-entry rows, which are later scanned for a same-month
        // record.
        DynamicObject[] fcsCollection = BusinessDataServiceHelper.load("tdm_fcs_basic_info",
                "id,org,name,number,basedatafield,acquiredate,changedate,housevalue,equipmentvalue,value,"
                        + "bgentryentity,bgentryentity.bgdate,bgentryentity.bgtype,bgentryentity.bghousevalue,bgentryentity.datasource,bgentryentity.bgequipmentvalue,"
                        + "bgentryentity.bgvalue,bgentryentity.bgassertvalue,bgentryentity.bghireassertvalue,bgentryentity.remark,bgentryentity.bgmodifier,"
                        + "bgentryentity.bgmodifydate",
                new QFilter[] { new QFilter("id", "in", numbers) });
        // Ledgers are indexed by id so each bill finds its ledger without another query.
        Map<Long, DynamicObject> fcsmap = new HashMap<>(fcsCollection.length);
        for (DynamicObject obj : fcsCollection) {
            fcsmap.put(obj.getLong("id"), obj);
        }
        List<DynamicObject> pushDataNew = new ArrayList<>();
        // Bill ids and display numbers are kept in parallel. The ids drive the reload in the
        // callback, and the bracketed numbers are joined into the confirm message.
        List<Long> duplicates = new ArrayList<>();
        List<String> duplicateNumbers = new ArrayList<>();
        String operateName = ResManager.loadKDString("下推房产税源", "CjfcyzftConvertPlugin_0", "taxc-tcret");
        String operateCh = CjfcyzftConvertBusinessService.getOperateNameByKey(operateKey);
        for (DynamicObject cjfcobj : cjfcyzftCollection) {
            // The failure text for the operation log is built up front because several failure
            // branches below share it.
            String operateDescription2 = String.format(
                    ResManager.loadKDString("编号%1$s,%2$s房产税源失败。", "CjfcyzftConvertPlugin_2", "taxc-tcret", new Object[0]), cjfcobj.getString("billno"),
                    operateCh);
            Date startdate = (Date) cjfcobj.get("startdate");
            Date enddate = (Date) cjfcobj.get("enddate");
            // Bills missing either date skip every check and only raise an error notification;
            // they add no line to the summary.
            if (startdate != null && enddate != null) {
                // 用于匹配变更分录的日期
                Date convertdate = convertDate(startdate, enddate, operateKey);
                boolean bgdatestatu = true;
                // 找到房源编码（房产台账ID）
                DynamicObject numberObject = cjfcobj.getDynamicObject("number");
                // 单据属地管理
                DynamicObject cjfchousemanagement = cjfcobj.getDynamicObject("housemanagement");
                Long key = numberObject.getLong("id");
                DynamicObject fcsobj = fcsmap.get(key);
                // 房产台账取得时间、变更时间及属地管理
                Date acquiredate = (Date) fcsobj.get("acquiredate");
                Date changedate = (Date) fcsobj.get("changedate");
                DynamicObject fcshousemanagement = fcsobj.getDynamicObject("basedatafield");
                DynamicObjectCollection dynamicObjectCollection = fcsobj.getDynamicObjectCollection("bgentryentity");
                // With no change rows the flag is false; otherwise it ends true only if some row's
                // month matches the convert date, because the loop breaks on the first match.
                if (dynamicObjectCollection.size() == 0) {
                    bgdatestatu = false;
                }
                for (DynamicObject bgEntry : dynamicObjectCollection) {
                    Date fcsbgdate = (Date) bgEntry.get("bgdate");
                    // 查找同月的变更分录
                    if (DateUtils.format(convertdate, "yyyy-MM").equals(DateUtils.format(fcsbgdate, "yyyy-MM"))) {
                        bgdatestatu = true;
                        break;
                    } else {
                        bgdatestatu = false;
                    }
                }
                /**
                 * 确定校验用的最早和最晚期间
                 */
                Date minDate = null;
                Date maxDate = null;
                // 当前期：开始日期的上一个月
                if ("currentperiod".equals(operateKey)) {
                    // For startdate 2024-04-01 both bounds become 2024-03-01, the month before the
                    // period.
                    minDate = maxDate = DateUtils.addMonth(startdate, -1);
                }
                // 下一期：结束日期
                if ("nextperiod".equals(operateKey)) {
                    // For the next period both bounds are the end date itself, with no month
                    // shift.
                    maxDate = enddate;
                    minDate = enddate;
                }
                /** 按月修改:校验时间：按照实际时间-1个月 */
                if ("monthbymonth".equals(operateKey)) {
                    DynamicObjectCollection cjmjCollection = cjfcobj.getDynamicObjectCollection("entryentity");
                    // A bill with no monthly entries is skipped; the remaining bills, the summary
                    // prompt and the duplicate confirmation still follow.
                    if(cjmjCollection==null||cjmjCollection.size()==0){
                        continue;
                    }
                    // Both bounds start at the first row's period and widen to the earliest and
                    // latest period across all monthly rows.
                    minDate = maxDate = cjmjCollection.get(0).getDate("period");
                    for(DynamicObject obj:cjmjCollection){
                        Date bgdate = obj.getDate("period");
                        if(bgdate.after(maxDate)){
                            maxDate = bgdate;
                        }
                        if(bgdate.before(minDate)){
                            minDate = bgdate;
                        }
                    }
                    // 这里针对实际时间的统一-1个月
                    minDate = DateUtils.addMonth(minDate, -1);
                    // For periods 2024-02 and 2024-05 the bounds become 2024-01 and 2024-04.
                    maxDate = DateUtils.addMonth(maxDate, -1);
                }
                // 单据是否启用
                boolean fttzDataEnbale = cjfcobj.get("enable").equals("1");
                // 台账取得时间须早于最早期间，变更时间须晚于最晚期间
                boolean checkStartDate1= acquiredate != null && DateUtils.stringToDate(DateUtils.format(minDate, "yyyy-MM"), "yyyy-MM").after(DateUtils.stringToDate(DateUtils.format(acquiredate, "yyyy-MM"), "yyyy-MM"));
                boolean checkStartDate2 =  changedate == null || DateUtils.stringToDate(DateUtils.format(maxDate, "yyyy-MM"), "yyyy-MM").before(DateUtils.stringToDate(DateUtils.format(changedate, "yyyy-MM"), "yyyy-MM"));
                // Both checks compare whole months strictly. With acquiredate 2023-03-15, a
                // minDate in 2023-04 passes but one in 2023-03 fails. With changedate 2024-06, a
                // maxDate in 2024-05 passes but one in 2024-06 fails. A missing acquiredate always
                // fails, and a missing changedate always passes.
                boolean checkStartDate = checkStartDate1 && checkStartDate2;
                // A push requires the bill's tax-office unit to have the same id as the ledger's,
                // an enabled bill, and a period window that passes both checks.
                if (cjfchousemanagement.getString("id").equals(fcshousemanagement.getString("id")) && fttzDataEnbale && checkStartDate ) {
                    String operateDescription = String.format(
                            ResManager.loadKDString("编号%1$s,%2$s房产税源成功。", "CjfcyzftConvertPlugin_1", "taxc-tcret", new Object[0]),
                            cjfcobj.getString("billno"), operateCh);
                    /** 按月下推单独处理 */
                    if ("monthbymonth".equals(operateKey)) {
                        // 存在重复属期时记录，待用户确认
                        if(!CjfcyzftConvertBusinessService.checkDuplicateData(fcsobj, cjfcobj)){
                            duplicates.add(cjfcobj.getLong("id"));
                            duplicateNumbers.add("【" + cjfcobj.getString("billno") + "】");
                            continue;
                        }
                        // Pushed ledger data is gathered in the list passed here, and the bill's
                        // result text goes into the shared summary builder.
                        CjfcyzftConvertBusinessService.dataPushDownByMonth(fcsobj, cjfcobj, stringBuilder, true,pushDataNew);
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName,
                                operateDescription);
                        continue;
                    }
                    // 变更分录中没有同月数据时直接下推
                    if (!bgdatestatu) {
                        // Current and next period pushes go through the general service call,
                        // which receives the change rows and the convert date used for matching.
                        CjfcyzftConvertBusinessService.dataPushDown(dynamicObjectCollection, convertdate, startdate, enddate, cjfcobj, fcsobj,
                                stringBuilder, operateKey);
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName,
                                operateDescription);
                    } else {
                        // 记录重复属期情况
                        duplicates.add(cjfcobj.getLong("id"));
                        duplicateNumbers.add("【" + cjfcobj.getString("billno") + "】");
                    }
                } else {
                    // A disabled bill whose unit matches gets only the short disabled message;
                    // every other failure gets the longer header with org, property name and
                    // ledger number.
                    if (!fttzDataEnbale && (cjfchousemanagement.getString("id").equals(fcshousemanagement.getString("id")))) {
                        stringBuilder.append(cjfcobj.getString("billno")).append("\t")
                                .append(ResManager.loadKDString("单据为禁用状态，", "CjfcyzftConvertPlugin_10", "taxc-tcret", new Object[0]))
                                .append(ResManager.loadKDString("下推失败。", "CjfcyzftConvertPlugin_16", "taxc-tcret", new Object[0]));
                        stringBuilder.append("\n");
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName,
                                operateDescription2);
                    } else {
                        stringBuilder.append(cjfcobj.getString("billno")).append("\t")
                                .append(ResManager.loadKDString("组织：", "CjfcyzftConvertPlugin_4", "taxc-tcret", new Object[0]))
                                .append(cjfcobj.getDynamicObject("org").getString("name")).append("\t")
                                .append(ResManager.loadKDString("房产：", "CjfcyzftConvertPlugin_5", "taxc-tcret", new Object[0]))
                                .append(cjfcobj.getString("name")).append("\t")
                                .append(ResManager.loadKDString("编号：", "CjfcyzftConvertPlugin_6", "taxc-tcret", new Object[0]))
                                .append(cjfcobj.getDynamicObject("number").getString("number")).append("\n");
                        // A unit mismatch is reported first, with the disabled reason appended
                        // when both apply.
                        if (!(cjfchousemanagement.getString("id").equals(fcshousemanagement.getString("id")))) {
                            stringBuilder.append(
                                    ResManager.loadKDString("与房产税源登记的房产属地管理不一致，", "CjfcyzftConvertPlugin_15", "taxc-tcret", new Object[0]));
                            if (!fttzDataEnbale) {
                                stringBuilder.append(ResManager.loadKDString("且", "CjfcyzftConvertPlugin_14", "taxc-tcret", new Object[0]))
                                        .append(ResManager.loadKDString("单据为禁用状态，", "CjfcyzftConvertPlugin_10", "taxc-tcret", new Object[0]));
                            }
                        }
                       // 期间不在台账取得时间与变更时间之间
                        if(fttzDataEnbale && (cjfchousemanagement.getString("id").equals(fcshousemanagement.getString("id")))&&!checkStartDate){
                            stringBuilder.append(ResManager.loadKDString("房产税期变更台账变更时间", "CjfcyzftConvertPlugin_11", "taxc-tcret", new Object[0]))
                                .append(ResManager.loadKDString("只能大于房产取得时间，且小于纳税义务终止时间，", "CjfcyzftConvertPlugin_12", "taxc-tcret", new Object[0]));
                        }
                        stringBuilder
                                .append(ResManager.loadKDString("下推失败。", "CjfcyzftConvertPlugin_16", "taxc-tcret", new Object[0]));
                        stringBuilder.append("\n");
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName,
                                operateDescription2);
                    }
                }
            } else {
                // A bill with an empty start or end date is reported at once as a notification,
                // separate from the summary prompt.
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("单据%1$s所属税期为空", "CjfcyzftConvertPlugin_3", "taxc-tcret", new Object[0]), cjfcobj.getString("billno")));
            }
        }
        // With duplicates, the summary is cached and shown only after the user answers the confirm
        // box. Otherwise it is shown now.
        if (!CollectionUtils.isEmpty(duplicates)) {
            // The ids are cached as JSON because the page cache holds strings. The callback parses
            // them back into a list of Long.
            this.getPageCache().put("duplicates", JsonUtil.toJson(duplicates));
            this.getPageCache().put("remindMsg", stringBuilder.toString());
            this.getPageCache().put("operateType", operateKey);
            confirmRemind(duplicateNumbers);
        } else {
            showPrompt(stringBuilder.toString());
        }
    }

    /**
     * Asks whether to overwrite the listed bills, and routes the answer to confirmCallBack under
     * the id "pushDown".
     */
    public void confirmRemind(List<String> duplicateNumbers) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("pushDown", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // The box's Cancel and Yes results get localized labels. The callback acts only on these
        // two results.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "PbtDeclareHomePlugin_5", "taxc-tcret", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "PbtDeclareHomePlugin_6", "taxc-tcret", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // Bill numbers are joined with an enumeration comma, for example 【A001】、【A002】.
        String msg = String.format(ResManager.loadKDString("单据编号%s与房产税源变更台账存在重复税期的数据，确定是否覆盖？", "CjfcyzftConvertPlugin_27", "taxc-tcret", new Object[0]),
            Joiner.on("、").join(duplicateNumbers));
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Finishes a deferred push using the cached duplicate ids, summary text and operation key.
     * Both answers end by showing the combined summary.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        try {
            if ("pushDown".equals(callBackId)) {
                String appId = getView().getFormShowParameter().getAppId();
                String duplicates = this.getPageCache().get("duplicates");
                String remindMsg = this.getPageCache().get("remindMsg");
                // New result lines are appended after the summary built in the first pass, so the
                // prompt shows every bill together.
                StringBuilder remindMsgBuilder = new StringBuilder(remindMsg);
                String operateType = this.getPageCache().get("operateType");
                String operateName = ResManager.loadKDString("下推房产税源", "CjfcyzftConvertPlugin_0", "taxc-tcret");
                String operateCh = CjfcyzftConvertBusinessService.getOperateNameByKey(operateType);
                List<Long> ids = SerializationUtils.fromJsonStringToList(duplicates, Long.class);
                DynamicObject[] cjfcyzftCollection = BusinessDataServiceHelper.load("tcret_cjfcyzft_info",
                        "id,billno,org,billstatus,enable,name,number,modifier,modifytime,housemanagement,startdate,enddate,"
                                + "adjustedvalue,adjustedrentvalue,adjustedcjjzvalue,"
                                + "entryentity.period,entryentity.cjjzassertvalue,entryentity.assertvalue",
                        new QFilter[] { new QFilter("id", "in", ids) });
                // The overwrite flag is passed to the monthly push service only on the Yes path.
                boolean updateData = false;
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 确认覆盖重复属期的数据
                    updateData = true;
                    List<Long> numbers = new ArrayList<>(cjfcyzftCollection.length);
                    for (DynamicObject obj : cjfcyzftCollection) {
                        DynamicObject object = obj.getDynamicObject("number");
                        numbers.add(object.getLong("id"));
                    }
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tdm_fcs_basic_info");
                    mainEntityType.getProperties();
                    // Ledgers are loaded through the full entity type by primary key, giving every
                    // property, unlike the field-list load in the first pass.
                    DynamicObject[] fcsCollection = BusinessDataServiceHelper.load(numbers.toArray(), EntityMetadataCache.getDataEntityType("tdm_fcs_basic_info"));
                    Map<Long, DynamicObject> fcsmap = new HashMap<>(fcsCollection.length);
                    for (DynamicObject obj : fcsCollection) {
                        fcsmap.put(obj.getLong("id"), obj);
                    }
                    List<DynamicObject> updateDataList = new ArrayList<>();
                    for (DynamicObject cjfcobj : cjfcyzftCollection) {
                        // The ledger id is read through the reference path, which gives the same
                        // key used to build the map above.
                        Long fcid = cjfcobj.getLong("number.id");
                        DynamicObject fcsobj = fcsmap.get(fcid);
                        String operateDescription = String.format(
                                ResManager.loadKDString("编号%1$s,%2$s房产税源成功。", "CjfcyzftConvertPlugin_1", "taxc-tcret", new Object[0]),
                                cjfcobj.getString("billno"), operateCh);
                        // Monthly bills skip the date re-check, since their range comes from the
                        // monthly rows.
                        if ("monthbymonth".equals(operateType)) {
                            CjfcyzftConvertBusinessService.dataPushDownByMonth(fcsobj, cjfcobj, remindMsgBuilder, updateData,updateDataList);
                        } else {
                            Date startdate = (Date) cjfcobj.get("startdate");
                            Date enddate = (Date) cjfcobj.get("enddate");
                            // The date null check is repeated here because the callback reloads
                            // the bills rather than reusing first-pass results.
                            if (startdate == null || enddate == null) {
                                getView().showErrorNotification(String.format(
                                    ResManager.loadKDString("单据%1$s所属税期为空", "CjfcyzftConvertPlugin_3", "taxc-tcret", new Object[0]),
                                    cjfcobj.getString("billno")));
                                continue;
                            }
                            // The convert date is derived the same way as in the first pass, so
                            // the same change rows are targeted.
                            Date convertdate = convertDate(startdate, enddate, operateType);
                            CjfcyzftConvertBusinessService.dataPushDown(fcsobj.getDynamicObjectCollection("bgentryentity"), convertdate, startdate, enddate,
                                cjfcobj, fcsobj, remindMsgBuilder, operateType);
                        }
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName, operateDescription);
                    }
                    showPrompt(remindMsgBuilder.toString());
                }
                // On cancel, each queued bill gets a duplicate-period failure line and a failure
                // log entry, and no ledger is touched.
                if (e.getResult() == MessageBoxResult.Cancel) {
                    for (DynamicObject obj : cjfcyzftCollection) {
                        remindMsgBuilder
                                .append(CjfcyzftConvertBusinessService.getComonMsg(obj)
                                        .append(ResManager.loadKDString("与房产税源变更台账存在重复属期的数据", "CjfcyzftConvertPlugin_13", "taxc-tcret", new Object[0]))
                                        .append("，")
                                        .append(ResManager.loadKDString("下推失败。", "CjfcyzftConvertPlugin_16", "taxc-tcret", new Object[0]))
                                        .append("\n"));
                        String operateDescription = String.format(
                                ResManager.loadKDString("编号%1$s,%2$s房产税源失败。", "CjfcyzftConvertPlugin_2", "taxc-tcret", new Object[0]),
                                obj.getString("billno"), operateCh);
                        // 记录操作日志
                        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), "tcret_cjfcyzft_info", operateName, operateDescription);
                    }
                    showPrompt(remindMsgBuilder.toString());
                }
            }
        } catch (Exception t) {
            // Exceptions in the callback are wrapped like those in afterDoOperation, with the
            // original text in the message.
            throw new KDBizException("System Error:" + t);
        }
    }

    /**
     * Shows the summary in the prompt form, which reads it from the "prompt" custom parameter. The
     * form opens as a modal dialog.
     */
    private void showPrompt(String prompt) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tcret_cjfcyzft_prompt");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("prompt", prompt);
        showParameter.setCaption(ResManager.loadKDString("下推结果提示", "CjfcyzftConvertPlugin_17", "taxc-tcret", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 转换时间：当前期下推取开始日期上一个月的月末，其他情况取结束日期
     * 
     * @param startdate
     * @param enddate
     * @param operateKey
     * @return
     */
    private Date convertDate(Date startdate, Date enddate, String operateKey) {
        // For startdate 2024-04-10 the previous month is March, so the result is 2024-03-31. Next
        // period and monthly keys return enddate unchanged.
        if (operateKey.equals("currentperiod")) {
            Date predate = DateUtils.addMonth(startdate, -1);
            return DateUtils.getLastDateOfMonth2(predate);
        }
        return enddate;
    }
}
