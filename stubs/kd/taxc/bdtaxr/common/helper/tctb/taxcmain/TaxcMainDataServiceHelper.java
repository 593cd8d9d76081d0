// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax main record of an org ({@value #ENTITY}): fields {@code orgid} and {@code taxorg} (both
 * the org, bos_org), {@code status} ("C" = audited), {@code enable} ("1" = usable), {@code taxoffice}
 * (bastax_taxorgan), {@code registertime}, {@code registertype}, {@code actualaddress}, and the tax
 * cards as entries: {@code yhsentity} (stamp tax) and {@code hjbhsentity} (environmental tax).
 * A tax card is enabled when the usable record has rows in its entry. The taxpayer flag is
 * {@code istaxpayer} of the org's tax org record (bastax_taxorg, by {@code org}).
 */
public class TaxcMainDataServiceHelper {
    public static final String ENTITY = "tctb_tax_main";
    private static final String TAXORG = "bastax_taxorg";

    private static List<DynamicObject> load(QFilter filter) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter})));
    }

    private static DynamicObject one(Long orgId) {
        if (orgId == null) {
            return null;
        }
        List<DynamicObject> list = load(new QFilter("orgid", "=", orgId));
        return list.isEmpty() ? null : list.get(0);
    }

    private static boolean usable(DynamicObject main) {
        return main != null && "C".equals(main.getString("status")) && "1".equals(main.getString("enable"));
    }

    private static List<DynamicObject> usableOf(List<Long> orgIds) {
        List<DynamicObject> out = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return out;
        }
        for (DynamicObject main : load(new QFilter("orgid", "in", orgIds))) {
            if (usable(main)) {
                out.add(main);
            }
        }
        return out;
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        DynamicObject main = one(orgId);
        return main == null ? TaxResult.fail("no tax main record for org " + orgId) : TaxResult.ok(main);
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> list = load(new QFilter("orgid.number", "=", orgNumber));
        return list.isEmpty() ? TaxResult.<DynamicObject>fail("no tax main record for org number " + orgNumber)
                : TaxResult.ok(list.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(usableOf(orgIds));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        return TaxResult.ok(withCard(orgIds, "yhsentity"));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainHjbhsByOrgId(List<Long> orgIds) {
        return TaxResult.ok(withCard(orgIds, "hjbhsentity"));
    }

    private static List<DynamicObject> withCard(List<Long> orgIds, String card) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject main : usableOf(orgIds)) {
            if (!main.getDynamicObjectCollection(card).isEmpty()) {
                out.add(main);
            }
        }
        return out;
    }

    public static TaxResult<Boolean> isTaxcMainYhsEnableByOrgId(Long orgId) {
        return TaxResult.ok(!withCard(single(orgId), "yhsentity").isEmpty());
    }

    public static TaxResult<Boolean> isTaxcMainHjbhsEnableByOrgId(Long orgId) {
        return TaxResult.ok(!withCard(single(orgId), "hjbhsentity").isEmpty());
    }

    private static List<Long> single(Long orgId) {
        List<Long> list = new ArrayList<>();
        if (orgId != null) {
            list.add(orgId);
        }
        return list;
    }

    /** Succeeds (data = the record) when the org's tax main record is audited and usable. */
    public static TaxResult<DynamicObject> isTaxcMainByOrgId(Long orgId) {
        DynamicObject main = one(orgId);
        if (!usable(main)) {
            return TaxResult.fail("the tax main record of org " + orgId + " is missing, not audited or not usable");
        }
        return TaxResult.ok(main);
    }

    /** Succeeds for an org with a usable tax main record; data tells whether the org is a taxpayer. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        if (!usable(one(orgId))) {
            return TaxResult.fail("the tax main record of org " + orgId + " is missing, not audited or not usable");
        }
        DynamicObject taxOrg = QueryServiceHelper.queryOne(TAXORG, "istaxpayer", new QFilter[]{new QFilter("org", "=", orgId)});
        return TaxResult.ok(taxOrg != null && taxOrg.getBoolean("istaxpayer"));
    }

    /** The org ids of all usable tax main records. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (DynamicObject main : load(new QFilter("status", "=", "C"))) {
            if (usable(main)) {
                ids.add(main.getLong("orgid.id"));
            }
        }
        return TaxResult.ok(new ArrayList<>(ids));
    }
}
