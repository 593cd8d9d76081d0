/*
 * Contract for filling an accrual detail collection from an engine model's organization and
 * period.
 */
package kd.taxc.tcret.business.accrual.yhs;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface YhsAccrualDataService {

    void execute(DynamicObjectCollection detailList, EngineModel engineModel) throws Exception;

}
