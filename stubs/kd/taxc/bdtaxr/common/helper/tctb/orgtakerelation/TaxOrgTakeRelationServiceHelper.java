// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.Date;
import java.util.List;

/** The accounting orgs related to tax orgs in a period (the relations of OrgRelationDataServiceHelper). */
public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date from, Date to) {
        return kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgIds, from, to);
    }
}
