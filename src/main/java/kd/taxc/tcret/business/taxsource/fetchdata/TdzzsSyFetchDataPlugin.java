/*
 * Runs the prepayment engine for one clearing unit and declaration form, then reads back the
 * detail rows the engine wrote and returns one row per prepaymentinfo entry of that unit. query
 * builds an EngineModel that carries the org, the period, the org relation map, the unit id as
 * yjxm, the prepaymentinfo collection and sbbid. The engine must run before tcret_tdzzs_yj_det_tp
 * is queried, because the query reads its output. Detail rows are grouped by a combined key, and
 * each prepaymentinfo entry then looks up one group per income type field and sums its amounts.
 */
package kd.taxc.tcret.business.taxsource.fetchdata;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.common.utils.EngineUtils;

public class TdzzsSyFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Joins income type id, building type id and subbuilding type id with underscores, for example
     * ids 7, 10 and 20 give "7_10_20"; grouping and lookup must pass the same values in this
     * order.
     */
    private static final String KEY_FORMAT = "%s_%s_%s";

    /**
     * Filled once in the static block; each key is an output field name, so HashMap iteration
     * order does not affect the result.
     */
    private static final Map<String, Long> incomeTypeMapping = new HashMap<>();

    static {
        //收入类型映射关系（key是数据模型中的字段名，value是收入类型的主数据id）
        incomeTypeMapping.put("hbsr", 1361447775962687488L);
        incomeTypeMapping.put("swjqtsr", 1361447775962687489L);
        incomeTypeMapping.put("stxssr", 1361447775962687490L);
    }

    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        EngineModel engineModel = new EngineModel(bussinessParamsVo.getOrgId(), DateUtils.format(bussinessParamsVo.getStartDate()), DateUtils.format(bussinessParamsVo.getEndDate()));
        engineModel.getCustom().put("FromClass","TdzzsYjAutoCollectEngine");
        // The org id must be numeric text, or Long.parseLong throws; the relation lookup is made
        // for this single org over the request period.
        List<Long> orgids= Longs.asList(new long[]{Long.parseLong(bussinessParamsVo.getOrgId())});
        Map<String, List<Long>> orgRelationMap=TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgids,bussinessParamsVo.getStartDate(),bussinessParamsVo.getEndDate());
        engineModel.addCustom("OrgRelationMap",orgRelationMap);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        // taxsourceid must be a String holding a number, or the cast or the parse throws.
        engineModel.addCustom("yjxm", Long.parseLong((String) extendParams.get("taxsourceid")));

        //查询清算单位设置信息
        String taxsourceid = (String) extendParams.get("taxsourceid");
        // loadSingle loads the whole clearing unit, so its prepaymentinfo entry collection can be
        // read.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(taxsourceid)), "tdm_tdzzs_clearing_unit");
        DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection("prepaymentinfo");

        // The same collection drives the engine and the output loop below, so each returned row
        // matches one entry.
        engineModel.addCustom("prepaymentinfo", prepaymentinfo);
        // sbbid must be present and numeric: a missing value becomes the text "null", which the
        // later Long.parseLong rejects.
        String sbbid = String.valueOf(extendParams.get("sbbid"));
        engineModel.addCustom("sbbid", sbbid);
        //执行预交引擎
        EngineUtils.execute(Collections.singletonList(engineModel));

        //按项目和申报表id查询引擎计算的预缴明细，并按收入类型、楼栋类型、楼栋类别分类分组
        QFilter yjxmFilter = new QFilter("yjxm", "=", Long.parseLong((String) extendParams.get("taxsourceid")));
        QFilter sbbIdFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
        // Limits the engine output to this unit and form, so rows from other forms of the same
        // unit are not summed.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcret_tdzzs_yj_det_tp", "incometype,amount,buildingtype,subbuildingtype", new QFilter[]{yjxmFilter, sbbIdFilter});

        // Lookups below build the key from long ids, so a row only matches when getString returns
        // that same decimal text.
        Function<DynamicObject, String> function = d ->
                        String.format(KEY_FORMAT,
                                d.getString("incometype"),
                                d.getString("buildingtype"),
                                d.getString("subbuildingtype"));

        // A combination with no detail rows has no entry in this map.
        Map<String, List<DynamicObject>> detMap = dynamicObjects.stream().collect(Collectors.groupingBy(function));

        List<Map<String, Object>> result = new ArrayList<>(prepaymentinfo.size());
        for (DynamicObject dynamicObject : prepaymentinfo) {
            // Capacity 6 covers the two building fields, the three income fields and yzl.
            Map<String, Object> map = new HashMap<>(6);

            //楼栋类型
            long buildingtypeId = dynamicObject.getDynamicObject("buildingtype").getLong("id");
            // buildingtype is read as a reference object, so an entry without one throws here.
            map.put("tcret_tdzzssy_mx#buildingtype", buildingtypeId);

            //楼栋类别分类
            long subbuildingtypeId = dynamicObject.getLong("subbuildingtype.id");
            map.put("tcret_tdzzssy_mx#subbuildingtype", subbuildingtypeId);

            //楼栋类型&楼栋类别分类确定后，收入类别可以确定（可能存在某些收入类别没有数据，此时金额为空）。从预交引擎的预缴明细查询其合计金额。
            for (Map.Entry<String, Long> mapping : incomeTypeMapping.entrySet()) {
                String field = mapping.getKey();
                Long incometypeId = mapping.getValue();
                // For hbsr with building 10 and subbuilding 20 the key is
                // "1361447775962687488_10_20".
                String key = String.format(KEY_FORMAT, incometypeId, buildingtypeId, subbuildingtypeId);
                // detMap.get returns null when no detail row matches, and that null is handed on
                // to sumDynamicObjectAmount.
                map.put("tcret_tdzzssy_mx#" + field, BigDecimalUtil.sumDynamicObjectAmount(detMap.get(key), "amount"));
            }

            //预征率从清算单位带出
            map.put("tcret_tdzzssy_mx#yzl", dynamicObject.getBigDecimal("prelevyrate"));

            result.add(map);
        }
        // Rows follow the order of prepaymentinfo, and an empty collection gives an empty list.
        return result;
    }

}
