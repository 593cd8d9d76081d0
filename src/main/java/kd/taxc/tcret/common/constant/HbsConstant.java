package kd.taxc.tcret.common.constant;

/**
 * 环境保护税常量
 */
public class HbsConstant {

    /**
     * 减免性质代码 16064006 的基础资料 id（预置数据主键取编码值）
     */
    public static final Long JMZCDM_ID_16064006 = 16064006L;

    /**
     * 减免性质代码 16064007 的基础资料 id（预置数据主键取编码值）
     */
    public static final Long JMZCDM_ID_16064007 = 16064007L;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private HbsConstant() {
    }
}
