/*
 * Checks the tax source type dialog in both ways it can close. With OK, the dialog returns a map
 * holding the form id of the list for the chosen radio value together with the orgid passed in.
 * With a plain close, the returned parameters carry no formId.
 */
package kd.taxc.tcret.formplugin.taxsource.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;

public class HbsTaxSourceTypeSelectPluginTest {

    @Before
    public void reset() {
        // The dialog needs no stored data, so the store only needs clearing.
        MemStore.clear();
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hbs_source_info_dialog");
        p.setCustomParam("orgid", "1");
        return FormHost.open(p);
    }

    @Test
    public void chosenTypeReturnsTheFormIdOfItsTaxSourceList() {
        FormView view = open();
        view.getModel().setValue("radiogroupfield", "hbsgtaq");
        ((Button) view.getControl("btnok")).click();

        assertTrue(view.isClosed());
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        // The chosen value hbsgtaq maps to this list form id, and the orgid "1" passed in comes
        // back unchanged.
        assertEquals("tdm_solid_waste_info", data.get("formId"));
        assertEquals("1", data.get("orgid"));
    }

    @Test
    public void closingWithoutOkReturnsTheParamsWithoutFormId() {
        FormView view = open();
        view.getModel().setValue("radiogroupfield", "hbsaq");
        view.close();

        assertTrue(view.isClosed());
        assertFalse(((Map<?, ?>) view.getReturnData()).containsKey("formId"));
    }
}
