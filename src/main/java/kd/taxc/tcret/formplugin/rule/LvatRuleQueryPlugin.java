/*
 * Shows a tree of prepayment units for the selected org, each with its sub-building-type children,
 * labelled with rule counts, and filters the rule list by the clicked node. getNodeList loads the
 * clearing units and builds the nodes. It also writes each unit's children (a JSON map of
 * sub-building-type id to name, keyed by the unit id) and a flat JSON list of all child ids under
 * "unitschildlist" into the page cache. loadCard and loadyjAllCard read those entries back, so a
 * tree build must come before any list load. The cache keys "currentnode" and "currentparentnode"
 * record the selection, which the refresh operation and the org or showdisable changes reuse.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcret.business.rule.TdzzsSharingPlanServiceHelper;

/**
 * 分摊规则查询页面
 */
public class LvatRuleQueryPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
	HyperLinkClickListener {
	/**
	 * Field key of the checkbox that, when true, keeps rules whose enable value is not "1" in both
	 * the counts and the list; ORG is the key of the organisation field.
	 */
	private static final String SHOWDISABLE = "showdisable";
	private static final String ORG = "org";

	/**
	 * Routes tree node clicks and hyperlink clicks in the rule list to this plugin's treeNodeClick
	 * and hyperLinkClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("toolbarap");
		TreeView treeView = this.getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
		BillList billlist = this.getView().getControl("billlistap");
		billlist.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The default org is written to the model and read back as a DynamicObject so the first
		// tree is built for it, with disabled rules hidden.
		this.getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		createTree(org, false);
	}

	//实例化tree
	private void createTree(DynamicObject org, boolean showdisable) {
		// getNodeList always appends the root, so the list is never empty and the tree is always
		// rebuilt here.
		List<TreeNode> nodeList = getNodeList(org, showdisable);
		TreeView treeView = this.getView().getControl("treeviewap");
		IPageCache cache = this.getPageCache();
		if (nodeList.size() > 0) {
			// Existing nodes are removed first so that nodes of a previous org do not stay in the
			// tree.
			treeView.deleteAllNodes();
			TreeUtils.build(treeView, nodeList, cache, false);
			TreeUtils.expand(treeView, cache, 1);
			// The root (node "0") is the last node of the list: it is focused and its rules listed.
			treeView.focusNode(nodeList.get(nodeList.size() - 1));
			refreshRules("0", "");
			this.getPageCache().put("currentnode", nodeList.get(nodeList.size() - 1).getId());
		}
	}

	/**
	 * 重建树并聚焦到当前节点
	 */
	private void createTreeCache(DynamicObject org, boolean showdisable, String currentnode) {
		TreeView treeView = this.getView().getControl("treeviewap");
		List<TreeNode> nodeList = getNodeList(org, showdisable);
		// An empty TreeNode is focused when currentnode matches no rebuilt node, for example when
		// it is null or that node is gone after the rebuild; if several ids match, the last one
		// wins.
		TreeNode foucsnode = new TreeNode();

		for (TreeNode node : nodeList) {
			if (node.getId().equals(currentnode)) {
				foucsnode = node;
			}
		}

		IPageCache cache = this.getPageCache();
		TreeUtils.build(treeView, nodeList, cache, false);
		TreeUtils.expand(treeView, cache, 1);
		treeView.focusNode(foucsnode);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		BillList billlist = this.getView().getControl("billlistap");
		ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
		// The rule is reloaded by the selected row's primary key; if it is not found, no form
		// opens.
		DynamicObject rule = TdzzsSharingPlanServiceHelper.queryRuleById(row.getPrimaryKeyValue());
		if (rule != null) {
			// The rule type picks the form to open (see setParms), and the rule's own id is passed
			// as the primary key to show it.
			BaseShowParameter param = setParms(rule.getString("ruletype"));
			param.setPkId(row.getPrimaryKeyValue());
			this.getView().showForm(param);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		//现在只有一个树，所以可以直接用getsource
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "treeviewap")) {
			String id = (String) evt.getNodeId();
			String parentid = (String) evt.getParentNodeId();
			// Both ids are kept so a later refresh or field change can reload the list for the
			// same node.
			this.getPageCache().put("currentnode", id);
			this.getPageCache().put("currentparentnode", parentid);
			refreshRules(id, parentid);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
		String name = e.getProperty().getName();
		if (ORG.equals(name) || SHOWDISABLE.equals(name)) {
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			// Rebuilding the tree focuses the root and caches it as the current node, so the
			// refresh below lists the root's rules too. Unboxing showdisable throws if the field
			// value is null.
			createTree(org, showdisable);
			// After createTree, currentnode is "0", while currentparentnode still holds the parent
			// from the last click; refreshRules ignores the parent when the node is "0".
			String currentnode = this.getPageCache().get("currentnode");
			String currentparentnode = this.getPageCache().get("currentparentnode");
			this.getView().updateView();
			refreshRules(currentnode, currentparentnode);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only the "refresh" operation rebuilds the tree. It recomputes the counts but keeps focus
		// on the cached node, then reloads that node's rules.
		if (afterDoOperationEventArgs.getOperateKey().equals("refresh")) {
			Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
			DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
			String currentnode = this.getPageCache().get("currentnode");
			String currentparentnode = this.getPageCache().get("currentparentnode");
			createTreeCache(org, showdisable, currentnode);
			refreshRules(currentnode, currentparentnode);
		}
	}

	/**
	 * 根据节点刷新数据
	 */
	private void refreshRules(String nodeid, String parentnodeid) {
		Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
		if ("0".equals(nodeid)) {
			loadyjAllCard(showdisable);
		} else {
			loadCard(nodeid, parentnodeid, showdisable);
		}
	}

	/**
	 * 加载预缴根节点的卡片
	 *
	 * @param showdisable
	 */
	private void loadyjAllCard(boolean showdisable) {
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		BillList list = this.getView().getControl("billlistap");
		FilterParameter filterParameter = new FilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		// Same unit criteria as getNodeList (status "C", phase number "LVAT-sblx-01"), with 0 used
		// as the org id when no org is selected.
		QFilter pfilter1 = new QFilter("org", QCP.equals, org == null ? 0L : org.getLong("id"));
		QFilter pfilter2 = new QFilter("status", QCP.equals, "C");
		QFilter pfilter3 = new QFilter("phase.number", QCP.equals, "LVAT-sblx-01");
		DynamicObject[] units = BusinessDataServiceHelper.load("tdm_tdzzs_clearing_unit", "id,taxproject.name,prepaymentinfo", new QFilter[]{pfilter1, pfilter2, pfilter3});
		List<Long> unitids = Arrays.stream(units).map(p -> p.getLong("id")).collect(Collectors.toList());
		QFilter qFilter1 = new QFilter("yjxm", "in", unitids);
		List<Long> allFxlxzmids = new ArrayList<>();
		// The flat child-id list cached by getNodeList; without it the sub-building-type filter
		// below gets an empty list.
		String allChildlist = this.getPageCache().get("unitschildlist");
		if (allChildlist != null) {
			allFxlxzmids = (List<Long>) SerializationUtils.fromJsonStringToList(allChildlist, Long.class);
		}
		QFilter orgFilter = new QFilter("orgentity.orgid", QCP.equals, org == null ? 0L : org.getLong("id"));
		QFilter prepayFilter = new QFilter("prepayentity.prepayid", QCP.in, unitids);
		QFilter fclxzmFilter = new QFilter("fclxzmentity.fclxzmid", QCP.in, allFxlxzmids);
		// Sharing records for this org, any loaded unit and any cached sub-building type give the
		// rule ids shared into these units.
		DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcret_tdzzs_share", "ruleentity.ruleid as ruleid", new QFilter[]{orgFilter, prepayFilter, fclxzmFilter});
		List<Long> ruleids = sharingRules.stream().map(a -> a.getLong("ruleid")).collect(Collectors.toList());

		QFilter qFilter2 = new QFilter("id", "in", ruleids);
		QFilter qFilter3 = new QFilter("enable", "in", "1");

		// A rule is listed if its yjxm is one of the units or if its id was found through the
		// sharing records; the enable filter is added as a separate entry alongside this OR.
		qFilters.add(qFilter1.or(qFilter2));

		if (!showdisable) {
			qFilters.add(qFilter3);
		}

		list.setQueryFilterParameter(filterParameter);
		list.clearSelection();
		this.getView().updateView("billlistap");
	}

	/**
	 * 加载卡片
	 */
	private void loadCard(String nodeid, String parentnodeid, boolean showdisable) {
		DynamicObject org = (DynamicObject) this.getView().getModel().getValue(ORG);
		BillList list = this.getView().getControl("billlistap");
		FilterParameter filterParameter = new FilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// With no org, the list filter is left unchanged.
		if (org != null) {
			// A parent of "0" means nodeid is a unit id, so its children come from the map cached
			// under that id; Long.valueOf throws if the id is not numeric.
			if ("0".equals(parentnodeid)) {
				Set<Long> fxlxzmids = new HashSet<>();
				String schildlist = this.getPageCache().get(nodeid);
				if (schildlist != null) {
					Map<String, Object> childlist = (Map<String, Object>) SerializationUtils.fromJsonString(schildlist, Map.class);
					fxlxzmids = childlist.keySet().stream().map(a -> Long.valueOf(a)).collect(Collectors.toSet());
				}
				QFilter qFilter1 = new QFilter("orgentity.orgid", QCP.equals, org.get("id"));
				QFilter qFilter2 = new QFilter("prepayentity.prepayid", QCP.equals, Long.valueOf(nodeid));
				QFilter qFilter3 = new QFilter("fclxzmentity.fclxzmid", QCP.in, fxlxzmids);
				DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcret_tdzzs_share", "ruleentity.ruleid as ruleid", new QFilter[]{qFilter1, qFilter2, qFilter3});
				List<Long> ruleids = sharingRules.stream().map(a -> a.getLong("ruleid")).collect(Collectors.toList());

				QFilter qFilter4 = new QFilter("org", QCP.equals, org.get("id"));
				QFilter qFilter5 = new QFilter("ruletype", QCP.equals, "private");
				QFilter qFilter6 = new QFilter("enable", "in", "1");
				QFilter qFilter7 = new QFilter("id", "in", ruleids);

				QFilter qFilter8 = new QFilter("yjxm", QCP.equals, Long.valueOf(nodeid));
				// Grouped as ((org AND private AND yjxm = unit) OR id in ruleids). For example, a
				// shared rule of another org still appears through ruleids.
				qFilters.add(qFilter4.and(qFilter5).and(qFilter8).or(qFilter7));

				if (!showdisable) {
					qFilters.add(qFilter6);
				}

			} else if (StringUtils.isNotBlank(parentnodeid)) {
				//地产企业个人/协同分摊规则
				QFilter qFilter1 = new QFilter("orgentity.orgid", QCP.equals, org.get("id"));
				QFilter qFilter2 = new QFilter("prepayentity.prepayid", QCP.equals, Long.valueOf(parentnodeid));
				QFilter qFilter3 = new QFilter("fclxzmentity.fclxzmid", QCP.equals, Long.valueOf(nodeid));
				DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcret_tdzzs_share", "ruleentity.ruleid as ruleid", new QFilter[]{qFilter1, qFilter2, qFilter3});
				List<Long> ruleids = sharingRules.stream().map(a -> a.getLong("ruleid")).collect(Collectors.toList());

				QFilter qFilter4 = new QFilter("org", QCP.equals, org == null ? 0L : org.getLong("id"));
				QFilter qFilter5 = new QFilter("ruletype", QCP.equals, "private");
				QFilter qFilter6 = new QFilter("enable", "in", "1");
				QFilter qFilter7 = new QFilter("id", "in", ruleids);

				QFilter qFilter8 = new QFilter("yjxm", QCP.equals, Long.valueOf(parentnodeid));
				QFilter qFilter9 = new QFilter("subbuildingtype", QCP.equals, Long.valueOf(nodeid));
				// Same shape as the unit case, with the private branch also restricted to this
				// sub-building type: ((org AND private AND yjxm AND subbuildingtype) OR id in
				// ruleids).
				qFilters.add(qFilter4.and(qFilter5).and(qFilter8).and(qFilter9).or(qFilter7));

				if (!showdisable) {
					qFilters.add(qFilter6);
				}
			}
			list.setQueryFilterParameter(filterParameter);
			list.clearSelection();
			this.getView().updateView("billlistap");
		}
	}

	/**
	 * Returns the rules counted for one sub-building type of one unit, using the same match as
	 * loadCard's child branch. When disabled rules are hidden, enable = "1" is placed inside both
	 * OR branches, not beside them. With no org it returns an empty collection.
	 */
	private static DynamicObjectCollection getrules(Long fclxzmid, DynamicObject org, boolean showdisable, Long prepayid) {
		DynamicObjectCollection rules = new DynamicObjectCollection();
		ArrayList<Long> ruleids = new ArrayList<>();
		if (null != org) {
			QFilter qFilter1 = new QFilter("orgentity.orgid", QCP.equals, org.get("id"));
			QFilter qFilter2 = new QFilter("prepayentity.prepayid", QCP.equals, prepayid);
			QFilter qFilter3 = new QFilter("fclxzmentity.fclxzmid", QCP.equals, fclxzmid);
			DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcret_tdzzs_share", "id,ruleentity.ruleid as ruleid", new QFilter[]{qFilter1, qFilter2, qFilter3});
			for (DynamicObject sharingRule : sharingRules) {
				Long ruleid = sharingRule.getLong("ruleid");
				ruleids.add(ruleid);
			}
			QFilter qFilter4 = new QFilter("org", QCP.equals, org.get("id"));
			QFilter qFilter5 = new QFilter("ruletype", QCP.equals, "private");
			QFilter qFilter6 = new QFilter("enable", QCP.equals, "1");
			QFilter qFilter7 = new QFilter("id", "in", ruleids);

			QFilter qFilter8 = new QFilter("yjxm", QCP.equals, prepayid);
			QFilter qFilter9 = new QFilter("subbuildingtype", QCP.equals, fclxzmid);
			if (showdisable) {
				// showdisable true: rules of either branch are returned whatever their enable
				// value.
				QFilter[] allfilter = {qFilter4.and(qFilter5).and(qFilter8).and(qFilter9).or(qFilter7)};
				DynamicObjectCollection rule = QueryServiceHelper.query("tcret_lvat_rule", "id,enable,ruletype,name,modifytime", allfilter);
				rules.addAll(rule);
			} else {
				QFilter[] enalbefilter = {qFilter4.and(qFilter5).and(qFilter6).and(qFilter8).and(qFilter9).or(qFilter7.and(qFilter6))};
				DynamicObjectCollection rule = QueryServiceHelper.query("tcret_lvat_rule", "id,enable,ruletype,name,modifytime", enalbefilter);
				rules.addAll(rule);
			}
		}
		return rules;
	}

	/**
	 * 构建预缴项目树节点，并缓存各清算单位的子节点
	 */
	public List<TreeNode> getNodeList(DynamicObject org, boolean showdisable) {
		List<TreeNode> nodeList = new ArrayList<>();
		DynamicObjectCollection collection = new DynamicObjectCollection();
		HashMap<String, String> typemap = new HashMap<>();
		int sumroot = 0;
		TreeNode root = new TreeNode();
		root.setId("0");
		QFilter pfilter1 = new QFilter("org", QCP.equals, org == null ? 0L : org.get("id"));
		QFilter pfilter2 = new QFilter("status", QCP.equals, "C");
		QFilter pfilter3 = new QFilter("phase.number", QCP.equals, "LVAT-sblx-01");
		DynamicObject[] units = TdzzsSharingPlanServiceHelper.queryUnits(new QFilter[]{pfilter1, pfilter2, pfilter3});
		List<Long> unitslist = new ArrayList<>();
		for (DynamicObject unit : units) {
			String unitId = unit.getString("id");
			DynamicObjectCollection prepaymentinfo = unit.getDynamicObjectCollection("prepaymentinfo");
			// Entries without a sub-building type are skipped. This list is not deduplicated, so a
			// type repeated in one unit appears more than once in "unitschildlist".
			List<Long> subBuildingTypeId = prepaymentinfo.stream().filter(p -> p.getDynamicObject("subbuildingtype") != null).map(p -> p.getDynamicObject("subbuildingtype").getLong("id")).collect(Collectors.toList());
			// A type repeated within one unit keeps the first name seen, so each child id occurs
			// once per unit.
			Map<String, Object> idMap = (Map) prepaymentinfo.stream().filter(p -> p.getDynamicObject("subbuildingtype") != null).collect(Collectors.toMap(a -> a.getDynamicObject("subbuildingtype").getString("id"), b -> b.getDynamicObject("subbuildingtype").getString("name"), (m, n) -> m));
			unitslist.addAll(subBuildingTypeId);
			String unitchildlist = SerializationUtils.toJsonString(idMap);
			// Keyed by the unit id string, which is also the tree node id; loadCard looks up
			// children by nodeid with this same key.
			this.getPageCache().put(unitId, unitchildlist);
		}
		String unitschildlist = SerializationUtils.toJsonString(unitslist);
		this.getPageCache().put("unitschildlist", unitschildlist);
		collection.addAll(Arrays.asList(units));
		for (DynamicObject entry : collection) {
			int sumchild = 0;
			String Id = entry.getString("id");
			String name = entry.getString("taxproject.name");
			final String parentid = "0";
			TreeNode leftRoot = new TreeNode();
			leftRoot.setParentid(parentid);
			leftRoot.setId(Id);
			String schildlist = this.getPageCache().get(Id);
			if (schildlist != null) {
				Map<String, Object> childlist = (Map<String, Object>) SerializationUtils.fromJsonString(schildlist, Map.class);
				for (Map.Entry<String, Object> child : childlist.entrySet()) {
					TreeNode childRoot = new TreeNode();
					// Each child label shows its own rule count, for example "Type A(3)".
					int childnum = getrules(Long.valueOf(child.getKey()), org, showdisable, entry.getLong("id")).size();
					sumchild += childnum;
					childRoot.setParentid(Id);
					childRoot.setId(child.getKey());
					childRoot.setText(child.getValue() + "(" + childnum + ")");
					nodeList.add(childRoot);
				}
				// A unit label shows the sum of its children's counts. Children counted 3 and 2
				// give "Name(5)", and the root label adds up these sums over all units.
				leftRoot.setText(name + "(" + sumchild + ")");
				nodeList.add(leftRoot);
				sumroot += sumchild;
			}
		}
		// The root is appended last, after all unit and child nodes.
		root.setText(String.format(ResManager.loadKDString("预缴项目(%s)", "LvatRuleQueryPlugin_0", "taxc-tcret", new Object[0]), Integer.valueOf(sumroot)));
		nodeList.add(root);
		this.getPageCache().put("typemap", SerializationUtils.toJsonString(typemap));
		return nodeList;
	}

	/**
	 * 根据分摊规则类型得到参数
	 *
	 * @return BaseShowParameter
	 */
	private BaseShowParameter setParms(String ruletype) {
		BaseShowParameter param = new BaseShowParameter();
		Map<String, Object> customParams = new HashMap();
		customParams.put("ruletype", ruletype);
		param.setFormId("private".equals(ruletype) ? "tcret_lvat_rule" : "tcret_lvat_rule_inf");
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return param;
	}
}
