/*
 * Gathers environmental-protection tax source data from three providers, each keyed by an entity
 * name. execute queries every provider, saves each batch's mapping with its key and sbbid, and
 * returns all rows merged; buildDeclareItem checks providers in turn and builds one
 * tcret_pbt_items object at the first that reports data.
 */
package kd.taxc.tcret.business.hbs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.tcret.business.hbs.impl.AirWaterSourceProvider;
import kd.taxc.tcret.business.hbs.impl.NoiseInfoSourceProvider;
import kd.taxc.tcret.business.hbs.impl.SolidWasteSourceProvider;

/**
 * 环保税源数据汇总
 */
public class HbsSourceProvider {
	/**
	 * A HashMap, so providers are visited in no fixed order and the order of rows returned by
	 * execute can change.
	 */
	private static final Map<String, ISourceProvider> providerMap = new HashMap<>();

	static {
		providerMap.put("tdm_pollution_air_water", new AirWaterSourceProvider());
		providerMap.put("tdm_solid_waste_info", new SolidWasteSourceProvider());
		providerMap.put("tdm_noise_info", new NoiseInfoSourceProvider());
	}

	/**
	 * 采集源数据
	 */
	public static List<DynamicObject> execute(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
		List<DynamicObject> result = new ArrayList<>();
		for (Map.Entry<String, ISourceProvider> entry : providerMap.entrySet()) {
			ISourceProvider provider = entry.getValue();
			List<DynamicObject> sourceList = provider.query(orgId, skssqq, skssqz, taxoffice, sbbid);
			// Mapping data is saved per provider before its rows join the result, so an exception
			// from a later provider leaves earlier mappings already saved.
			SourceOperateHelper.saveMappingData(entry.getKey(), sbbid, sourceList);
			//结果集加入返回
			result.addAll(sourceList);
		}
		return result;
	}

	/**
	 * 构建申报项收集对象（tcret_pbt_items申报项结构）
	 */
	public static DynamicObjectCollection buildDeclareItem(Long orgId, Date skssqq, Date skssqz, Long taxoffice, Long sbbid) {
		DynamicObjectCollection collection = new DynamicObjectCollection();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
		for (Map.Entry<String, ISourceProvider> entry : providerMap.entrySet()) {
			ISourceProvider provider = entry.getValue();
			boolean exists = provider.exists(orgId, skssqq, skssqz, taxoffice, sbbid);
			if (exists) {
				//构建收集申报项
				DynamicObject aqobject = new DynamicObject(dataEntityType);
				// The item always gets taxtype hbsaq and taxlimit season; orgId, taxoffice and
				// sbbid only steer the exists checks and are not set on it.
				aqobject.set("taxtype","hbsaq");
				aqobject.set("skssqq", skssqq);
				aqobject.set("skssqz", skssqz);
				aqobject.set("taxlimit","season");
				collection.add(aqobject);
				//只要有一个数据源存在数据即可
				break;
			}
		}
		// Empty when no provider reports data, otherwise exactly one item because of the break.
		return collection;
	}

}
