// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * A fetch-data plug-in of a declaration template: supplies the rows of a dynamic grid of the
 * report (maps keyed "entity#field"), for the org, period and extend params of the request.
 */
public abstract class AbstractDynamicListBasePlugin {
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
