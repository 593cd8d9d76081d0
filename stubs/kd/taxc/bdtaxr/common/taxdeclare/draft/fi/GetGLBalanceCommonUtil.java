// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

/**
 * General-ledger fetching: the org's accounts (bd_accountview by {@code org}, keyed by number)
 * and the rows of a ledger entity (gl_voucher, gl_balance: account field {@code account}).
 */
public class GetGLBalanceCommonUtil {
    public static Map<String, BdAccountVO> create(Long orgId) {
        Map<String, BdAccountVO> accounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "number",
                new QFilter[]{new QFilter("org", "=", orgId)})) {
            accounts.put(row.getString("number"), new BdAccountVO());
        }
        return accounts;
    }

    /** On a ledger entity the rule's condition is narrowed to the org's accounts; other entities keep it. */
    public static QFilter parseQFilter(Long orgId, String entity, QFilter filter, Map<String, BdAccountVO> accounts) {
        if (filter == null || accounts == null || accounts.isEmpty() || !entity.startsWith("gl_")) {
            return filter;
        }
        return filter.and(new QFilter("account.number", "in", accounts.keySet()));
    }

    /**
     * The rows of a balance fetch. The period of the fetch (opening: before the start, closing: up
     * to the end) is already in the filters (RuleFilterService.setRuleConfigTimeFilter).
     */
    public static DynamicObjectCollection queryAccountingList(String entity, String select, String advancedconf, String amountField,
            String startDate, String endDate, List<QFilter> filters) {
        return QueryServiceHelper.query(entity, select, filters.toArray(new QFilter[0]));
    }
}
