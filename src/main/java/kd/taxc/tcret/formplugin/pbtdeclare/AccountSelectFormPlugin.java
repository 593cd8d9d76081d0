/*
 * Hosts a tab container with one tab per tax type, each embedding that tax type's list form. After
 * new data is created, it queries the declare main entity by sbbid, shows only the tabs for tax
 * types found there, and loads the first one. Selecting a tab later loads or refreshes its
 * embedded form. The page cache key "loadtb-<tab>" remembers each embedded page id so a tab's form
 * is created once and then refreshed, and the parent view's cache records the current tab name.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;

public class AccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String TABAP = "tabap";
    /**
     * Maps a tab key to the form id embedded in that tab; a key not listed here yields a null form
     * id.
     */
    private static final Map<String, String> tabToPageMap = new HashMap<String, String>(8) {{
        put("yhs", "tcret_pbt_taxdata_yhs");
        put("hbs", "tcret_pbt_hbs_list");
        put("fcscj", "tcret_pbt_fcs_price_list");
        put("fcscz", "tcret_pbt_fcs_hire_list");
        put("cztdsys", "tcret_pbt_tds_list");
        put("ccs", "tcret_pbt_ccs_list");
        put("qs", "tcret_pbt_qs_list");
        put("tdzzs", "tcret_pbt_tdzzs_list");
    }};

    @Override
    public void registerListener(EventObject e) {
        this.addTabSelectListener(this, TABAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // All eight tabs start hidden so that only tax types present in the declaration become
        // visible below.
        this.getView().setVisible(Boolean.FALSE, "yhs", "hbs", "fcscj", "fcscz", "cztdsys", "ccs", "qs", "tdzzs");
        // 初始化科目选择页面
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Boolean visible = (Boolean) customParams.get("btn_visible");
        this.getView().setVisible(visible, "operatepanel");
        // 增加历史申报列表
        String entityid = (String) customParams.getOrDefault("entityid", "");
        // The value is read as text before parsing, so a number of any boxed type works; a missing
        // sbbid parses the text "null" and throws NumberFormatException.
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
        // For a history declaration the real id is maindataid, which is written back into the
        // params so embedded tab forms receive the same sbbid.
        if ("bdtaxr_history_sbb".equals(entityid)) {
            sbbid = (Long) customParams.get("maindataid");
            customParams.put("sbbid", sbbid);
        }
        OperationStatus status = formShowParameter.getStatus();
        // The queried entity depends on the form status, so a view-mode form may read a different
        // entity than an edit-mode one.
        String entityName = EntityMappingUtils.getEntityName(status, "tcret_declare_main");
        DynamicObjectCollection taxstatusACollection = QueryServiceHelper.query(
                entityName,
                "billstatus, entryentity.taxtype as taxtype, entryentity.taxlimit as taxlimit",
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // Folds sub-types onto their tab key by prefix, for example a tax type starting with "yhs"
        // becomes "yhs"; types without a listed prefix, such as "fcscj", pass through unchanged
        // and must equal a tab key.
        List<String> taxtypelist = taxstatusACollection.stream().map(
                t -> {
                    if (t.getString("taxtype").startsWith("yhs")) {
                        return "yhs";
                    } else if (t.getString("taxtype").startsWith("hbs")) {
                        return "hbs";
                    } else if (t.getString("taxtype").startsWith("ccs")) {
                        return "ccs";
                    } else if (t.getString("taxtype").startsWith("qs")) {
                        return "qs";
                    } else if (t.getString("taxtype").startsWith("tdzzs")) {
                        return "tdzzs";
                    }
                    return t.getString("taxtype");
                }).collect(Collectors.toList());
        // One entry row per query result is produced, so a tax type can appear several times;
        // showing the same tab again has no extra effect.
        taxtypelist.forEach(t -> {
                    this.getView().setVisible(Boolean.TRUE, t);
                }
        );
        Tab tab = this.getControl(TABAP);
        // The first tax type in query order becomes the active tab and is the only one loaded now;
        // other tabs load when selected.
        if (null != tab && taxtypelist.size() > 0) {
            tab.activeTab(taxtypelist.get(0));
            this.showFormInnerTabPage(status, tabToPageMap.get(taxtypelist.get(0)), taxtypelist.get(0));
        }
    }


    /**
     * Embeds pageName in the tab tbName on first visit, or refreshes the form already embedded
     * there on later visits.
     */
    private void showFormInnerTabPage(OperationStatus status, String pageName, String tbName) {
        this.getView().getParentView().getPageCache().put("tabname", tbName);
        String flag = "loadtb-" + tbName;
        String id = this.getPageCache().get(flag);
        if (id == null) {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is read before showing so it can be cached afterwards and used to find
            // the embedded view on the next visit.
            String pageId = parameter.getPageId();
            parameter.setFormId(pageName);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = upStepParameter.getCustomParams();
            String entityid = (String) customParams.getOrDefault("entityid", "");
            // Repeats the history-declaration mapping because this method is also reached from
            // tabSelected, not only after new data is created.
            if ("bdtaxr_history_sbb".equals(entityid)) {
                customParams.put("sbbid", customParams.get("maindataid"));
            }
            parameter.setCustomParams(customParams);
            parameter.setStatus(status);
            this.getView().showForm(parameter);
            this.getPageCache().put(flag, pageId);
        } else {
            // Refreshes the existing child view and sends its form action so the client sees the
            // reloaded data.
            this.getView().getView(id).invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getView(id));
        }
    }

    /**
     * Attaches the listener to each named tab that exists on the form; unknown keys are skipped.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        showFormInnerTabPage(status, tabToPageMap.get(evt.getTabKey()), evt.getTabKey());
    }
}
