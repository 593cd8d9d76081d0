/*
 * Sets default filter values on the query list from custom parameters. For operations whose keys
 * are listed under the lat template types, it opens a declaration page in a new main tab.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class SyQueryListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        // Defaults are set only when the list is opened with an orgid parameter.
        if (org != null){
            //设置默认值
            for (FilterColumn filterColumn : filterColumnList) {
                // The organisation name filter takes the orgid value's string form, and continue
                // skips the remaining checks for that column.
                if(filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn){
                    filterColumn.setDefaultValue(org.toString());
                    continue;
                }
                if(filterColumn.getFieldName().equals("skssqq")){
                    // The period filter gets a start and end pair from skssqq and skssqz.
                    filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"),customParams.get("skssqz")});
                }
                if(filterColumn.getFieldName().equals("billstatus")){
                    filterColumn.setDefaultValues(new Object[]{"C"});
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();

        String[] lats = TemplateTypeConstant.getTypeMap().get("lat");
        List<String> typeList = Arrays.asList(lats);
        // The operation key must be among the lat template types and map to a template enum before
        // its declare page is opened.
        if (typeList.contains(operateKey)) {
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(operateKey);
            if (templateEnum != null) {
                PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDeclarePage(), this.getView(), null, this);
            }
        }
    }
}
