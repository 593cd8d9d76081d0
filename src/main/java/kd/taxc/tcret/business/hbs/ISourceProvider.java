package kd.taxc.tcret.business.hbs;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据接口
 */
public interface ISourceProvider {
    /**
     * 采集数据接口
     */
    List<DynamicObject> query(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid);

    /**
     * 判断指定企业在传入的时间范围内是否存在数据
     */
    boolean exists(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid);
}
