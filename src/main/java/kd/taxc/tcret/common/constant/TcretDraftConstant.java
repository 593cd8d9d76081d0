package kd.taxc.tcret.common.constant;

/**
 * 计税底稿常量（底稿插件与底稿服务的公共标记接口）
 */
public interface TcretDraftConstant {
}
