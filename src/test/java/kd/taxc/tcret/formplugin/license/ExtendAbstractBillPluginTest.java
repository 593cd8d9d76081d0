/*
 * Checks that the gather dialog form tcret_yhs_sy_tzcj empties its org field and reports why when
 * the licence check refuses the org. The open method passes the fixture's org id as a String
 * custom parameter, and org reads the org field back from the opened model. Each test builds a
 * monthly fixture, opens the dialog, and checks the org field together with the view's messages.
 */
package kd.taxc.tcret.formplugin.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcret.YhsTaxSourceFixture;

/** The licence guard on the gather dialog (a form whose plug-in extends ExtendAbstractBillPlugin). */
public class ExtendAbstractBillPluginTest {

    private static FormView open(YhsTaxSourceFixture f) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_yhs_sy_tzcj");
        // The org id is sent as its decimal String rather than as a long.
        p.setCustomParam("org", String.valueOf(f.org));
        return FormHost.open(p);
    }

    private static DynamicObject org(FormView view) {
        return (DynamicObject) view.getModel().getValue("org");
    }

    @Test
    public void anUnlicensedOrgIsClearedBeforeBinding() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("month");
        FormView view = open(f);
        // The fixture has no licence, so the org field ends up null and the message names the
        // reason.
        assertNull(org(view));
        assertTrue(view.getMessages().toString(), view.getMessages().toString().contains("no licence"));
    }

    @Test
    public void underZeroDeclareOnlyALoggedOutOrgIsCleared() {
        YhsTaxSourceFixture f = new YhsTaxSourceFixture("month");
        // With zero declaring switched on, the same unlicensed fixture keeps its org on the first
        // open.
        f.zeroDeclare(true);
        assertEquals(f.org, org(open(f)).getLong("id"));

        // Disabling the org is what makes the second open clear it, even though zero declaring is
        // still on.
        DynamicObject org = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(f.org, "bos_org");
        // The value "0" in enable, once saved, marks the org as disabled, and the dialog must
        // report it as logged out.
        org.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{org});
        FormView view = open(f);
        assertNull(org(view));
        assertTrue(view.getMessages().toString(), view.getMessages().toString().contains("logged out"));
    }
}
