/*
 * Runs collection engines for a list of engine models one after another, choosing the engine class
 * for each model from its FromClass parameter.
 */
package kd.taxc.tcret.common.utils;

import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcret.business.taxsource.egine.HouseRentAutoCollectEngine;
import kd.taxc.tcret.business.taxsource.egine.TdzzsYjAutoCollectEngine;
import kd.taxc.tcret.business.taxsource.egine.YhsTaxSourceGatherEngine;

/**
 * 采集引擎执行工具
 */
public class EngineUtils {

    /**
     * 引擎模型中标识调用方的参数
     */
    private static final String FROM_CLASS = "FromClass";

    private EngineUtils() {
    }

    /**
     * 依次同步执行每个引擎模型：先删除该模型（组织、所属期）原有的采集结果，再重新采集。
     * 引擎按模型参数 FromClass 选择：房产出租租金采集、土地增值税预缴采集，未指定时为印花税税源采集。
     */
    public static void execute(List<EngineModel> models) {
        for (EngineModel model : models) {
            // A new engine is created for every model. A missing or unrecognised FromClass falls
            // back to the stamp-duty engine rather than failing.
            IEngine<EngineModel> engine = getEngine((String) model.getCustom().get(FROM_CLASS));
            // Deleting first lets a repeated run replace, rather than add to, the earlier results
            // for that model.
            engine.deleteData(model);
            engine.runEngine(model);
        }
    }

    private static IEngine<EngineModel> getEngine(String fromClass) {
        if ("HouseRentAutoCollect".equals(fromClass)) {
            return new HouseRentAutoCollectEngine();
        }
        if ("TdzzsYjAutoCollectEngine".equals(fromClass)) {
            return new TdzzsYjAutoCollectEngine();
        }
        return new YhsTaxSourceGatherEngine();
    }
}
