package kd.taxc.tcret;

import static kd.taxc.tcret.TestData.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Environmental tax seeds: tax orgs with their environmental tax card, and the pollutant base items. */
public final class HbsTestData {

    private HbsTestData() {
    }

    /** A tax org (bos_org, bastax_taxorg) with an audited tax main record and its environmental tax card. */
    public static long org(String number, long taxOffice, String permit, String pollutantTypes) {
        // The org is enabled so that lookups of usable orgs find it.
        long org = save("bos_org", "number", number, "enable", "1").getLong("id");
        save("bastax_taxorg", "org", org);
        // Status "C" with enable "1" makes the main record audited and usable. The card goes in as
        // a row of its hjbhsentity.
        DynamicObject main = TestData.create("tctb_tax_main", "orgid", org, "taxorg", org, "status", "C", "enable", "1",
                "taxoffice", taxOffice, "actualaddress", "addr-" + number);
        DynamicObject card = main.getDynamicObjectCollection("hjbhsentity").addNew();
        card.set("hjbhs_number", permit);
        card.set("hjbhs_pollutanttype", pollutantTypes);
        SaveServiceHelper.save(new DynamicObject[]{main});
        return org;
    }

    /**
     * A base item (tpo_hbs_bizdef_entry, also seen as a pollutant tree node under the same id) listed
     * under its parent definition (tpo_hbs_bizdef entry_detail).
     */
    public static long item(String parent, String number) {
        DynamicObject def = null;
        // Reuses a stored definition with the parent number, so items under one parent share it.
        // If several match, the last one found wins.
        for (DynamicObject d : MemStore.all("tpo_hbs_bizdef")) {
            if (parent.equals(d.getString("number"))) {
                def = d;
            }
        }
        if (def == null) {
            def = save("tpo_hbs_bizdef", "number", parent);
        }
        long id = save("tpo_hbs_bizdef_entry", "number", number, "bizdef", def.getPkValue()).getLong("id");
        // The tree node takes the entry's id, so the same id resolves both as a base item and as a
        // pollutant node.
        save("tpo_hbs_bizdefen_tree", "id", id, "number", number, "isleaf", "1");
        DynamicObject row = def.getDynamicObjectCollection("entry_detail").addNew();
        row.set("id", id);
        row.set("subnumber", number);
        row.set("projectname", "item-" + number);
        SaveServiceHelper.save(new DynamicObject[]{def});
        return id;
    }

    /** A pollutant name or levy sub-item (tpo_hbs_bizdefen_tree). */
    public static long name(String number, Long parent) {
        // parent may be null, which gives a root node.
        return save("tpo_hbs_bizdefen_tree", "number", number, "isleaf", "1", "parent", parent).getLong("id");
    }

    /** One entry row of the bill (tcret_pollution_basedata.entryentity). */
    public static DynamicObject row(DynamicObject bill, Object... values) {
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        // values are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last name.
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    /** An environmental tax provision share plan of the org that provisions by the given dimensions. */
    public static void sharePlan(long org, String dimensions) {
        // The plan provisions by dimension, so the dimensions given here decide how the plan
        // splits.
        long plan = save("itp_proviston_plan", "enable", "1", "isdimprovision", true, "provisiondimension", dimensions).getLong("id");
        DynamicObject share = TestData.create("itp_proviston_shareplan", "taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        share.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        DynamicObject rule = share.getDynamicObjectCollection("ruleentity").addNew();
        rule.set("taxcategory", BaseTaxCategory.HBS);
        rule.set("rule", plan);
        SaveServiceHelper.save(new DynamicObject[]{share});
    }
}
