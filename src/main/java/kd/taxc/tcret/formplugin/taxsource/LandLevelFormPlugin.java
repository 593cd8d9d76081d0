/*
 * Clears landlevel and taxstandard after a record is copied, so each copy needs both entered
 * again.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class LandLevelFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setValue("landlevel", null);
        this.getModel().setValue("taxstandard", null);
    }
}
