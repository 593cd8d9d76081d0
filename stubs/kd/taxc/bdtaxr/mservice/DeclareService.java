// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.MemStore;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * Generates a declaration (sbb) from a request (JSON DeclareRequestModel), answering a JSON
 * DeclareResponseModel (the declaration id, or the error message):
 * <ol>
 * <li>the header tcvat_nsrxx (id = request id, a new one when none) gets billno, org, type, skssqq,
 * skssqz, taxlimit, taxsourceid, taxauthority, declaredate and the statuses of a new declaration;</li>
 * <li>the template's init params (registry {@code template.<type>.initparams}, a DefaultInitParams
 * class) build the business params;</li>
 * <li>the template's fetch-data plug-ins (registry {@code template.<type>.fetchdata}) run with the
 * org, period and extend params (business params, request extend params and sbbid as a Long); each
 * row they give is kept as a {@value #DATA} record (sbbid, source, rowno, data = the row as JSON),
 * replacing the earlier rows of the declaration.</li>
 * </ol>
 */
public class DeclareService {
    public static final String DATA = "bdtaxr_declare_data";

    public String generateSbb(String requestJson) {
        DeclareResponseModel response = new DeclareResponseModel();
        try {
            DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
            if (request.getId() == null || request.getId() == 0L) {
                request.setId(MemStore.nextId());
            }
            String type = request.getTemplateType();
            Map<String, String> bizParams = initParams(type).buildBizParam(request);
            saveHeader(request, bizParams);
            saveData(request, bizParams);
            response.setId(request.getId());
        } catch (RuntimeException | ReflectiveOperationException e) {
            response.setErrorMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        return SerializationUtils.toJsonString(response);
    }

    private static DefaultInitParams initParams(String type) throws ReflectiveOperationException {
        String cls = Registry.get("template." + type + ".initparams");
        return cls == null ? new DefaultInitParams() : (DefaultInitParams) Class.forName(cls).newInstance();
    }

    private static void saveHeader(DeclareRequestModel request, Map<String, String> bizParams) {
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(request.getId(), "tcvat_nsrxx");
        if (nsrxx == null) {
            nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
            nsrxx.set("id", request.getId());
            nsrxx.set("billstatus", "A");
            nsrxx.set("declarestatus", "editing");
            nsrxx.set("paystatus", "unpaid");
        }
        String billNo = request.getBillNo();
        if (billNo == null || billNo.isEmpty()) {
            billNo = nsrxx.getString("billno") != null ? nsrxx.getString("billno") : DeclareServiceHelper.generateSBBNo("tcvat_nsrxx");
            request.setBillNo(billNo);
        }
        nsrxx.set("billno", billNo);
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        nsrxx.set("taxlimit", bizParams.get("taxlimit"));
        String taxSource = request.getBusinessValue("taxsourceid");
        if (taxSource != null && !taxSource.isEmpty() && !"null".equals(taxSource)) {
            nsrxx.set("taxsourceid", Long.valueOf(taxSource));
        }
        Object taxAuthority = request.getExtendParams().get("taxauthority");
        if (taxAuthority != null && !"null".equals(String.valueOf(taxAuthority)) && !String.valueOf(taxAuthority).isEmpty()) {
            nsrxx.set("taxauthority", Long.valueOf(String.valueOf(taxAuthority)));
        }
        Object declareDate = request.getExtendParams().get("declaredate");
        nsrxx.set("declaredate", declareDate == null ? new Date() : DateUtils.stringToDate(String.valueOf(declareDate)));
        SaveServiceHelper.save(new DynamicObject[]{nsrxx});
    }

    private static void saveData(DeclareRequestModel request, Map<String, String> bizParams) throws ReflectiveOperationException {
        Map<String, Object> extend = new HashMap<>(bizParams);
        extend.putAll(request.getExtendParams());
        extend.put("sbbid", request.getId());
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(request.getOrgId() == null ? null : String.valueOf(request.getOrgId()));
        vo.setStartDate(DateUtils.stringToDate(request.getSkssqq()));
        vo.setEndDate(DateUtils.stringToDate(request.getSkssqz()));
        vo.setExtendParams(extend);
        DeleteServiceHelper.delete(DATA, new QFilter[]{new QFilter("sbbid", "=", request.getId())});
        List<DynamicObject> records = new ArrayList<>();
        for (String cls : Registry.list("template." + request.getTemplateType() + ".fetchdata")) {
            AbstractDynamicListBasePlugin plugin = (AbstractDynamicListBasePlugin) Class.forName(cls).newInstance();
            List<Map<String, Object>> rows = plugin.query(vo);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(DATA);
                record.set("sbbid", request.getId());
                record.set("source", cls);
                record.set("rowno", i + 1);
                record.set("data", SerializationUtils.toJsonString(rows.get(i)));
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
