// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A declaration page with a header (org "org", period "skssqq"/"skssqz", "declarenumber") and the
 * report of one declaration (tcvat_nsrxx) embedded below it in {@value #REPORT_PANEL}.
 * <ul>
 * <li>Control listeners get every property change and call back {@link #afterPropertyChanged}.</li>
 * <li>Opened with the custom param "sbbid", the page loads that declaration (header and
 * {@link #doInLoadFromHyperLinkClick}) and shows its report read-only; otherwise it fills the
 * default values ({@link #initModelValue}, with custom param "orgid" or the user's org).</li>
 * <li>{@link #showInnerPage} checks the listeners, builds the request from the page cache (sbbid,
 * sbbbillno, skssqq, skssqz), lets {@link #setRequestModel} add to it, and opens the report form
 * {@value #REPORT_FORM} with the custom param "declareRequestData" (the request as JSON); nothing is
 * written on opening, a declaration's header is written when it is saved.</li>
 * </ul>
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {
    public static final String REPORT_FORM = "bdtaxr_declare_report";
    public static final String REPORT_PANEL = "reportpanel";

    private List<IControlListener> controlListeners = new ArrayList<>();

    public void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners == null ? new ArrayList<IControlListener>() : controlListeners;
    }

    /** The declaration template type of the page (tcvat_nsrxx.type). */
    public abstract String getTemplateType();

    /** The tax limits (period kinds) the page declares for. */
    protected String[] getTaxLimits() {
        return new String[]{"month", "season", "halfyear", "year"};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object sbbid = getView().getFormShowParameter().getCustomParam("sbbid");
        if (sbbid != null && !String.valueOf(sbbid).isEmpty()) {
            DynamicObject nsrxx = YbnsrService.queryYbnsr(String.valueOf(sbbid));
            if (nsrxx != null) {
                getPageCache().put("sbbid", String.valueOf(nsrxx.getPkValue()));
                getPageCache().put("sbbbillno", nsrxx.getString("billno"));
                getModel().setValue("org", nsrxx.getLong("org.id"));
                getModel().setValue("declarenumber", nsrxx.getString("billno"));
                doInLoadFromHyperLinkClick(nsrxx);
                return;
            }
        }
        Object orgParam = getView().getFormShowParameter().getCustomParam("orgid");
        String orgId = orgParam != null ? String.valueOf(orgParam) : String.valueOf(RequestContext.get().getOrgId());
        if (initModelValue(false, orgId)) {
            afterPropertyChanged(null, "init");
        }
    }

    /** Fills the default header for the org: sets "org"; true when the report should then be looked for. */
    public boolean initModelValue(boolean orgChange, String orgId) {
        if (orgId == null || orgId.isEmpty() || "null".equals(orgId)) {
            return false;
        }
        getModel().setValue("org", Long.valueOf(orgId));
        return getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null;
    }

    /** Loads what the page needs of the declaration opened by link (nothing in the base). */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    /** Adds the page's own business values and extend params to the request (nothing in the base). */
    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        for (IControlListener listener : controlListeners) {
            listener.propertyChanged(e, this, getView(), getPageCache(), getModel());
        }
    }

    /** After an accepted change: opens the existing declaration of the header read-only, or a new one to edit. */
    @Override
    public void afterPropertyChanged(PropertyChangedArgs e, String changetype) {
        if (!checkControls()) {
            return;
        }
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null || start == null || end == null) {
            return;
        }
        getPageCache().put("skssqq", DateUtils.format(start));
        getPageCache().put("skssqz", DateUtils.format(end));
        DynamicObject nsrxx = queryNsrxx(String.valueOf(org.getPkValue()), getTemplateType(), DateUtils.format(start), DateUtils.format(end));
        if (nsrxx != null) {
            getPageCache().put("sbbid", nsrxx.getString("id"));
            getPageCache().put("sbbbillno", nsrxx.getString("billno"));
            getModel().setValue("declarenumber", nsrxx.getString("billno"));
            showInnerPage(false, "read");
        } else {
            getPageCache().remove("sbbid");
            getPageCache().remove("sbbbillno");
            showInnerPage(true, "edit");
        }
    }

    /** The declaration (tcvat_nsrxx) of the org, template type and exact period, or null. */
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,billstatus,declarestatus", new QFilter[]{
                new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("type", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)), new QFilter("skssqz", "=", DateUtils.stringToDate(enddate))});
    }

    private boolean checkControls() {
        for (IControlListener listener : controlListeners) {
            if (!listener.checkControlValue(getView(), getPageCache(), getModel())) {
                return false;
            }
        }
        return true;
    }

    /** Opens the report of the cached declaration; status "edit" or "read"; refresh asks the report to generate its data. */
    protected void showInnerPage(boolean refresh, String status) {
        if (!checkControls()) {
            return;
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String sbbid = getPageCache().get("sbbid");
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(sbbid == null ? null : Long.valueOf(sbbid));
        request.setOrgId(org == null ? null : org.getLong("id"));
        request.setBillNo(getPageCache().get("sbbbillno"));
        request.setTemplateType(getTemplateType());
        request.setSkssqq(getPageCache().get("skssqq"));
        request.setSkssqz(getPageCache().get("skssqz"));
        request.setOperation(status);
        request.setRefresh(refresh);
        String[] taxLimits = getTaxLimits();
        if (taxLimits != null && taxLimits.length == 1) {
            request.addBusinessValue("taxlimit", taxLimits[0]);
        }
        setRequestModel(request);
        String json = SerializationUtils.toJsonString(request);
        getPageCache().put("declareRequestData", json);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(REPORT_FORM);
        parameter.setParentPageId(getView().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(REPORT_PANEL);
        parameter.setCustomParam("declareRequestData", json);
        parameter.setCustomParam("sbbid", request.getId());
        getView().showForm(parameter);
    }
}
