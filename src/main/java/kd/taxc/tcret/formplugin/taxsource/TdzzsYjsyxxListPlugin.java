/*
 * When the list is opened with an orgid custom param, pre-fills the common filter defaults:
 * org.name gets the orgid value as text, startdate gets skssqq and skssqz as its two values, and
 * billstatus gets "C". Without orgid, no default is set.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 列表插件，按传入参数设置过滤条件默认值
 */
public class TdzzsYjsyxxListPlugin extends AbstractListPlugin {
	

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        if(org != null){
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for(FilterColumn filterColumn : filterColumnList){
                // The org.name default is set only on CommonFilterColumn instances; billstatus is
                // checked on every column, apart from the first two tests.
                if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                    filterColumn.setDefaultValue(org.toString());
                } else if (filterColumn.getFieldName().equals("startdate")) {
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"),customParams.get("skssqz")});
                }if (filterColumn.getFieldName().equals("billstatus")) {
                    filterColumn.setDefaultValues(new Object[]{"C"});
                }

            }
        }
    }
}
