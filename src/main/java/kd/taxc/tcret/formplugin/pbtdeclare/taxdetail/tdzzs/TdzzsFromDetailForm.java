/*
 * Fills three entry grids with tcvat_nsrxx records for the declaration id in the custom
 * parameters, one grid per template type (latwp, latyj, latqs). afterCreateNewData first decides
 * whether the form is only being viewed, then calls updateEntryEntity once per grid. That method
 * chooses how to find the records based on the view flag, queries them, and copies the four
 * SELECT_FIELDS into row fields. Grid keys are "entryentity"+postfix and field keys are
 * field+postfix; for example, postfix "yj" gives entryentityyj and billnoyj.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.tdzzs;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;

public class TdzzsFromDetailForm extends AbstractFormPlugin {

    /**
     * Queried columns; each one is written to the row as field+postfix.
     */
    private static final String SELECT_FIELDS = "billno,taxsourceid,skssqq,skssqz";
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        OperationStatus operationStatus = formShowParameter.getStatus();
        //查看
        Boolean isViewStatus = !(OperationStatus.EDIT == operationStatus || OperationStatus.ADDNEW == operationStatus);
        // Throws NumberFormatException when "sbbid" is missing, because it parses the string
        // "null".
        Long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));

        // An empty postfix targets the base grid "entryentity" with unsuffixed fields; the taxtype
        // is used only when not viewing.
        updateEntryEntity(sbbid, isViewStatus, "", "tdzzs", "latwp");
        updateEntryEntity(sbbid, isViewStatus, "yj", "tdzzsyj", "latyj");
        updateEntryEntity(sbbid, isViewStatus, "qs", "tdzzsqs", "latqs");
    }

    private void updateEntryEntity(Long sbbid, Boolean isViewStatus, String postfix, String taxtype, String templateType){
        // In view mode, tcvat_nsrxx rows are matched directly on their own sbbid field.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
        // In edit or new mode, the tax-source ids are looked up in the source-mapping entity by
        // sbbid and taxtype, and tcvat_nsrxx is then filtered by id in that list.
        if(!isViewStatus) {
            //新增或编辑，则直接查找申报表相关映射关系
            QFilter q1 = new QFilter("sbbid", "=", sbbid);
            QFilter taxtypeFilter = new QFilter("taxtype", "=", taxtype);
            DynamicObjectCollection objects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{q1, taxtypeFilter});
            List<Long> taxsourceids = objects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());
            sbbIdFilter = new QFilter("id", "in", taxsourceids);
        }
        // In both modes the template type restricts the result to this grid's kind of record.
        QFilter typeFiter = new QFilter("type", "=", templateType);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_nsrxx", SELECT_FIELDS, new QFilter[]{sbbIdFilter, typeFiter});

        this.getModel().beginInit();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Adds one new row per queried record to this postfix's grid.
            int index = this.getModel().createNewEntryRow("entryentity" + postfix);
            for (String field : SELECT_FIELDS.split(",")) {
                this.getModel().setValue(field + postfix, dynamicObject.get(field), index);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity" + postfix);
    }
}
