/*
 * Queries stamp-duty collection rules for an organization, either rules it owns or rules shared
 * with it through sharing plans, and narrows both by purpose with a substring match. Both queries
 * return the same column set, so callers can handle own and shared rules the same way.
 */
package kd.taxc.tcret.common.utils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 印花税取数规则查询（合同凭证 yshtpz、产权转移书据 cqzysj、资金账簿 zjzb）
 */
public class RuleUtils {

    /**
     * 规则实体名前缀，规则类型简码拼在其后，如 tcsd_rule_yshtpz
     */
    private static final String RULE_ENTITY_PREFIX = "tcsd_rule_";

    private static final String SHARING_PLAN = "tcsd_sharingplan";

    /**
     * 规则行：id、启用状态、税目id、税目编码、征收方式、子目id
     */
    private static final String RULE_FIELDS = "id,enable,taxitem.id as taxitem,taxitem.number as tnumber,taxation,subtaxitem.id as subtaxitem";

    private RuleUtils() {
    }

    /**
     * 组织自有的某类规则
     *
     * @param orgId      组织id
     * @param ruleType   规则类别：private 私有、public 公有
     * @param ruleEntity 规则实体，如 tcsd_rule_yshtpz
     * @param purpose    规则用途，如 nssb（纳税申报）、sjjt（计提）
     */
    public static DynamicObjectCollection getRuleList(String orgId, String ruleType, String ruleEntity, String purpose) {
        // orgId must be numeric text: Long.valueOf throws NumberFormatException for other text and
        // for null.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", ruleType);
        return QueryServiceHelper.query(ruleEntity, RULE_FIELDS, new QFilter[]{orgFilter, ruleTypeFilter, purposeFilter(purpose)});
    }

    /**
     * 通过共享方案共享给组织的某类规则
     *
     * @param orgId    组织id
     * @param type     规则类型简码：yshtpz、cqzysj、zjzb
     * @param purpose  规则用途
     */
    public static Collection<DynamicObject> getPublicRules(String orgId, String type, String purpose) {
        QFilter sharingOrg = new QFilter("orgentity.orgid", "=", Long.valueOf(orgId));
        QFilter sharingType = new QFilter("ruleentity.type", "=", type);
        List<Long> ruleIds = QueryServiceHelper.query(SHARING_PLAN, "ruleentity.ruleid as ruleid",
                new QFilter[]{sharingOrg, sharingType}).stream()
                .map(d -> d.getLong("ruleid")).distinct().collect(Collectors.toList());
        // An empty id list returns early instead of running a query with an empty in-filter.
        if (ruleIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(RULE_ENTITY_PREFIX + type, RULE_FIELDS,
                new QFilter[]{new QFilter("id", "in", ruleIds), purposeFilter(purpose)});
    }

    /**
     * With the like match, a purpose code that is a substring of another purpose code also matches
     * that code.
     */
    private static QFilter purposeFilter(String purpose) {
        // 规则可有多个用途，用途字段包含该用途即可
        return new QFilter("rulepurpose", "like", "%" + purpose + "%");
    }
}
