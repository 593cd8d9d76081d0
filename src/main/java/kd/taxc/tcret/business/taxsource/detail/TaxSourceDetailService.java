package kd.taxc.tcret.business.taxsource.detail;

import java.util.List;
import java.util.Map;

/**
 * Looks up editable tax source detail rows for one declaration; each implementation covers one tax
 * type.
 */
public interface TaxSourceDetailService {

    /**
     * 根据申报主表ID获取所有编辑时需要的数据
     *
     * @param sbbId 申报主表id
     * @return 字段标识+数据
     */
    Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId);

}
