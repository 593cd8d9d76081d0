/*
 * Builds the declaration parameters: sbbid, taxsourceid, today's date as declaredate, and
 * presbbid. presbbid is the id of the latest tcvat_nsrxx form with the same org, template type,
 * tax source and taxlimit whose skssqz lies before the last day of the request's end month. It
 * stays "0" when taxsourceid is empty or no such form exists.
 */
package kd.taxc.tcret.business.taxsource.initparam;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  构建申报业务参数，并带出上一期申报表id
 *
 */
public class WpSyInitParams extends DefaultInitParams {
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);

        param.put("sbbid", String.valueOf(requestModel.getId()));
        String taxsourceid = requestModel.getBusinessValue("taxsourceid");
        param.put("taxsourceid", taxsourceid);
        // Uses the current date at build time, so building the parameters again on another day
        // gives a different value.
        param.put("declaredate", DateUtils.format(new Date()));
        // "0" stands for no previous form and is kept when the lookup is skipped or finds nothing.
        String presbbid = "0";
        if(StringUtils.isNotEmpty(requestModel.getBusinessValue("taxsourceid"))){
            // 按组织过滤
            QFilter orgFilter = new QFilter("org", "=", requestModel.getOrgId());
            QFilter typeFilter = new QFilter("type", "=", requestModel.getTemplateType());
            QFilter tdzzsxmFilter = new QFilter("taxsourceid", "=", Long.parseLong(requestModel.getBusinessValue("taxsourceid")));
            // taxlimit is read from the map that super.buildBizParam filled, so that call must
            // come first.
            QFilter taxlimitFilter = new QFilter("taxlimit", "=", param.get("taxlimit"));
            // The cutoff is the last day of the month that holds the request's skssqz, and the
            // comparison is strict, so a form ending exactly on that day is excluded.
            QFilter endDateFilter = new QFilter("skssqz", "<", DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(requestModel.getSkssqz())));

            // Sorted by skssqz descending and limited to one row, so only the latest earlier form
            // is returned.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                    new QFilter[] { typeFilter, orgFilter, endDateFilter, tdzzsxmFilter, taxlimitFilter }, "skssqz desc", 1);

            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                presbbid = dynamicObjects.get(0).getString("id");
            }
        }
        param.put("presbbid", presbbid);
        return param;
    }

}
