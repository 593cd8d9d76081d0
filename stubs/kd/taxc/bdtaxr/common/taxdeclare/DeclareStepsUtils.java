// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

/** The step bar of a declaration wizard: controls step1..stepN. */
public class DeclareStepsUtils {
    /**
     * Steps up to the focused one or the furthest one reached (status, a step number) can be
     * clicked; later steps cannot. A focus of "-1" with status "0" disables every step.
     */
    public static void resetSteps(int total, String focusPage, String status, IFormView view) {
        int reached = Math.max(toInt(focusPage), toInt(status));
        for (int i = 1; i <= total; i++) {
            view.setEnable(i <= reached, "step" + i);
        }
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
