/*
 * Fills the entry grid of a newly created form with tdm_qishui_dj records for the declaration id
 * in the custom parameters. afterCreateNewData loads the fields in selectFields and copies each
 * one into a new entry row under the same key. The exceptions are two reference fields, which are
 * stored as their number or name. Nothing is loaded when no "sbbid" parameter is given.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.qs;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcret.common.utils.QFilterUtils;

public class QsFromDetailForm extends AbstractFormPlugin {
    /**
     * This comma list is both the load projection and the list of entry keys written below, so a
     * field added here needs an entry column with the same key unless the loop special-cases it.
     */
    private String selectFields = "synumber,startdate,enddate,qszydxyj,qszyfs,yongtu,jsjg,ynse,jmse,jmxmmcjdm";

    private static final String ENTRYENTITY = "entryentity";
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without an sbbid the grid is left empty.
        if (customParams.get("sbbid") != null) {
            Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            QFilter q1 = QFilterUtils.buildQFilter(formShowParameter.getStatus(), "tdm_qishui_dj", sbbid);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_qishui_dj", selectFields, new QFilter[]{q1});
            // All row writes fall between beginInit and endInit, and the grid is redrawn with
            // updateView only after endInit.
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjects) {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                for (String field : selectFields.split(",")) {
                    if ("synumber".equals(field)) {
                        // The synumber reference is stored in the row as its number string.
                        this.getModel().setValue(field, dynamicObject.getDynamicObject("synumber").getString("number"), index);
                    } else if ("jmxmmcjdm".equals(field)) {
                        // The entry has no jmxmmcjdm column; the reference's number and name go to
                        // jmxzdm and jmxzmc, and both stay unset when the reference is empty.
                        DynamicObject jmxmmcjdm = dynamicObject.getDynamicObject("jmxmmcjdm");
                        if (null != jmxmmcjdm) {
                            this.getModel().setValue("jmxzdm", dynamicObject.getDynamicObject("jmxmmcjdm").getString("number"), index);
                            this.getModel().setValue("jmxzmc", dynamicObject.getDynamicObject("jmxmmcjdm").getString("name"), index);
                        }
                    } else {
                        // All remaining fields are copied unchanged under the same key.
                        this.getModel().setValue(field, dynamicObject.get(field), index);
                    }
                }
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }
}
