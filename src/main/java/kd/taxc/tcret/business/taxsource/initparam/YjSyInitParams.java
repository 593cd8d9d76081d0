/*
 * Builds the parameters for a prepayment declaration: sbbid and taxsourceid are added to the base
 * parameters. When taxsourceid holds more than whitespace, the clearing unit's number, name and
 * address are looked up and added as xmbm, xmmc and xmdz.
 */
package kd.taxc.tcret.business.taxsource.initparam;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 预缴参数
 */
public class YjSyInitParams extends DefaultInitParams {
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = super.buildBizParam(requestModel);
        // The request id is stored as text for later lookups of engine output by form.
        param.put("sbbid", String.valueOf(requestModel.getId()));
        String taxsourceid = requestModel.getBusinessValue("taxsourceid");
        param.put("taxsourceid", taxsourceid);
        //单位名称 xmmc
        //单位编码 xmbm
        //单位地址 xmdz
        if(taxsourceid!=null && !taxsourceid.trim().isEmpty()){
            QFilter qFilter=new QFilter("id","=",Long.parseLong(taxsourceid));
            DynamicObject unit = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit","number,name,address",new QFilter[]{qFilter});
            // If no unit matches, the unit keys stay out of the map.
            if(unit!=null){
                param.put("xmbm",unit.getString("number"));
                param.put("xmmc",unit.getString("name"));
                param.put("xmdz",unit.getString("address"));
            }
        }
        return param;
    }
}
