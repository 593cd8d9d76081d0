/*
 * Checks whether any of the given declare items already sits on a declaration form for the engine
 * model's organisation and tax office. For each item it builds a filter on the entry rows' tax
 * type and period start and end dates. It then queries the saved entity and its _tp counterpart,
 * returning true at the first match; false comes only after every item misses, so an empty list
 * gives false.
 */
package kd.taxc.tcret.business.declare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 生成申报表请求的校验
 */
public class RequestValidator {

    private static final String TCRET_DECLARE_MAIN = "tcret_declare_main";

    private RequestValidator() {
    }

    /**
     * 组织在该主管税务机关下，是否已有申报表包含这些申报项目（同税种、同所属期）。
     * 合并申报时 declareItems 为全部项目，否则为一个申报类别的项目；任一项目已申报即返回 true。
     * 已保存的申报表与编辑中（生成后尚未保存，在临时表 _tp 中）的申报表都算。
     */
    public static boolean checkDeclareItemsExists(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItems) {
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(engineModel.getOrgId()));
        String taxoffice = (String) engineModel.getValue("taxoffice");
        // The tax office filter is built only when taxoffice is a non-empty string of digits;
        // otherwise the middle slot of the filter array holds null.
        QFilter taxofficeFilter = isNumber(taxoffice) ? new QFilter("taxauthority", "=", Long.valueOf(taxoffice)) : null;
        for (DynamicObject item : declareItems) {
            QFilter itemFilter = new QFilter("entryentity.taxtype", "=", item.getString("taxtype"))
                    .and(new QFilter("entryentity.skssqq", "=", item.getDate("skssqq")))
                    .and(new QFilter("entryentity.skssqz", "=", item.getDate("skssqz")));
            QFilter[] filters = {orgFilter, taxofficeFilter, itemFilter};
            // The _tp entity is queried only when the saved entity has no match, because || stops
            // at the first true.
            if (QueryServiceHelper.exists(TCRET_DECLARE_MAIN, filters) || QueryServiceHelper.exists(TCRET_DECLARE_MAIN + "_tp", filters)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNumber(String text) {
        // Example: "1001" gives true, while null, "" and "10a1" give false; the null check must
        // come first so isEmpty is never called on null.
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }
}
