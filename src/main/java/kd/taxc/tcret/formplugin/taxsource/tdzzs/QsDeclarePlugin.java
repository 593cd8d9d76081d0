/*
 * Drives a land value-added tax declaration page. The user picks a tax organisation, a project
 * limited to that organisation, and a tax period. Once the project and both period dates hold
 * values, afterPropertyChanged finds or creates the declaration id and bill number, caches them
 * with the period in the page cache, and shows the inner page in edit mode. The cached taxsourceid
 * and sbbid are later read back by setRequestModel and queryNsrxx.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsSkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsXmListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;

public class QsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    private static final String TCRET_TDZZS_QSSYXX = "tcret_tdzzs_qssyxx";
    /**
     * This is a single static list, filled once in a fixed order and passed by every constructor
     * call, so all instances share the same listener objects.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        controlListeners.add(new SyOrgListener());
        controlListeners.add(new QsXmListener());
        controlListeners.add(new QsSkssqzListener());
    }

    public QsDeclarePlugin() {
        this.setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 selection on the project field to beforeF7Select below.
        BasedataEdit contract = this.getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }

    @Override
    public String getTemplateType() {
        // Also serves as the type filter when afterPropertyChanged looks up an existing taxpayer
        // record.
        return "latqs";
    }

    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The taxsourceid comes from the page cache, where doInLoadFromHyperLinkClick stores it.
        // It is sent both as a business value and in the extend params.
        requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));
        requestModel.setExtendParams(extendParams);
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        Long taxsourceid = nsrxx.getLong("taxsourceid");
        this.getModel().setValue("tdzzsxm", taxsourceid);
        // Caching the id as a string lets setRequestModel pass it on later.
        getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("tdzzsxm".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an organisation the selection is cancelled with a tip. Otherwise the project
            // list is filtered to that organisation's id.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "QsDeclarePlugin_0", "taxc-tcret"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
        }
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        DynamicObject xm = (DynamicObject) this.getModel().getValue("tdzzsxm");
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        // Runs for any property change but acts only when the project and both period dates are
        // set.
        if (xm != null && skssqq != null && skssqz != null) {
            QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
            QFilter q2 = new QFilter("type", "=", this.getTemplateType());
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2});
            Long sbbid;
            String billno;
            // An existing record for this project and template type is reused. Otherwise a new
            // declaration id and bill number are generated.
            if (nsrxx == null) {
                sbbid = DeclareServiceHelper.generateSBBId("tcret_tdzzs_qssyxx");
                billno = DeclareServiceHelper.generateSBBNo("tcret_tdzzs_qssyxx");
            } else {
                sbbid = nsrxx.getLong("id");
                billno = nsrxx.getString("billno");
            }
            this.getModel().setValue("declarenumber", billno);
            getPageCache().put("sbbid", String.valueOf(sbbid));
            getPageCache().put("sbbbillno", billno);
            getPageCache().put("skssqq", DateUtils.format(skssqq));
            getPageCache().put("skssqz", DateUtils.format(skssqz));
            this.showInnerPage(true, "edit");
        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // Ignores its arguments and looks up the record by the sbbid cached in
        // afterPropertyChanged, so it depends on that method having run first.
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }
}
