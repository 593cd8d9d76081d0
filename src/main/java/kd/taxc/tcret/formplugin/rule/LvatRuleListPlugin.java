/*
 * Narrows a list to the rule type passed in its show parameters under the key ruletype, and passes
 * that same value on to each bill form opened from the list. setFilter adds the row filter, while
 * filterContainerInit and beforeCreateListColumns hide the yjxm.name filter field and column when
 * the type is "public".
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class LvatRuleListPlugin extends AbstractListPlugin {

	private static final String RULETYPE = "ruletype";
	
	/**
	 * 通用/适用类型
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The null check comes after the super call, so the base class still sees a null event.
		if(null == e)
			return;
		Map<String, Object> listCustomParams = this.getView().getFormShowParameter().getCustomParams();
		// With no ruletype parameter, no filter is added and rows of every type are listed.
		if(listCustomParams.get(RULETYPE) != null){
			List<QFilter> qFilterList = e.getQFilters();
			qFilterList.add(new QFilter(RULETYPE, QCP.equals, listCustomParams.get(RULETYPE)));
		}

	}
	
	@Override
	 public void filterContainerInit(FilterContainerInitArgs args) {
	    Object ruletype = getView().getFormShowParameter().getCustomParam("ruletype");
	    List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
	    if ("public".equals(ruletype)) {
	      // Only the scheme filter columns are pruned here, while the list column is dropped
	      // separately in beforeCreateListColumns.
	      schemeColumnList.removeIf(p -> "yjxm.name".equals(p.getFieldName()));
	    }
	  }
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		Object ruletype = this.getView().getFormShowParameter().getCustomParam("ruletype");
		if ("public".equals(ruletype)) {
			List<IListColumn> listColumns = args.getListColumns();
			// The list is rebuilt and set back rather than edited in place, keeping every column
			// except yjxm.name in its order.
			List<IListColumn> collect = listColumns.stream().filter(c->!"yjxm.name".equals(c.getListFieldKey())).collect(Collectors.toList());
			args.setListColumns(collect);
		}

	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Forwarding ruletype before the form opens lets the edit form preset the field on a new
		// record.
		e.getParameter().setCustomParam(RULETYPE, (String)this.getView().getFormShowParameter().getCustomParams().get(RULETYPE));
		super.beforeShowBill(e);
	}
}
