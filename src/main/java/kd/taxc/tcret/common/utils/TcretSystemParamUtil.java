/*
 * Reads the tcret app's organization-level boolean system parameters. Each getter passes its own
 * key string to the same SystemParamUtil lookup, and the key is the only difference between them.
 * Each getter returns the boxed Boolean that lookup gives.
 */
package kd.taxc.tcret.common.utils;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 本应用（tcret）的组织级系统参数
 */
public class TcretSystemParamUtil {

    private static final String APP = "tcret";

    private TcretSystemParamUtil() {
    }

    /**
     * 印花税零申报
     */
    public static Boolean getZeroDeclare(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "zerodeclare", orgId);
    }

    /**
     * 启用明细申报
     */
    public static Boolean getDetailDeclare(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "detaildeclare", orgId);
    }

    /**
     * 税源变更当月生效（否则次月生效）
     */
    public static Boolean getChangeEffectCurrentMonth(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "changeeffectcurrentmonth", orgId);
    }

    /**
     * 在税款所属期内计提（否则所属期结束后计提）
     */
    public static Boolean getInTaxPeriodJT(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "intaxperiodjt", orgId);
    }
}
