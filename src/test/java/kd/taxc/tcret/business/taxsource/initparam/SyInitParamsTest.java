/*
 * Checks the business params built for three land VAT declaration types. latyj and latqs params
 * carry the request id and the unit's number, name and address. latwp params carry the id of the
 * previous declaration, picked from tcvat_nsrxx headers the tests save.
 */
package kd.taxc.tcret.business.taxsource.initparam;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.MemStore;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The business parameters of the land VAT declarations, as the declaration framework builds them. */
public class SyInitParamsTest {

    private long org;
    private long unit;

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        unit = save("tdm_tdzzs_clearing_unit", "org", org, "number", "U1", "name", "Unit one", "address", "Road 1").getLong("id");
    }

    /**
     * Builds a request with id 77 for 2024-04-01 to 2024-06-30 and taxlimit season; the id comes
     * back as sbbid.
     */
    private DeclareRequestModel request(String type, long taxsource) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(77L);
        request.setOrgId(org);
        request.setTemplateType(type);
        request.setSkssqq("2024-04-01");
        request.setSkssqz("2024-06-30");
        request.addBusinessValue("taxlimit", "season");
        request.addBusinessValue("taxsourceid", String.valueOf(taxsource));
        return request;
    }

    /**
     * Saves a declaration header of the given type and unit whose period ends on end and returns
     * its id, the value presbbid may name.
     */
    private long nsrxx(String type, long taxsource, String end) {
        return save("tcvat_nsrxx", "org", org, "type", type, "taxsourceid", taxsource, "taxlimit", "season",
                "skssqz", DateUtils.stringToDate(end)).getLong("id");
    }

    @Test
    public void paramsCarryDeclarationUnitAndPreviousDeclaration() {
        Map<String, String> yj = new YjSyInitParams().buildBizParam(request("latyj", unit));
        Map<String, String> qs = new QsSyInitParams().buildBizParam(request("latqs", unit));
        assertEquals("77", yj.get("sbbid"));
        assertEquals(String.valueOf(unit), yj.get("taxsourceid"));
        assertEquals("U1|Unit one|Road 1", yj.get("xmbm") + "|" + yj.get("xmmc") + "|" + yj.get("xmdz"));
        assertEquals("77", qs.get("sbbid"));
        assertEquals("U1|Unit one|Road 1", qs.get("xmbm") + "|" + qs.get("xmmc") + "|" + qs.get("xmdz"));

        // Of these four headers only the 2024-03-31 latwp of this unit is the closest earlier one
        // of the same type and unit: the 2023 one is older, one belongs to unit+1 and one is
        // latyj.
        nsrxx("latwp", unit, "2023-12-31");
        long previous = nsrxx("latwp", unit, "2024-03-31");
        nsrxx("latwp", unit + 1, "2024-03-31");
        nsrxx("latyj", unit, "2024-03-31");
        Map<String, String> wp = new WpSyInitParams().buildBizParam(request("latwp", unit));
        assertEquals("77", wp.get("sbbid"));
        assertEquals(String.valueOf(previous), wp.get("presbbid"));
        // declaredate is today's date as DateUtils formats it.
        assertEquals(DateUtils.format(new java.util.Date()), wp.get("declaredate"));
    }

    @Test
    public void firstDeclarationOrUnknownUnitHasNoPreviousAndNoUnitFields() {
        // A header ending on the request's own end date 2024-06-30 is not taken as previous, so
        // presbbid falls back to "0".
        nsrxx("latwp", unit, "2024-06-30");
        assertEquals("0", new WpSyInitParams().buildBizParam(request("latwp", unit)).get("presbbid"));
        // unit+5 matches no saved unit, so the unit fields stay absent.
        Map<String, String> yj = new YjSyInitParams().buildBizParam(request("latyj", unit + 5));
        assertEquals(null, yj.get("xmbm"));
    }
}
