/*
 * Lists the enabled house rental records of one organization for a chosen rent period, with each
 * record's gather status, and on save runs the tax engine for that organization and period. The
 * organization can be preset from the "orgid" opening parameter. Changing the organization or
 * either date rebuilds the entry grid through getGatherList and then updateFormEntity, once
 * organization, start and end are all present. Date edits are first snapped to month boundaries:
 * the start to the first day of its month and the end to the last day. The save path checks
 * organization, dates and the tax organization's main-data status, builds an EngineModel with the
 * organization relation map, runs it and closes the form.
 */
package kd.taxc.tcret.formplugin.account;

import com.google.common.primitives.Longs;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.taxsource.HouseRentServiceHelper;
import kd.taxc.tcret.common.utils.EngineUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 房屋租金自动归集界面插件类。
 *
 */
public class HouseRentAutoCollect extends AbstractFormPlugin {
    //字段
    private static final String ORGID = "orgid";
    /**
     * Model field keys read by propertyChanged, getGatherList, updateFormEntity and
     * afterDoOperation.
     */
    private static final String ORG = "org";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String ENTRYENTITY = "entryentity";
    //操作
    private static final String SAVE = "save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"flexpanelap2", STARTDATE, ENDDATE, SAVE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formParame = getView().getFormShowParameter();
        Map<String, Object> customParams = formParame.getCustomParams();
        // The parameter is cast to String; if it is absent or empty the organization stays unset,
        // and a non-numeric value makes Long.valueOf throw NumberFormatException.
        String orgId = (String) customParams.get(ORGID);
        if (StringUtils.isNotEmpty(orgId)) {
            getModel().setValue(ORG, Long.valueOf(orgId));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (ORG.equals(args.getProperty().getName())) {
            getGatherList();
        } else if (STARTDATE.equals(args.getProperty().getName()) || ENDDATE.equals(args.getProperty().getName())) {
            Date startdate = (Date) getModel().getValue(STARTDATE);
            Date enddate = (Date) getModel().getValue(ENDDATE);
            // Clearing either date empties the grid, but processing goes on; the null checks below
            // skip snapping and ordering, and getGatherList returns early on a null date.
            if (null == startdate || null == enddate) {
                getModel().deleteEntryData(ENTRYENTITY);
            }
            // A start date not on the first of its month is replaced, e.g. 15 March becomes 1
            // March; this event then returns without rebuilding, so the list is rebuilt only by a
            // change event whose start date is already snapped.
            if (STARTDATE.equals(args.getProperty().getName()) && startdate != null && !startdate.equals(DateUtils.getFirstDateOfMonth(startdate))) {
                getModel().setValue(STARTDATE, DateUtils.getFirstDateOfMonth(startdate));
                return;
            }
            // An end date is moved to its month's last day in the same way, e.g. 10 March becomes
            // the last day of March, and this event returns without rebuilding.
            if (ENDDATE.equals(args.getProperty().getName()) && enddate != null && !enddate.equals(DateUtils.getLastDateOfMonth2(enddate))) {
                getModel().setValue(ENDDATE, DateUtils.getLastDateOfMonth2(enddate));
                return;
            }
            // Because of the snapping, this only fires when the end month is earlier than the
            // start month, e.g. start 1 May and end 30 April; the error is shown and the grid is
            // cleared.
            if (startdate != null && enddate != null && enddate.before(startdate)) {
                getView().showErrorNotification(ResManager.loadKDString("所属租赁期起必须小于所属租赁期止", "HouseRentAutoCollect_2", "taxc-tcret"));
                getModel().deleteEntryData(ENTRYENTITY);
                return;
            }
            getGatherList();
        }
    }

    /**
     * 归集清单
     */
    private void getGatherList() {
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        Object startdate = getModel().getValue(STARTDATE);
        Object enddate = getModel().getValue(ENDDATE);
        // With any of the three missing the grid is left unchanged, so after an organization
        // change with empty dates the previous rows remain.
        if (org == null || startdate == null || enddate == null) {
            return;
        }
        long orgId = org.getLong("id");
        // 组织
        QFilter orgIdFilter = new QFilter("org", QCP.equals,orgId);
        // 启用
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        // Only rental records of this organization whose enable flag is "1" are read; the dotted
        // fields are read through references and fill the grid columns in updateFormEntity.
        DynamicObjectCollection result = QueryServiceHelper.query("tdm_house_rental_info", "id,org.name,fcsbasicinfo.number,buildingname,taxauthority.name,leasecontractno,fcsbyhirelimit,taxtimepoint", new QFilter[]{orgIdFilter, enableFilter});
        updateFormEntity(result);
    }

    private void updateFormEntity(DynamicObjectCollection result) {
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // No null check here, since the only caller has already confirmed the organization is set.
        long orgId = org.getLong("id");
        // Existing rows are dropped first so rows from a previous organization or period never mix
        // with the new result.
        getModel().deleteEntryData(ENTRYENTITY);
        Date startdate = (Date) getModel().getValue(STARTDATE);
        Date enddate = (Date) getModel().getValue(ENDDATE);
        // Rules for all listed record ids are fetched in one batch, keyed by record id, so the
        // loop looks each one up without further queries.
        Map<Long, List<DynamicObject>> rulesMap = HouseRentServiceHelper.fetchRules((List) result.stream().map(r -> r.get("id")).collect(Collectors.toList()),orgId);

        for (DynamicObject object : result) {
            int index = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id", object.getString("id"), (index));
            getModel().setValue("orgname", object.getString("org.name"), (index));
            // 房产
            getModel().setValue("fcsbasicinfo", object.get("fcsbasicinfo.number"), (index));
            getModel().setValue("buildingname", object.get("buildingname"), (index));
            // 所属税务局
            getModel().setValue("taxauthority", object.get("taxauthority.name"), (index));
            // 租赁合同编号
            getModel().setValue("leasecontractno", object.get("leasecontractno"), (index));
            // 租赁期限
            getModel().setValue("fcsbyhirelimit", object.get("fcsbyhirelimit"), (index));
            // 纳税时间点
            getModel().setValue("taxtimepoint", object.get("taxtimepoint"), (index));
            // The status comes from that record's rules and the chosen period; 0 means success,
            // and the same number is stored as failurereason while iscreateaccount becomes
            // "success" or "fail".
            int gatherStatus = HouseRentServiceHelper.getGatherStatus(rulesMap,object.getLong("id"),startdate,enddate);
            getModel().setValue("failurereason", gatherStatus, (index));
            getModel().setValue("iscreateaccount", gatherStatus == 0 ? "success" : "fail", (index));
        }

        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // This runs for every operation key, so the organization and date checks below report
        // errors for any operation, while only SAVE reaches the engine.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject orgdyo = (DynamicObject) getModel().getValue(ORG);
        if (orgdyo == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择组织", "HouseRentAutoCollect_3", "taxc-tcret"));
            return;
        }
        Date startdate = (Date) getModel().getValue(STARTDATE);
        Date enddate = (Date) getModel().getValue(ENDDATE);
        if (null == startdate || null == enddate) {
            getView().showErrorNotification(ResManager.loadKDString("请输入申报租金属期", "HouseRentAutoCollect_4", "taxc-tcret"));
            return;
        }
        if (enddate.before(startdate)) {
            getView().showErrorNotification(ResManager.loadKDString("所属租赁期起必须小于所属租赁期止", "HouseRentAutoCollect_2", "taxc-tcret"));
            return;
        }
        if (SAVE.equals(itemKey)) {
            // The organization must pass the tax main-data check before the engine runs.
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgdyo.getLong("id")).isSuccess()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "HouseRentAutoCollect_5", "taxc-tcret"));
                return;
            }
            // The engine receives the organization id as a string and both dates formatted; the
            // FromClass entry tags the request with this plugin's name.
            EngineModel engineModel = new EngineModel(orgdyo.getString("id"), DateUtils.format(startdate), DateUtils.format(enddate));
            engineModel.getCustom().put("FromClass", "HouseRentAutoCollect");

            List<Long> orgid = Longs.asList(orgdyo.getLong("id"));
            // The organization relation map is computed over the truncated period and attached so
            // the engine can resolve related organizations.
            Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgid, DateUtils.trunc(startdate), DateUtils.trunc(enddate));
            engineModel.addCustom("OrgRelationMap",orgRelationMap);
            // 以EngineModel为入参
            EngineUtils.execute(Collections.singletonList(engineModel));
            // Reached only after execute returns; if it throws, the form stays open.
            getView().close();
        }
    }
}
