/*
 * Contract for running the declaration engine on a prepared EngineModel.
 */
package kd.taxc.tcret.business.declare.engine;

import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineService {
    ApiResult runEngine(EngineModel engineModel);
}
