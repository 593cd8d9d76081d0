/*
 * Resolves a draft category key to a calculation engine and to a service provider. Both come from
 * static maps that are filled once in the static initializer and only read afterwards. Any key not
 * registered returns null from either getter.
 */
package kd.taxc.tcret.business.draft;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.common.constant.TcretDraftConstant;

/**
 * 暂估计算工厂
 */
public class DraftCalculateServiceFactory implements TcretDraftConstant {

	/**
	 * Each engine is a single instance, created once and returned to every caller of that
	 * category.
	 */
	private static Map<String, AbstractEngine> serviceMap = new HashMap<String, AbstractEngine>();
	private static Map<String, ServiceProvider> providerServiceMap = new HashMap<String, ServiceProvider>();

	static {
		serviceMap.put("tcret_fcscj_taxdraft", new FcsPriceEngineServiceImpl());
		serviceMap.put("tcret_fcscz_taxdraft", new FcsHireEngineServiceImpl());
		serviceMap.put("tcret_cztds_taxdraft", new FcsTdsEngineServiceImpl());
		providerServiceMap.put("tcret_fcscj_taxdraft", new FcsServiceProvider());
		providerServiceMap.put("tcret_fcscz_taxdraft", new FcsServiceProvider());
		providerServiceMap.put("tcret_cztds_taxdraft", new FcsServiceProvider());
		// This key has a provider but no engine, so getService returns null for it.
		providerServiceMap.put("tcret_ccs_taxdraft", new CcsServiceProvider());
	}

	/**
	 * Plain map lookup with no fallback; callers must handle a null result.
	 */
	public static AbstractEngine getService(String category) {
		return serviceMap.get(category);
	}

	public static ServiceProvider getProviderServiceMap(String category) {
		return providerServiceMap.get(category);
	}
}
