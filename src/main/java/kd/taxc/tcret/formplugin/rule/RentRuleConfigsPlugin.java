/*
 * Runs a rent rule configuration page with an organization tree on the left and a grid of rent
 * rules for the chosen organization on the right. treeNodeClick checks each clicked organization
 * and either accepts it into CURRENT_NODE or puts the tree back on the previous node and keeps the
 * rejected id in CURRENT_TEMP_NODE. When the rent rule tab is current, accepting a node or
 * selecting that tab reloads the grid for CURRENT_NODE and the cached rule type. Clicks on the
 * rule cards open the rule bill in a new tab, and closing that bill runs checkNode again. The rule
 * type comes from the form's custom parameters when the data is created and is reused for every
 * later query and bill opening.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

public class RentRuleConfigsPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener {


    public static final String RULETYPE = "ruletype";
    public static final String PRIVATE = "private";
    private static String TREE_ORG = "treeviewap";
    private static final String ENTITY_FCCZZJ = "tcret_rule_fcczzj";

    /**
     * Page cache key for the id of the last organization accepted by treeNodeClick; loadfcczzjrule
     * filters on it and openRuleForm passes it to the bill as orgid.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";

    /**查询前有临时的选择行 权限校验未通过后使用*/
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    /**
     * Page cache key for the selected tab key; afterCreateNewData puts "fcczzjruletab" under the
     * same literal as the default.
     */
    private static final String CURRENT_TAB = "CURRENT_TAB";
    private static final String RULE_TYPE_FCCZZJ = "fcczzj";

    /**
     * Every key here gets a click listener in registerListener, and a click on any of them opens
     * the rule bill.
     */
    private Set<String> fcczzjKeys = new HashSet<>(Arrays.asList("fcczzjruleadd", "fcczzjruleup", "fcczzjruledown",
            "fcczzjrulelabel", "cardflexpanelap1", "cardflexpanelap2", "cardflexpanelap3", "cardflexpanelap4",
            "cardflexpanelap5", "cardflexpanelap6","cardflexpanelap7",
            "fcczzj_image","labelap_modifydate","labelap_jzjt","labelap_taxrate","labelap_enable","labelap_disable"));


    @Override
    public void initialize() {
        TreeView tree = (TreeView) this.getView().getControl(TREE_ORG);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Search sl = (Search) this.getControl("entitysearchap");
        sl.addEnterListener(this::orgSearchListener);
        super.addClickListeners(this.fcczzjKeys.toArray(new String[0]));
        super.addClickListeners("searchbefore", "searchnext");
        super.addItemClickListeners("toolbarap");
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * 组织搜索
     * @param event 搜索框enter事件
     */
    private void orgSearchListener(SearchEnterEvent event) {
        IPageCache pageCache = this.getPageCache();
        // The search works on a serialized copy of the tree kept under the tree key in the page
        // cache; with no copy there is nothing to search, so only a notice is shown.
        String treeCache = pageCache.get(RentRuleConfigsPlugin.TREE_ORG);
        if (treeCache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "RentRuleConfigsPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        // Only the first matching node is checked, even when the text matches several
        // organizations.
        List<TreeNode> nodes = SearchUtil.getList(event.getText(), root);
        if (!nodes.isEmpty()) {
            TreeView treeView = (TreeView) this.getView().getControl(RentRuleConfigsPlugin.TREE_ORG);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodes.get(0).getId());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "RentRuleConfigsPlugin_0", "taxc-tcret", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            this.refreshData();
        }
    }

    private void refreshData() {
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
        // The tree is emptied before it is rebuilt, and checkNode then selects a node again.
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        OrgUtils.buildOrgTree(view, treeView, cache);
        this.checkNode(treeView, cache);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        // The rent rule tab is recorded as current before the tree is built, so treeNodeClick
        // reloads the grid when a node is accepted.
        this.getPageCache().put("CURRENT_TAB", "fcczzjruletab");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The cast fails if the parent passes a non-string rule type; a missing parameter stores
        // null.
        this.getPageCache().put(RULETYPE, (String) customParams.get(RULETYPE));
        OrgUtils.buildOrgTree(view, treeView, cache);
        this.checkNode(treeView, cache);
    }

    private void loadfcczzjrule(String ruleType) {
        // The grid is cleared first so rows of the previously selected organization do not stay in
        // it.
        this.getModel().deleteEntryData("fcczzjentity");
        //只筛选本组织
        QFilter org = new QFilter("org", "=", Long.parseLong(this.getPageCache().get(CURRENT_NODE) == null ? "0" : this.getPageCache().get(CURRENT_NODE)));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        QFilter[] fils;
        fils = new QFilter[]{org, ruleTypeFilter};
        // The rule type is read back per row to choose its colours, and rows are sorted by rule
        // type descending.
        DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_FCCZZJ, "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,leasecontractno.number", fils, "ruletype desc");
        for (DynamicObject rule : rules) {
            int row = this.getModel().createNewEntryRow("fcczzjentity");
            // fcczzjid keeps the rule's primary key in the row; click reads it back to open the
            // selected rule for editing.
            this.getModel().setValue("fcczzjid", rule.get("id"), row);

            // 规则名称
            this.getModel().setValue("fcczzjrulename", rule.getString("name"), row);
            // 修改时间
            this.getModel().setValue("fcczzjmodifydate", rule.get("modifytime"), row);
            // 是否启用
            this.getModel().setValue("fcczzjenable", rule.get("enable"), row);

            // 租赁合同编号
            this.getModel().setValue("taxname", rule.get("leasecontractno.number"), row);
            // 规则类型
            String ruletype = rule.getString("ruletype");
            this.getModel().setValue("fcczzjruletype", ruletype, row);

            this.setBackgroundAndImage(row, "fcczzj", ruletype);
        }
    }

    /**
     * A rule type of "private" gets the warm background and its icon; any other value, null
     * included, gets the blue one. The same map is sent for both the flex panel and the image of
     * the row, so for type "fcczzj" the client gets keys "fcczzj_flex" and "fcczzj_image" on the
     * grid control "fcczzjentity".
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        if (PRIVATE.equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_86_86.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_86_86.png");
        }
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(type + "entity", "setCustomProperties", row, pmap);
    }


    // 选中节点。
    private void checkNode(TreeView treeView, IPageCache cache) {
        // 优先获取上次查询的节点。
        Object orgid = cache.get(CURRENT_NODE);
        // The last accepted node wins; only when it is missing or empty is the orgid custom
        // parameter from the parent form used.
        if (orgid == null || StringUtils.isEmpty((String.valueOf(orgid)))) {
            //获取父界面传递组织
            orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        }

        if (orgid != null) {
            TreeUtils.checkNode(cache, treeView, String.valueOf(orgid));
        } else if (cache.get(CURRENT_NODE) != null && "2".equals(OrgUtils.getOrgStatusById(cache.get(CURRENT_NODE)))) {
            TreeUtils.checkNode(cache, treeView, cache.get(CURRENT_NODE));
        } else {
            DynamicObject org = null;
            // Any failure reading the parent form's org field, for example when there is no parent
            // view, is treated as having no organization.
            try {
                org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            } catch (Exception ee) {
                org = null;
            }
            // The parent form's organization is only checked when its enable value is "1";
            // otherwise the first selectable node is checked.
            if (org != null && "1".equals(org.getString("enable"))) {
                TreeUtils.checkNode(cache, treeView, org.getString("id"));
            } else {
                // 选中第一个可选的节点。
                TreeUtils.checkFirstNode(cache, treeView);
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (this.fcczzjKeys.contains(key)) {
            EntryGrid fcczzjentity = (EntryGrid) this.getControl("fcczzjentity");
            int[] selectRows = fcczzjentity.getSelectRows();
            // Only the first selected grid row counts; with no selection pkid stays null and a new
            // rule is opened.
            Object pkid = selectRows.length > 0 ? this.getModel().getValue("fcczzjid", selectRows[0]) : null;
            // Keys containing "fccz", such as "fcczzjruleadd" or "fcczzj_image", always open a
            // blank rule, while keys like "cardflexpanelap3" or "labelap_enable" open the selected
            // row for editing. For example, a click on "cardflexpanelap3" with a row selected
            // opens that row's rule in EDIT mode.
            if (key.contains("fccz")) {
                pkid = null;
            }
            this.openRuleForm(ENTITY_FCCZZJ, pkid, RULE_TYPE_FCCZZJ);
        }

        if("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = new String[]{"searchbefore", "searchnext"};
            // Moves to the previous or next search match in the tree, using the page cache and the
            // two button keys.
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView) this.getControl(TREE_ORG), btns, TREE_ORG);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        TreeView treeView = (TreeView) this.getView().getControl(TREE_ORG);
        IPageCache cache = this.getPageCache();
        // After the rule bill closes, the tree selection is restored through the same fallback
        // order as on page creation.
        this.checkNode(treeView, cache);
    }

    private void openRuleForm(String formId, Object pkid, String ruletype) {

        // 选中组织的ID
        String orgId = this.getPageCache().get(CURRENT_NODE);
        // 未选中组织时，根据当前点选的节点进行权限校验
        if (StringUtils.isEmpty(orgId)) {
            // With neither an accepted nor a rejected node, the user is asked to pick an
            // organization first.
            if(StringUtils.isEmpty(this.getPageCache().get(CURRENT_TEMP_NODE))) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先在左边组织树上选择组织。",
                        "RentRuleConfigsPlugin_1", "taxc-tcret", new Object[0]));
                return;
            } else {
                String nodeId = this.getPageCache().get(CURRENT_TEMP_NODE);
                // A true result stops the bill from opening. A false result lets it open with an
                // empty orgid, because CURRENT_NODE is still empty.
                boolean check = OrgCheckUtil.check(this.getView(), nodeId, "tcret", "fcscztdsys", "fcscztdsys");
                if(check){
                    return;
                }
            }
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(formId);
        // A null pkid opens the bill in ADDNEW mode; otherwise it opens in EDIT mode on that
        // primary key.
        if (pkid == null) {
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setPkId(pkid);
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", orgId);
        customParams.put(RULETYPE, this.getPageCache().get(RULETYPE));
        showParameter.setCustomParams(customParams);
        // The form id doubles as the callback action id, so closing the bill comes back to
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        IPageCache pageCache = this.getPageCache();
        String current = this.getPageCache().get(CURRENT_NODE);
        TreeView treeView = (TreeView) this.getControl(TREE_ORG);
        // When this check returns true, the tree goes back to the previously accepted node and the
        // clicked id is kept as a temporary node for openRuleForm's check.
        boolean check = OrgCheckUtil.withoutLicenseCheck(this.getView(), nodeId, "tcret", "fcscztdsys");
        if (check) {
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }

        // The node id must parse as a long; organizations not recognised as a tax main
        // organization are rejected and the previous node is kept.
        if(StringUtils.isNotEmpty(nodeId) && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(nodeId)).isSuccess()){
            this.getView().showErrorNotification(ResManager.loadKDString("未审核或不可用的税务组织不可选。",
                    "RentRuleConfigsPlugin_2", "taxc-tcret", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            pageCache.put(CURRENT_TEMP_NODE, nodeId);
            return;
        }
        // Accepting a node drops any earlier rejected node, so openRuleForm no longer falls back
        // to it.
        pageCache.remove(CURRENT_TEMP_NODE);
        pageCache.put(CURRENT_NODE, nodeId);
        //选中标签
        String tab = pageCache.get(CURRENT_TAB);
        if (null != tab && "fcczzjruletab".equals(tab)) {
            this.loadfcczzjrule(this.getPageCache().get(RULETYPE));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // The tab is recorded even when it is not the rent rule tab, so later node clicks only
        // reload the grid while that tab is current.
        this.getPageCache().put(CURRENT_TAB, tabKey);
        if ("fcczzjruletab".equals(tabKey)) {
            this.loadfcczzjrule(this.getPageCache().get(RULETYPE));
        }
    }
}
