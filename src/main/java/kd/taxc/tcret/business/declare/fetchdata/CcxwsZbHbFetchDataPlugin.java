/*
 * Gathers the rows of every registered IZbFetchDataService into one list for a single declaration.
 * A static registry is filled once when the class loads. query walks that registry in order and
 * appends each service's rows. Each service receives the same params object.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.CcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.FcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.HbsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.QsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssQSFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssYjFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.YhsFetchDataService;

/**
 * @Description 从源数据取数明细表-应税数据
 */
public class CcxwsZbHbFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Shared by every instance and filled only in the static block below. Its insertion order sets
     * the order in which each service's rows appear in the combined result.
     */
    private static List<IZbFetchDataService> services = new ArrayList<>();
    static {
        //房产税
        services.add(new FcsFetchDataService());
        //印花税
        services.add(new YhsFetchDataService());
        //环保税
        services.add(new HbsFetchDataService());
        //车船税
        services.add(new CcsFetchDataService());
        // 契税
        services.add(new QsFetchDataService());
        // 土地增值税
        services.add(new TdzssFetchDataService());
        // 土地增值税预缴
        services.add(new TdzssYjFetchDataService());
        // 土地增值税清算
        services.add(new TdzssQSFetchDataService());
    }
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>();
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        // With no sbbid in the extended params, no service is called and an empty list is
        // returned.
        if(null!=sbbid) {
            for (IZbFetchDataService service : services) {
                // Rows are appended in registry order. For example, all rows from the first
                // service come before any row from the second.
                maps.addAll(service.query(bussinessParamsVo));
            }
        }
        return maps;
    }
}
