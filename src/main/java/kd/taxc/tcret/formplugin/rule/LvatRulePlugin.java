/*
 * Backs a single rule edit form. initialize registers the plugin as the F7 listener for org, yjxm,
 * buildingtype, subbuildingtype and incometype, so beforeF7Select handles all five lookups. For a
 * new record, the ruletype passed by the list is copied into the model and a number is generated.
 * The choices form a chain from org to yjxm to buildingtype to subbuildingtype. Building types and
 * their sub-items are read from the prepaymentinfo rows of the clearing unit chosen as yjxm, and
 * propertyChanged clears the next field down whenever an upper one changes, so no lower value
 * outlives the choice it was filtered by.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class LvatRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    // 清算单元
    private static final String TDZZS_CLEARING_UNIT = "tdm_tdzzs_clearing_unit";
    //  预缴录入信息
    private static final String PREPAYMENTINFO = "prepaymentinfo";
    // 组织
    private static final String ORG = "org";
    // 预缴信息项目
    private static final String YJXM = "yjxm";
    // 房产类型
    private static final String BUILDINGTYPE = "buildingtype";
    // 房产类型子目
	private static final String SUBBUILDINGTYPE = "subbuildingtype";
	// 收入类别
	private static final String INCOMETYPE = "incometype";


    @Override
    public void initialize() {
        // Each getControl result is cast to BasedataEdit, so these five keys must be basedata
        // fields on the form.
        BasedataEdit org = (BasedataEdit) this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit yjxm = (BasedataEdit) this.getControl(YJXM);
        yjxm.addBeforeF7SelectListener(this);
        BasedataEdit buildingtype = (BasedataEdit) this.getControl(BUILDINGTYPE);
        buildingtype.addBeforeF7SelectListener(this);
        BasedataEdit subbuildingtype = (BasedataEdit) this.getControl(SUBBUILDINGTYPE);
        subbuildingtype.addBeforeF7SelectListener(this);
        BasedataEdit incometype = (BasedataEdit) this.getControl(INCOMETYPE);
        incometype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String number = (String) this.getModel().getValue("number");
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
        // An empty number marks a record that has not been numbered yet, so an opened record keeps
        // its ruletype and number.
        if (StringUtils.isNotEmpty(ruletype) && StringUtils.isEmpty(number)) {
            this.getModel().setValue("ruletype", ruletype);
            // The number is produced by the declare helper for the tcvat_rule_prepay key.
            String billno = DeclareServiceHelper.generateSBBNo("tcvat_rule_prepay");
            this.getModel().setValue("number", billno);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (YJXM.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Prepayment items are limited to the selected org, and with no org chosen the filter
            // compares against id 0 instead of null.
            evt.addCustomQFilter(new QFilter(ORG, QCP.equals, org != null ? org.getLong("id") : 0L));
            evt.addCustomQFilter(new QFilter("phase.number", QCP.equals, "LVAT-sblx-01"));
        } else if (BUILDINGTYPE.equals(name)) {
            DynamicObject yjxm = (DynamicObject) getModel().getValue(YJXM);
            // 获取预缴项目中的房产类型
            List<Long> buildingTypeIds = new ArrayList<>();
            // With no yjxm chosen, the list stays empty and the id filter is built from that empty
            // list.
            if (yjxm != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(yjxm.getPkValue(), TDZZS_CLEARING_UNIT);
                DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection(PREPAYMENTINFO);
                // Every prepaymentinfo row contributes its building type id, so repeated ids stay
                // in the list.
                buildingTypeIds = prepaymentinfo.stream().map(p -> p.getDynamicObject(BUILDINGTYPE).getLong("id")).collect(Collectors.toList());
            }
            evt.addCustomQFilter(new QFilter("id", QCP.in, buildingTypeIds));
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("房产类型", "LvatRulePlugin_0", "taxc-tcret"));
        } else if (SUBBUILDINGTYPE.equals(name)) {
            DynamicObject buildingtype = (DynamicObject) getModel().getValue(BUILDINGTYPE);
            // 获取预缴项目中所选房产类型下的房产类型子目
            List<Long> subBuildingTypeIds = new ArrayList<>();
            if (buildingtype != null) {
                DynamicObject yjxm = (DynamicObject) getModel().getValue(YJXM);
                // yjxm is read again without a null check, because this branch runs only when a
                // building type is set, and building types are picked from a chosen yjxm.
                DynamicObject object = BusinessDataServiceHelper.loadSingle(yjxm.getPkValue(), TDZZS_CLEARING_UNIT);
                DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection(PREPAYMENTINFO);
                // Only rows of the selected building type that carry a sub-item are kept. For
                // example, rows (A, A1), (A, none) and (B, B1) with A selected give [A1].
                subBuildingTypeIds = prepaymentinfo.stream().filter(p -> p.getDynamicObject(BUILDINGTYPE).getLong("id") == buildingtype.getLong("id")).filter(p -> p.getDynamicObject(SUBBUILDINGTYPE) != null).map(p -> p.getDynamicObject(SUBBUILDINGTYPE).getLong("id")).collect(Collectors.toList());
            }
            evt.addCustomQFilter(new QFilter("id", QCP.in, subBuildingTypeIds));
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("房产类型子目", "LvatRulePlugin_1", "taxc-tcret"));
        }else if (INCOMETYPE.equals(name)) {
        	// No filter is added for income type, only the lookup caption.
        	evt.getFormShowParameter().setCaption(ResManager.loadKDString("申报收入类型", "LvatRulePlugin_2", "taxc-tcret"));
        }
        

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Each change clears only the field directly below it, so a stale yjxm, building type or
        // sub-item cannot stay paired with a new parent.
        if (ORG.equals(name)) {
            this.getModel().setValue(YJXM, null);
        } else if (YJXM.equals(name)) {
            this.getModel().setValue(BUILDINGTYPE, null);
        } else if (BUILDINGTYPE.equals(name)) {
            this.getModel().setValue(SUBBUILDINGTYPE, null);
        }

    }
}
