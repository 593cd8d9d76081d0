/*
 * Backs a bill form whose header holds an org, a date range and two fields filled from the org's
 * tax main data, and whose entryentity rows hold the lookup fields wrwlb, swrwzl, wrwmc, zszm and
 * wrwpfljsff. beforeF7Select narrows each lookup list using values already chosen in the same row.
 * propertyChanged cascades edits: header fields reload, dates snap to month bounds, and a row's
 * defaults are refilled. Changing a filled wrwlb or swrwzl first asks for confirmation, with the
 * page cache keys "oldValue" and "cancelFlag" carrying state between propertyChanged and
 * confirmCallBack. A save with mixed codes across rows is held back until the user confirms it.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.formplugin.license.ExtendAbstractBillPlugin;

/**
 * Listens to its own F7 lookups, so every lookup on a field named in pops reaches beforeF7Select
 * below.
 */
public class PollutionBaseDataBillPlugin extends ExtendAbstractBillPlugin  implements BeforeF7SelectListener , PollutionBaseDataConstant{



    /**
     * Each name in pops must belong to a BasedataEdit control, or the cast below throws when the
     * form registers its listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        pops.forEach(s -> {
            BasedataEdit type = (BasedataEdit) this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });
    }

    /**
     * A preset org is kept only if isTaxAccount finds it; otherwise OrgCheckUtil picks one from
     * the orgs the user holds permission for. If no org is preset, orgid stays null and the org
     * field is written back as null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //登录者拥有的权限
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        //获取当前登录人有权限的组织
        DynamicObjectCollection col= TreeUtils.queryOrgListHasPermission(hasPermOrgs, Boolean.TRUE);
        Object object = this.getModel().getValue("org");
        Long orgid=null;
        if(object!=null){
            if (isTaxAccount(((DynamicObject) object).getLong("id"))) {
                orgid = ((DynamicObject) object).getLong("id");
            }else {
                orgid = OrgCheckUtil.setDefaultOrg(this.getView(), RequestContext.get().getOrgId(), col);

            }
        }

        this.getModel().setValue("org",orgid);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // An id of 0 means the bill has not been saved yet, so only new bills get the two header
        // fields filled; a reopened bill keeps its stored values.
        if(id==0) {
            this.getModel().setValue("scjyszx", getScjyszx(orgid));
            this.getModel().setValue("pfksszgswjg", getPfksszgswjg(orgid));
        }

    }

    /**
     * Names not listed in the switch fall through to default and open without any added caption or
     * filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (name) {
            case "wrwlb":
                wrwlbF7(evt, formShowParameter);
                break;
            case "swrwzl":
                formShowParameter.setCaption(ResManager.loadKDString("水污染物种类", "PollutionBaseDataBillPlugin_0", "taxc-tcret", new Object[0]));
                // Limits the swrwzl list to base data whose bizdef.number is SWRWZL.
                formShowParameter.getListFilterParameter().setFilter(new QFilter("bizdef.number", "=", "SWRWZL"));
                break;
            case "wrwpfljsff":
                wrwpfljsffF7(formShowParameter, evt.getRow());
                break;
            case "wrwmc":
                wrwmcF7(evt, formShowParameter);
                break;
            case "zszm":
                zszmF7(evt, formShowParameter);
                break;
            case "pwxkznum":
                pwxkznumF7(formShowParameter);
                break;
            default:
        }
    }

    /**
     * Only the first entry of the change set is read, so any further changes delivered in the same
     * event are not handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name=e.getProperty().getName();
        ChangeData[] changeSet=e.getChangeSet();
        Object newValue=changeSet[0].getNewValue();
        Object oldValue=changeSet[0].getOldValue();
        Integer rowIndex=changeSet[0].getRowIndex();
        switch (name){
            case "org":
                orgChanged(newValue);
                break;
            case "startdate":
            case "enddate":
                dateChanged(name, (Date) newValue);
                break;
            case "wrwlb":
                wrwlbChanged(newValue, oldValue, changeSet[0].getRowIndex());
                break;
            case "wrwmc":
                wrwmcChanged();
                break;
            case "swrwzl":
                // Clearing swrwzl to null does nothing here, which also lets confirmCallBack blank
                // swrwzl without starting another confirm.
                if(newValue!=null) {
                    swrwzlChanged(newValue, oldValue, rowIndex);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("switchwrwlb".equals(callBackId)){
            // The custom value carries the row index, set when the confirm was opened; the cancel
            // branch below writes back the previous value kept in the page cache.
            int rowIndex = Integer.parseInt(messageBoxClosedEvent.getCustomVaule());
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On Yes, the row is emptied first so that setDefaultValue writes onto empty
                // fields. swrwzl is then blanked, and setDefaultValue refills it only when the
                // wrwlb code is not 101.
                clearData();
                //清空污染物种类的默认值，重新手工选择
                this.getModel().setValue("swrwzl",null,rowIndex);
                setDefaultValue(rowIndex);

            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                //赋值默认为上次的值
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                // The cache holds the previous record id as a string, so it is parsed back to a
                // Long before being written to the same row.
                this.getModel().setValue("wrwlb", Long.valueOf(this.getPageCache().get("oldValue")),rowIndex);
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
        if ("switchswrwzl".equals(callBackId)){
            int rowIndex = Integer.parseInt(messageBoxClosedEvent.getCustomVaule());
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                clearData();
                setDefaultValue(rowIndex);
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                //赋值默认为上次的值
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                this.getModel().setValue("swrwzl", Long.valueOf(this.getPageCache().get("oldValue")),rowIndex);
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }

        // The form's own save was cancelled in beforeDoOperation, so on Yes the current data
        // entity is saved here through the save operation of the same entity. A failure is shown
        // as the operation result.
        if ("savecheckwrwlbandwrwjsff".equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            OperationResult result = OperationServiceHelper.executeOperate("save", this.getView().getEntityId(),
                    new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
            if(result.isSuccess()){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","PollutionBaseDataBillPlugin_1","taxc-tcret",new Object[0]));
            }else {
                this.getView().showOperationResult(result);
            }
        }
    }

    /**
     * 判断组织是否为办税户
     */
    private boolean isTaxAccount(Long orgid) {
        // True when any bastax_taxorg record has org equal to the given id.
        QFilter qFilter1=new QFilter("org", "=", orgid);
        return QueryServiceHelper.exists("bastax_taxorg",new QFilter[]{qFilter1});
    }

    /**
     * Offers only the ids of rows from PollutionBaseDataUtils.getHbsEntity whose hjbhs_number is
     * not blank. When the org's hjbhs flag is off, or no rows come back, the id = 0 filter is
     * added instead of a match list.
     */
    private void pwxkznumF7(ListShowParameter formShowParameter) {
        formShowParameter.setCaption(ResManager.loadKDString("排污许可证编号","PollutionBaseDataBillPlugin_2","taxc-tcret", new Object[0]));
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no org chosen, the lookups below run for org id 0L.
        Long orgid = org != null ? org.getLong("id") : 0L;
        Boolean hbsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgid).getData();
        if (!hbsEnable) {
            qFilters.add(new QFilter("id", "=", 0L));
        } else {
            DynamicObjectCollection hbsEntity = PollutionBaseDataUtils.getHbsEntity(orgid);
            if (!CollectionUtils.isEmpty(hbsEntity)) {
                List<Long> ids = hbsEntity.stream().filter(s -> {
                    return StringUtil.isNotBlank(s.getString("hjbhs_number"));
                }).map(s -> {
                    return s.getLong("id");
                }).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "in", ids));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }

        }
    }

    /**
     * zszm choices are the children of the chosen wrwmc, matched through parent.number. The lookup
     * is refused until wrwmc is set in the same row.
     */
    private void zszmF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        DynamicObject wrwmcObj=(DynamicObject)this.getModel().getValue("wrwmc",evt.getRow());
       if(wrwmcObj==null){
           this.getView().showTipNotification(ResManager.loadKDString("请先选择污染物名称", "PollutionBaseDataBillPlugin_3", "taxc-tcret", new Object[0]));
           evt.setCancel(Boolean.TRUE);
           return;
       }
       String wrwmcNumber=wrwmcObj.getString("number");
        formShowParameter.setCaption(ResManager.loadKDString("征收子目", "PollutionBaseDataBillPlugin_4", "taxc-tcret", new Object[0]));
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("parent.number","=",wrwmcNumber));
    }

    /**
     * Refuses the lookup until wrwlb is set, and also swrwzl when the wrwlb code is 101, because
     * appendFilter builds its number list from both.
     */
    private void wrwmcF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object value=this.getModel().getValue("wrwlb");

        if(value==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择污染物类别", "PollutionBaseDataBillPlugin_5", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }

        String wrwlbNumber = ((DynamicObject) value).getString("number");
        Object swrwzl=this.getModel().getValue("swrwzl");
        if("101".equals(wrwlbNumber)&&swrwzl==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择水污染物种类", "PollutionBaseDataBillPlugin_6", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        formShowParameter.setCaption(ResManager.loadKDString("污染物名称", "PollutionBaseDataBillPlugin_7", "taxc-tcret", new Object[0]));
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // appendFilter adds the number restriction to the list filters. The same list object is
        // then handed to the tree filter before isleaf = 1 is appended to it.
        List<QFilter> qFilters = appendFilter(listFilterParameter.getQFilters(), evt.getRow());
        TreeFilterParameter treeFilterParameter = formShowParameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(qFilters);
        qFilters.add(new QFilter("isleaf", "=", "1"));
    }

    /**
     * Filters depend on the row. A wrwlb code of 103 allows only 201 and 202, and a swrwzl code of
     * 304 allows only 205. Code 206 is always excluded from the list, so it can only arrive
     * through setDefaultValue for wrwlb 104.
     */
    private void wrwpfljsffF7(ListShowParameter formShowParameter, int row) {
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        String wrwlbNum = getF7FieldNum("wrwlb",row);
        if ("103".equals(wrwlbNum)) {
            qFilters.add(new QFilter("number", "in", new String[]{"201", "202"}));
        }
        if ("304".equals(getF7FieldNum("swrwzl",row))) {
            qFilters.add(new QFilter("number", "in", new String[]{"205"}));
        }
        qFilters.add(new QFilter("number", "!=", "206"));
        formShowParameter.setCaption(ResManager.loadKDString("污染物排放量计算方法", "PollutionBaseDataBillPlugin_8", "taxc-tcret", new Object[0]));
    }



    /**
     * Only gates on org being chosen; the wrwlb list itself is not filtered here.
     */
    private void wrwlbF7(BeforeF7SelectEvent evt, ListShowParameter formShowParameter) {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "PollutionBaseDataBillPlugin_9", "taxc-tcret", new Object[0]));
            evt.setCancel(Boolean.TRUE);
        } else {
            formShowParameter.setCaption(ResManager.loadKDString("污染物种类", "PollutionBaseDataBillPlugin_10", "taxc-tcret", new Object[0]));
        }
    }



    /**
     * The confirm appears only when a previous value existed, this is not a cancel-restore, and
     * the value really differs. A first pick or a restore goes directly to setDefaultValue. The
     * caller guarantees newValue is not null.
     */
    private void swrwzlChanged(Object newValue, Object oldValue,Integer rowIndex) {
        String cancelFlag = this.getPageCache().get("cancelFlag");
        boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue!=null;
        if (modifyExistBill && !newValue.equals(oldValue)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchswrwzl", this);
            String msg = ResManager.loadKDString("当前切换水污染物种类会清空已录入数据，请问是否切换？",
                    "PollutionBaseDataBillPlugin_11", "taxc-tcret", new Object[0]);
            this.getPageCache().put("oldValue", ((DynamicObject) oldValue).getString("id"));
            // The row index travels as the confirm's custom value string and is parsed back in
            // confirmCallBack.
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(),rowIndex.toString());
        } else {
            setDefaultValue(rowIndex);
        }
    }
    /**
     * zsz m choices are filtered by the wrwmc number in zszmF7, so any zszm picked earlier no
     * longer fits once wrwmc changes.
     */
    private void wrwmcChanged() {
        this.getModel().setValue("zszm", null);
    }

    private void wrwlbChanged(Object newValue, Object oldValue,Integer rowIndex) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object value=this.getModel().getValue("wrwlb");
        String number=value!=null?((DynamicObject) value).getString("number"):"";
        // Splits hjbhs_pollutanttype on commas and tests exact membership. For example, "101,103"
        // matches the code 103, but "1031" does not match 103.
        Predicate<DynamicObject> predicate=s->Arrays.stream(s.getString("hjbhs_pollutanttype").split(",")).collect(Collectors.toList()).contains(number);
        // 判断当前污染物类别是否属于所选择组织的税种卡片中排污许可证信息
        if (!PollutionBaseDataUtils.validHbsEntityBaseData(org.getLong("id"), predicate)) {
            this.getModel().setValue("wrwlb",null);
            this.getView().showErrorNotification(ResManager.loadKDString("税种卡片中未包含当前选择的污染物类别",
                    "PollutionBaseDataBillPlugin_12", "taxc-tcret", new Object[0]));
            return;
        }
        String cancelFlag = this.getPageCache().get("cancelFlag");
        boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldValue!=null;
        // Same confirm gating as swrwzlChanged: the previous id is cached for a Cancel restore,
        // and the confirm's Yes path clears the row.
        if (modifyExistBill && !newValue.equals(oldValue)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchwrwlb", this);
            String msg = ResManager.loadKDString("当前切换污染物类别会清空已录入数据，请问是否切换？",
                    "PollutionBaseDataBillPlugin_13", "taxc-tcret", new Object[0]);
            this.getPageCache().put("oldValue", ((DynamicObject) oldValue).getString("id"));
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(),rowIndex.toString());
        } else {
            setDefaultValue(rowIndex);
        }
    }



    /**
     * Snaps startdate to the first day of its month and enddate to the last day. The setValue
     * re-fires propertyChanged with the snapped date, which then falls through to checkDate. For
     * example, a startdate on the 15th is set to the 1st, and only that second pass runs the range
     * check.
     */
    private void dateChanged(String name, Date newValue) {
        Date startdate = "startdate".equals(name) ? newValue : (Date)this.getModel().getValue("startdate");
        Date enddate = "enddate".equals(name) ? newValue : (Date)this.getModel().getValue("enddate");
        if ("startdate".equals(name) && startdate != null && !startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
            this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(startdate));
        } else if ("enddate".equals(name) && enddate != null && !enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
            this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth2(enddate));
        } else {
            DateCheckUtils.checkDate(false, startdate, enddate, this.getView());
        }
    }

    private void orgChanged(Object newValue) {
        // With no org, the tax main lookups run for id 0L.
        long orgId = newValue != null ? ((DynamicObject)newValue).getLong("id") : 0L;
        this.getModel().setValue("scjyszx", getScjyszx(orgId));
        this.getModel().setValue("pfksszgswjg", getPfksszgswjg(orgId));
    }

    /**
     * Order matters. swrwzl gets its default before the 304 check reads it back, so that check
     * sees the value just written. For example, wrwlb 104 sets wrwpfljsff to the 206 entry and
     * swrwzl to the 408 entry under NOTMATCH. wrwlb 103 also sets wrwmc to that 408 entry.
     */
    private void setDefaultValue(Integer row){
        String number=getF7FieldNum("wrwlb",row);
        //污染物类别为104时，污染物排放量计算方法取默认值
        if("104".equals(number)){
            this.getModel().setValue("wrwpfljsff",getDefaultValue("WRWPFLJSFF","206"),row);
        }
        //污染物名称默认
        if("103".equals(number)){
            this.getModel().setValue("wrwmc",getDefaultValue("NOTMATCH","408"),row);
        }
        //非水污染物时，水污染物种类取默认值
        if(!"101".equals(number)){
            this.getModel().setValue("swrwzl",getDefaultValue("NOTMATCH","408"),row);
        }
        //水污染物种类为304时，污染物排放量计算方法取默认值
        if("304".equals(getF7FieldNum("swrwzl",row))){
            this.getModel().setValue("wrwpfljsff",getDefaultValue("WRWPFLJSFF","205"),row);
        }
    }

    private String getF7FieldNum(String field ,int row){
        // Returns "" for an empty field, so the code comparisons in the callers simply fail.
        DynamicObject dynamicObject=(DynamicObject)this.getModel().getValue(field,row);
        return dynamicObject!=null?dynamicObject.getString("number"):"";
    }


    /**
     * Runs only for Save with more than one row. The distinct wrwlb and wrwpfljsff codes are
     * collected, skipping empty fields. For example, two rows with wrwlb 101 and 102 make a set of
     * size 2, so the save is cancelled and a confirm is shown; its Yes path saves in
     * confirmCallBack.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentity)) {
                if (entryentity.size() > 1) {
                    // 获取排污口列表的“污染物排放量计算方法”编码、“污染物类别”编码，
                    // 如果出现多个值，给出确认提示
                    Set<String> wrwlbSet = Sets.newHashSet();
                    Set<String> wrwjsffSet = Sets.newHashSet();
                    entryentity.forEach(s->{
                        if(s.getDynamicObject("wrwlb")!=null){
                            wrwlbSet.add(s.getDynamicObject("wrwlb").getString("number"));
                        }
                        if(s.getDynamicObject("wrwpfljsff")!=null){
                            wrwjsffSet.add(s.getDynamicObject("wrwpfljsff").getString("number"));
                        }
                    });
                    if (wrwlbSet.size() > 1 || wrwjsffSet.size() > 1) {
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("savecheckwrwlbandwrwjsff", this);
                        String msg = ResManager.loadKDString("当前排污口信息“污染物类别”或“污染物排放量计算方法”不唯一，可能与税局登记资料不符，确定要继续保存该记录吗",
                                "PollutionBaseDataBillPlugin_14", "taxc-tcret", new Object[0]);
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), "");
                    }
                }
            }
        }
    }

    private Long getDefaultValue(String parentNumebr,String number){
        // Looks up entries with the given number under the parent number. The entry_detail.id of
        // the first match is returned, or null when nothing matches, in which case the caller's
        // setValue clears the field.
        DynamicObjectCollection dynamicObjects= PollutionBaseDataUtils.getHbsEntryLists(parentNumebr,Lists.newArrayList(number));
        return !CollectionUtils.isEmpty(dynamicObjects)?dynamicObjects.get(0).getLong("entry_detail.id"):null;
    }


    private List<QFilter> appendFilter(List<QFilter> qFilters, int row) {
        // The number list comes from the row's wrwlb and swrwzl codes. An empty list adds no
        // filter, so the wrwmc list is not restricted by number.
        List<String> numbers = PollutionBaseDataUtils.getNumber(getF7FieldNum("wrwlb", row), getF7FieldNum("swrwzl", row));
        if (!CollectionUtils.isEmpty(numbers)) {
            QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }

        return qFilters;
    }

    /**
     * Resets the values entered after wrwlb or swrwzl, with bzndz set to 0 and mark set to empty
     * text.
     */
    private void clearData() {
        this.getModel().setValue("wrwmc", null);
        this.getModel().setValue("wrwpfljsff", null);
        this.getModel().setValue("zszm", null);
        this.getModel().setValue("mark", "");
        this.getModel().setValue("bzndz", 0);
    }



    /**
     * 获取生产经营地址
     */
    private String getScjyszx(Long orgid) {
        // Returns actualaddress from the org's tax main record, or null when there is none.
        DynamicObject taxMain = (DynamicObject)TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        return taxMain != null ? taxMain.getString("actualaddress") : null;
    }
    /**
     * 获取主管税务机关
     */
    private Long getPfksszgswjg(Long orgid) {
        DynamicObject taxMain = (DynamicObject)TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
        // Null both when the org has no tax main record and when that record has no taxoffice.
        return taxMain != null?(taxMain.getDynamicObject("taxoffice")!=null? taxMain.getDynamicObject("taxoffice").getLong("id") :null):null;
    }
}
