/*
 * Lets the user pick a project in the tdzzsxm field and a period from skssqq to skssqz, then loads
 * or starts the matching declaration bill in the inner page. The project picker only lists
 * projects of the chosen tax organisation. When all three values are set, afterPropertyChanged
 * searches tcvat_nsrxx for type latyj. It reuses a found record in read mode, or generates a new
 * id and bill number under tcret_tdzzs_yjsyxx in edit mode. The resulting sbbid, bill number and
 * dates go to the page cache, where queryNsrxx later reads sbbid.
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
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SySkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.XmListener;

public class YjDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    /**
     * Entity key used to generate the id and bill number of a new declaration when the lookup
     * finds nothing.
     */
    private static final String TCRET_TDZZS_YJSYXX = "tcret_tdzzs_yjsyxx";

    /**
     * One static list, filled once by the static block and shared by all instances; each
     * constructor passes this same list to the base class.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        controlListeners.add(new SyOrgListener());
        controlListeners.add(new XmListener());
        controlListeners.add(new SySkssqzListener());
    }

    public YjDeclarePlugin() {
        this.setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast expects tdzzsxm to be a BasedataEdit; this makes beforeF7Select below run when
        // its picker opens.
        BasedataEdit contract = (BasedataEdit) this.getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }

    /**
     * Type value the lookup in afterPropertyChanged filters tcvat_nsrxx on.
     */
    public String getTemplateType() {
        return "latyj";
    }

    @Override
    protected String[] getTaxLimits() {
        // A selected project supplies its paymentdeadline as the only limit; without a project the
        // base class answers.
        DynamicObject xm = (DynamicObject) this.getModel().getValue("tdzzsxm");
        if (xm != null) {
            String taxlimit = xm.getString("paymentdeadline");
            return new String[]{taxlimit};
        }
        return super.getTaxLimits();
    }

    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // Reads taxsourceid from the page cache, so it is null unless something such as
        // doInLoadFromHyperLinkClick stored it; it goes both into the business values and into the
        // extend params.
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
        // Cached as a string so setRequestModel can read it back when the request is built.
        this.getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("tdzzsxm".equals(evt.getProperty().getName())) {
            // No tax organisation means projects cannot be filtered, so the picker is cancelled
            // with a tip.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "YjDeclarePlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // setFilter replaces any filter already on the list, keeping only projects whose
            // taxorg is the chosen organisation's id.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
        }
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        // Called on every property change; work starts only when project, start and end are all
        // filled, and a change to any of them repeats it.
        DynamicObject xm = (DynamicObject) this.getModel().getValue("tdzzsxm");
        Date skssqq = (Date) this.getModel().getValue("skssqq");
        Date skssqz = (Date) this.getModel().getValue("skssqz");
        if (xm != null && skssqq != null && skssqz != null) {
            String operationStatus = "read";
            boolean refresh = false;
            QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
            QFilter q2 = new QFilter("type", "=", getTemplateType());
            QFilter q3 = new QFilter("skssqq", "=", skssqq);
            QFilter q4 = new QFilter("skssqz", "=", skssqz);
            // Matches project id, type latyj and the exact start and end; for example, an existing
            // row for project id 100 supplies its id and billno and the page opens read-only
            // without refresh.
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2, q3, q4});
            Long sbbid;
            String billno;
            // Nothing found means a new declaration, so a fresh id and bill number are generated
            // and the page opens for editing with refresh.
            if (nsrxx == null) {
                operationStatus = "edit";
                refresh = true;
                sbbid = DeclareServiceHelper.generateSBBId(TCRET_TDZZS_YJSYXX);
                billno = DeclareServiceHelper.generateSBBNo(TCRET_TDZZS_YJSYXX);
            } else {
                sbbid = nsrxx.getLong("id");
                billno = nsrxx.getString("billno");
            }

            this.getModel().setValue("declarenumber", billno);
            // queryNsrxx takes sbbid from this cache, so these entries are written before
            // showInnerPage.
            this.getPageCache().put("sbbid", String.valueOf(sbbid));
            this.getPageCache().put("sbbbillno", billno);
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            this.showInnerPage(refresh, operationStatus);
        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // The arguments are not used; the record is loaded by the sbbid cached in
        // afterPropertyChanged, which must have run first.
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }

}
