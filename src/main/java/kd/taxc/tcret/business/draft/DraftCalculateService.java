/*
 * Contract for draft calculation: compute detail data for a rule, organization and accrual month,
 * and remove engine data by calc id.
 */
package kd.taxc.tcret.business.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 暂估计算抽象层
 */
public interface DraftCalculateService {

    void calcDraftDetails(DynamicObject rule, DynamicObject organization, Long calcId, Date accrualmonth);

    void deleteEngineData(long calcId);
}
