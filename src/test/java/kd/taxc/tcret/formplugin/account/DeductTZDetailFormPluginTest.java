/*
 * Opens the rent adjustment dialog tcret_deduct_tzdetail from a tcret_house_rental_info view and
 * checks its cards, totals, saving and what is passed back. seed() saves three account rows for
 * serial 77 and rent 900, two for rule r1 and one for rule r2. It also saves a 999 row for serial
 * 78 and rent 901, which must stay out of every total. open() sends the org, period, serial and
 * rent as custom parameters. After a save the dialog writes tcret_adjust_detail rows and puts
 * adjustsumamount and flags into the opener's show parameter.
 */
package kd.taxc.tcret.formplugin.account;

import static kd.taxc.tcret.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.FormHost;
import kd.bos.host.MemStore;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The rent adjustment dialog: a card per rule of the collected rent and a manual card. */
public class DeductTZDetailFormPluginTest {

    /**
     * Id of the seeded org, sent to the dialog as orgid.
     */
    private long org;
    /**
     * Rule with two account rows, 100 and 50, so its card amount is 150.
     */
    private long r1;
    private long r2;
    /**
     * View the dialog is shown from; its show parameter receives the values the dialog returns.
     */
    private FormView parent;
    private FormView view;

    /**
     * Saves an account row under serial 77 and rent 900, the keys open() passes, so the dialog
     * picks it up for the given rule.
     */
    private void account(long rule, String amount) {
        save("tcret_zjcj_accdet", "org", org, "skssqq", DateUtils.stringToDate("2024-01-01"),
                "skssqz", DateUtils.stringToDate("2024-06-30"), "serialno", "77", "rentid", "900", "ruleid", rule,
                "amount", new BigDecimal(amount), "bizname", "income");
    }

    private FormView open(String... params) {
        FormShowParameter p = new FormShowParameter();
        // Extra parameters come as key and value pairs; an odd count would read past the end of
        // the array.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        p.setFormId("tcret_deduct_tzdetail");
        p.setCustomParam("orgid", String.valueOf(org));
        p.setCustomParam("skssqq", "2024-01-01");
        p.setCustomParam("skssqz", "2024-06-30");
        p.setCustomParam("pkid", "77");
        p.setCustomParam("rentid", "900");
        parent.showForm(p);
        // The dialog is the last view the parent showed, so open() must be called once per dialog.
        return parent.getLastShownView();
    }

    @Before
    public void seed() {
        MemStore.clear();
        org = save("bos_org", "number", "O1").getLong("id");
        r1 = save("tcret_rule_fcczzj", "name", "R1").getLong("id");
        r2 = save("tcret_rule_fcczzj", "name", "R2").getLong("id");
        account(r1, "100");
        account(r1, "50");
        account(r2, "30");
        // Serial 78 and rent 901 differ from what open() passes, so the 999 must not appear in any
        // card.
        save("tcret_zjcj_accdet", "org", org, "skssqq", DateUtils.stringToDate("2024-01-01"),
                "skssqz", DateUtils.stringToDate("2024-06-30"), "serialno", "78", "rentid", "901", "ruleid", r1,
                "amount", new BigDecimal("999"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcret_house_rental_info");
        parent = FormHost.open(p);
        view = open();
    }

    /**
     * Looks a card up by rule rather than by position; it returns -1 when no card has that rule.
     */
    private int cardOf(long rule) {
        DynamicObjectCollection cards = view.getModel().getEntryEntity("entryentitycard");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getLong("ruleid") == rule) {
                return i;
            }
        }
        return -1;
    }

    private BigDecimal value(String field) {
        return (BigDecimal) view.getModel().getValue(field);
    }

    @Test
    public void adjustmentsAreSavedAndTheSumGoesBackToTheOpener() {
        // One card for each of r1 and r2, plus the manual card at index 2.
        assertEquals(3, view.getModel().getEntryEntity("entryentitycard").size());
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) view.getModel().getValue("amount", cardOf(r1))));
        // The sum is 100 + 50 + 30 = 180.
        assertEquals(0, new BigDecimal("180").compareTo(value("sumamount")));
        view.getModel().setValue("adjustamount", new BigDecimal("-20"), cardOf(r1));
        view.getModel().setValue("totalamount", new BigDecimal("10"), 2);
        // On the manual card, setting the total derives the adjustment, since its amount is zero.
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) view.getModel().getValue("adjustamount", 2)));
        // The adjusted sum is (150 - 20) + 30 + 10 = 170.
        assertEquals(0, new BigDecimal("170").compareTo(value("adjustsumamount")));

        view.invokeOperation("save");

        assertTrue(view.isClosed());
        Map<String, Object> back = parent.getFormShowParameter().getCustomParams();
        assertEquals(0, new BigDecimal("170").compareTo((BigDecimal) back.get("adjustsumamount")));
        assertEquals("true", back.get("existaccount"));
        // Saving writes one detail row per card, each with the rent id and the _modify suffix.
        assertEquals(3, MemStore.all("tcret_adjust_detail").size());
        for (DynamicObject row : MemStore.all("tcret_adjust_detail")) {
            assertEquals("900_modify", row.getString("rentid"));
        }
        // Reopening reads the saved adjustments back, so card r1 shows 150 - 20 = 130.
        view = open();
        assertEquals(0, new BigDecimal("130").compareTo((BigDecimal) view.getModel().getValue("totalamount", cardOf(r1))));
        assertEquals(0, new BigDecimal("170").compareTo(value("adjustsumamount")));

        view.getModel().setValue("adjustamount", BigDecimal.ZERO, cardOf(r1));
        view.invokeOperation("save");
        // back is the same map read after the first save; the second save adds modifyagain to it.
        assertEquals("modifyagain", back.get("modifyagain"));
        // The second save adds three more rows instead of replacing the first three.
        assertEquals(6, MemStore.all("tcret_adjust_detail").size());
        view = open();
        // With r1's adjustment at zero the sum is 150 + 30 + 10 = 190.
        assertEquals(0, new BigDecimal("190").compareTo(value("adjustsumamount")));
        view.getModel().setValue("adjustamount", null, cardOf(r1));
        // Clearing the adjustment treats it as zero, so the total falls back to the amount of 150.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) view.getModel().getValue("totalamount", cardOf(r1))));
        view.getModel().setValue("totalamount", null, cardOf(r1));
        // Clearing the total sets the adjustment to the amount's negation, here -150.
        assertEquals(0, new BigDecimal("-150").compareTo((BigDecimal) view.getModel().getValue("adjustamount", cardOf(r1))));
    }

    @Test
    public void theManualAdjustmentSavedUnderTheRuleIdParameterIsShownAgain() {
        // Passes a ruleid parameter; the manual card saved under it is expected to return when the
        // dialog is opened again with the same parameter.
        view = open("ruleid", "5");
        view.getModel().setValue("totalamount", new BigDecimal("10"), 2);
        view.invokeOperation("save");
        view = open("ruleid", "5");
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) view.getModel().getValue("adjustamount", 2)));
    }

    @Test
    public void cardShowsItsRuleAccountsAndANegativeSumIsRefused() {
        ((CardEntry) view.getControl("entryentitycard")).selectRowsChanged(Collections.singletonList(cardOf(r2)), null);
        DynamicObjectCollection accounts = view.getModel().getEntryEntity("entryentitylist");
        assertEquals(1, accounts.size());
        assertEquals(0, new BigDecimal("30").compareTo(accounts.get(0).getBigDecimal("fetchamount")));
        ((CardEntry) view.getControl("entryentitycard")).selectRowsChanged(Collections.singletonList(cardOf(r1)), null);
        assertEquals(2, view.getModel().getEntryEntity("entryentitylist").size());

        // An adjustment of -200 gives r1 a total of 150 - 200 = -50, so saving must fail, leave
        // the dialog open and show one message.
        view.getModel().setValue("adjustamount", new BigDecimal("-200"), cardOf(r1));
        view.invokeOperation("save");

        assertFalse(view.isClosed());
        assertEquals(1, view.getMessages().size());
        assertEquals(0, MemStore.all("tcret_adjust_detail").size());
    }
}
