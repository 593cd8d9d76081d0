/*
 * Tests the filters that the tax source bill sets on its F7 pickers. The fixture, built for
 * monthly cards, supplies the org and two tax items. The org is put in the request context before
 * the bill opens and is reset after each test. f7 sets declaretype and the tax period on the bill
 * before opening a picker, and offers applies the picker's list filter to a stored row.
 */
package kd.taxc.tcret.business.taxsource;

import static kd.taxc.tcret.YhsTaxSourceFixture.date;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.TestData;
import kd.taxc.tcret.YhsTaxSourceFixture;

/** The F7 filters of the tax source bill, as its pickers open. */
public class BeforeF7FilterHelperTest {
    private YhsTaxSourceFixture f;
    private FormView bill;

    @Before
    public void seed() {
        f = new YhsTaxSourceFixture("month");
        RequestContext.get().setOrgId(f.org);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcret_yhs_tax_source_info");
        bill = FormHost.open(p);
    }

    /**
     * Opens the picker with row index -1, as for a header field. The returned event tells whether
     * the picker was cancelled and carries its filter.
     */
    private BeforeF7SelectEvent f7(String field, String declaretype, String q, String z) {
        bill.getModel().setValue("declaretype", declaretype);
        bill.getModel().setValue("skssqq", date(q));
        bill.getModel().setValue("skssqz", date(z));
        return ((BasedataEdit) bill.getControl(field)).openF7(-1);
    }

    private static boolean offers(BeforeF7SelectEvent evt, String entity, long id) {
        QFilter filter = evt.getFormShowParameter().getListFilterParameter().getFilter();
        return filter.test(MemStore.load(entity, id));
    }

    @After
    public void leaveTheOrg() {
        RequestContext.get().setOrgId(0L);
    }

    @Test
    public void periodicItemsComeFromTheCardOfThePeriod() {
        // An item that is not on the fixture's card, used to show that the filter excludes it.
        long other = TestData.save("tpo_tcsd_taxrateentry", "number", "01003").getLong("id");
        BeforeF7SelectEvent evt = f7("taxitem", "aqsb", "2026-01-01", "2026-01-31");
        assertFalse(evt.isCancel());
        assertTrue(offers(evt, "tpo_tcsd_taxrateentry", f.item1) && offers(evt, "tpo_tcsd_taxrateentry", f.item2));
        assertFalse(offers(evt, "tpo_tcsd_taxrateentry", other));

        // the cards are monthly: a quarter has no items, and the picker does not open
        assertTrue(f7("taxitem", "aqsb", "2026-01-01", "2026-03-31").isCancel());
        // The last message names the org, Org One.
        assertTrue(bill.getMessages().get(bill.getMessages().size() - 1).contains("Org One"));
    }

    @Test
    public void perTimeItemsDependOnTheVersionDateAndSubItemsOnTheItem() {
        long old = TestData.save("tpo_tcsd_taxrateentry", "number", "001").getLong("id");
        // For per-time sources, the first filter depends on the date: item 001 passes it on
        // 2022-03-01 but not on 2023-03-01.
        BeforeF7SelectEvent before = f7("taxitem", "acsb", "2022-03-01", "2022-03-01");
        assertTrue(before.getFormShowParameter().getListFilterParameter().getQFilters().get(0).test(MemStore.load("tpo_tcsd_taxrateentry", old)));
        BeforeF7SelectEvent after = f7("taxitem", "acsb", "2023-03-01", "2023-03-01");
        assertFalse(after.getFormShowParameter().getListFilterParameter().getQFilters().get(0).test(MemStore.load("tpo_tcsd_taxrateentry", old)));

        // No tax item is set on the bill, so the sub-item picker is cancelled.
        assertTrue(((BasedataEdit) bill.getControl("subtaxitem")).openF7(-1).isCancel());
    }
}
