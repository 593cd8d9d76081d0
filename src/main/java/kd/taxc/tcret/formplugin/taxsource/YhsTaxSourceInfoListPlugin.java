/*
 * List logic for stamp tax source records. The list's custom parameters orgid and taxType switch
 * on a reverse mode that presets filter defaults and adds query filters. Page-cache entries
 * written during filter setup and search (verifyOrg, isreverse, declaretype) are read back in
 * afterDoOperation and handed to the modal forms it opens. closedCallBack reacts to those forms
 * closing by refreshing the list or opening the declaration home. After each bind, rows with
 * adjustment details get a highlighted tax amount cell, and hyperlinks on account-sourced rows
 * open a detail form.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;

/**
 * 印花税税源信息列表插件
 */
public class YhsTaxSourceInfoListPlugin extends AbstractListPlugin {

    private static final String TAXSOURCEGET = "taxsourceget";
    private static final String GENERATESBB = "generatesbb";

    private static final String TBLNEW = "tblnew";

    private static final String TCRET_YHS_SY_TZCJ = "tcret_yhs_sy_tzcj";
    private static final String TCRET_YHS_SY_TZCJMX = "tcret_yhs_sy_tzcjmx";
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String TCRET_YHSSYCJ_ADD_HAND = "tcret_yhssycj_add_hand";
    private static final String TCRET_GENERATE_SBB = "tcret_generate_sbb";

    /**
     * Forms whose closing must reload the list; closedCallBack compares the close action id
     * against these ids, so a form added here refreshes the rows when it closes.
     */
    private static final List<String> refreshList = Lists.newArrayList(TCRET_YHS_SY_TZCJMX, TCRET_YHS_SY_TZCJ, TCRET_YHSSYCJ_ADD_HAND);


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // 是否是反算生成
        boolean isReverse = isReverse(customParams);
        // In reverse mode the whole custom parameter map is cached as JSON under "isreverse", and
        // afterDoOperation passes it on to the forms it opens; otherwise null is put.
        this.getPageCache().put("isreverse", isReverse ? SerializationUtils.toJsonString(customParams) : null);
        //修改过滤条件中的组织值
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // An org.id column that is a CommonFilterColumn takes the passed orgid as its default,
            // and the orgid is also cached as "verifyOrg". Reverse mode needs a non-blank orgid,
            // so in that mode such a column always lands here and the reverse defaults below reach
            // only other columns.
            if (org != null && filterColumn.getFieldName().equals("org.id") && filterColumn instanceof CommonFilterColumn) {
                filterColumn.setDefaultValue(org.toString());
                this.getPageCache().put("verifyOrg", (String) org);
            } else if (isReverse) {
                // taxType is non-blank here because isReverse checked it. With "yhsaq", the skssqq
                // filter gets the passed skssqq–skssqz range, taxlimit gets what
                // DateUtils.getTaxLimit derives from those two dates, and declaretype gets "aqsb";
                // any other taxType only presets declaretype to "acsb".
                String taxType = (String) customParams.get("taxType");
                if (taxType.equals("yhsaq")) {
                    if (filterColumn.getFieldName().equals("skssqq")) {
                        filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"), customParams.get("skssqz")});
                    }
                    if (filterColumn.getFieldName().equals("taxlimit")) {
                        filterColumn.setDefaultValue(DateUtils.getTaxLimit(DateUtils.stringToDate((String) customParams.get("skssqq")), DateUtils.stringToDate((String) customParams.get("skssqz"))));
                    }
                    if (filterColumn.getFieldName().equals("declaretype")) {
                        filterColumn.setDefaultValue("aqsb");
                    }
                } else {
                    if (filterColumn.getFieldName().equals("declaretype")) {
                        filterColumn.setDefaultValue("acsb");
                    }
                }

            }
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        // Extra query filters apply only in reverse mode with taxType "yhsac". Rows must have the
        // passed sbbid or sbbid 0, and an skssqz no later than what DateUtils.getDayLast returns
        // for the passed skssqz.
        if (isReverse(customParams)) {
            if ("yhsac".equals(customParams.get("taxType"))) {
                String sbbid = String.valueOf(customParams.get("sbbid"));
                qFilters.add(new QFilter("sbbid", "in", Lists.newArrayList(Long.parseLong(sbbid), 0L)));
                qFilters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate((String) customParams.get("skssqz")))));
            }


        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> qFilters = args.getFilterParameter().getQFilters();
        // Caches the declaretype filter value for the tblnew form, taking the first such filter.
        // An empty filter list caches an empty string, while filters without declaretype leave the
        // earlier cached value in place.
        if (!CollectionUtils.isEmpty(qFilters)) {
            Optional<QFilter> optional = qFilters.stream().filter(s -> s.getProperty().equals("declaretype")).findFirst();
            optional.ifPresent(qFilter -> this.getPageCache().put("declaretype", qFilter.getValue().toString()));
        } else {
            this.getPageCache().put("declaretype", "");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Highlights the calctaxamount cell of each listed record that has adjustment details. The
        // lookups run in bulk once per bind for the rows of the current page and are then matched
        // in memory. The chain runs from record org and gathernumber to account entries grouped by
        // org and taxsourceno, then from their orignalid to accounts, and from account serialno to
        // adjustment details.
        List<CellStyle> cslist = new ArrayList<>();
        BillList bl = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection collection = bl.getCurrentListAllRowCollection();
        List<Long> idList = collection.stream().map(a -> (Long) a.getPrimaryKeyValue()).collect(Collectors.toList());
        // Maps each primary key to its grid row key so a record can be painted; a key seen twice
        // keeps its first row.
        Map<Long, Integer> idMap = collection.stream().collect(Collectors.toMap(a -> (Long) a.getPrimaryKeyValue(), b -> b.getRowKey(), (m, n) -> m));
        DynamicObjectCollection taxSourceCollection = YhsTaxSourceServiceHelper.getTaxSource(idList);
        List<String> gathernumberList = (List<String>) taxSourceCollection.stream().map(a -> a.getString("gathernumber")).collect(Collectors.toCollection(ArrayList::new));
        List<Long> orgList = taxSourceCollection.stream().map(a -> a.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection accountFbCollection = YhsTaxSourceServiceHelper.getAccountFb(orgList, gathernumberList);
        // The group key is a plain string join, e.g. org 100 and taxsourceno "A1" give "100A1";
        // the loop below builds the same string from org and gathernumber to find a record's
        // entries.
        Map<String, List<DynamicObject>> map = accountFbCollection.stream().collect(Collectors.groupingBy(o -> o.getLong("org") + o.getString("taxsourceno")));
        List<Long> orignalidList = accountFbCollection.stream().map(a -> a.getLong("orignalid")).collect(Collectors.toList());
        DynamicObjectCollection accountCollection = YhsTaxSourceServiceHelper.getAccount(orignalidList);
        List<String> serialnoList = accountCollection.stream().map(a -> a.getString("serialno")).collect(Collectors.toList());
        DynamicObjectCollection adjustDetailCollection = YhsTaxSourceServiceHelper.getAdjustDetail(serialnoList);
        DynamicObjectCollection adjustDetailBySyxxCollection = YhsTaxSourceServiceHelper.getAdjustDetailBySyxxId(idList);
        for (DynamicObject object : taxSourceCollection) {
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            if (map.get(object.getLong("org") + object.getString("gathernumber")) != null) {
                List<Long> orignalids = map.get(object.getLong("org") + object.getString("gathernumber")).stream().map(a -> a.getLong("orignalid")).collect(Collectors.toList());
                List<String> serialnos = accountCollection.stream().filter(a -> orignalids.contains(a.getLong("id"))).map(a -> a.getString("serialno")).collect(Collectors.toList());
                dynamicObjects = adjustDetailCollection.stream().filter(a -> serialnos.contains(a.getString("serialno"))).collect(Collectors.toList());
            }
            // Adjustment details are also matched directly: one whose ruleid equals the record id
            // as text counts too.
            List<DynamicObject> dynamicObjectsBySyxx = adjustDetailBySyxxCollection.stream().filter(a -> object.get("id").toString().equals(a.getString("ruleid"))).collect(Collectors.toList());
            // A match through either path is enough to paint the cell with background #DCFAE4.
            if (dynamicObjects.size() > 0 || dynamicObjectsBySyxx.size() > 0) {
                CellStyle cs = new CellStyle();
                cs.setFieldKey("calctaxamount");
                cs.setBackColor("#DCFAE4");
                cs.setRow(idMap.get(object.getLong("id")).intValue());
                cslist.add(cs);
            }
        }
        bl.setCellStyle(cslist);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Each of the three operations logs an entry through OperatorDialogUtils with the
        // billFormId from this list's own custom parameters. It then opens a modal form with this
        // plugin as callback, passing the cached verifyOrg and isreverse values.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("org", this.getPageCache().get("verifyOrg"));
        customParams.put("isreverse", getPageCache().get("isreverse"));
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        if (TAXSOURCEGET.equals(itemKey)) {
            String operateName = ResManager.loadKDString("台账采集", "YhsTaxSourceInfoListPlugin_1", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("印花税税源信息台账采集页面打开成功", "YhsTaxSourceInfoListPlugin_2", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHS_SY_TZCJ, this.getView(), customParams, this);

        } else if (TBLNEW.equals(itemKey)) {
            String operateName = ResManager.loadKDString("手工新增", "YhsTaxSourceInfoListPlugin_3", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("新增印花税税源页面打开成功", "YhsTaxSourceInfoListPlugin_4", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            customParams.put("customCaption", ResManager.loadKDString("新增印花税税源", "YhsTaxSourceInfoListPlugin_0", "taxc-tcret", new Object[0]));
            customParams.put("entity", YHS_TAX_SOURCE_INFO);
            // The add form also receives the declaretype cached at the last filter search, a
            // caption and the target entity id.
            customParams.put("declaretype",this.getPageCache().get("declaretype"));
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHSSYCJ_ADD_HAND, this.getView(), customParams, this);

        } else if (GENERATESBB.equals(itemKey)) {
            String operateName = ResManager.loadKDString("生成申报表", "YhsTaxSourceInfoListPlugin_5", "taxc-tcret", new Object[0]);
            String operateDescription = ResManager.loadKDString("生成申报表页面打开成功", "YhsTaxSourceInfoListPlugin_6", "taxc-tcret", new Object[0]);
            OperatorDialogUtils.operateDialog("ccxws", billFormId, operateName, operateDescription);
            PageShowCommon.showForm(ShowType.Modal, TCRET_GENERATE_SBB, this.getView(), customParams, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Closing a form from refreshList reloads the list. Closing the generate form with
        // returned data opens tcret_pbt_declare_home in a new main tab with that data plus
        // generatefrom "yhs"; if the form returns no data, nothing happens.
        if (refreshList.contains(actionId)) {
            BillList list = (BillList) this.getControl("billlistap");
            list.refresh();
        } else if (TCRET_GENERATE_SBB.equals(actionId)) {
            Map<String, Object> custom = (Map<String, Object>) e.getReturnData();
            if (custom != null) {
                custom.put("generatefrom", "yhs");
                PageShowCommon.showForm(ShowType.MainNewTabPage, "tcret_pbt_declare_home", this.getView(), custom, this);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        // Rows with datasource "fromacc" have the default hyperlink handling cancelled and open
        // the tcret_yhs_sy_tzcjmx detail instead. The detail gets the org id, both period dates
        // formatted, calctaxamount as originalamount, gathernumber as serialno and the linked
        // sbbid bill status. That form is in refreshList, so closing it reloads the list; other
        // rows keep the default handling.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), YHS_TAX_SOURCE_INFO);
        if (object != null) {
            String datasource = object.getString("datasource");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            if (StringUtil.equals("fromacc", datasource)) {
                args.setCancel(true);
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("originalamount", object.getBigDecimal("calctaxamount"));
                customParams.put("serialno", object.getString("gathernumber"));
                customParams.put("sbbbillstatus", object.getString("sbbid.billstatus"));
                PageShowCommon.showForm(ShowType.Modal, TCRET_YHS_SY_TZCJMX, this.getView(), customParams, this);
            }
        }


    }

    /**
     * Reverse mode means the list was opened with both orgid and taxType present and non-blank.
     */
    private boolean isReverse(Map<String, Object> customParams) {
        String org = (String) customParams.get("orgid");
        String taxType = (String) customParams.get("taxType");
        return StringUtil.isNotBlank(org) && StringUtil.isNotBlank(taxType);
    }


}
