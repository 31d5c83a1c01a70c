package com.wm.app.tn.util.impl;

import com.wm.app.tn.route.RoutingRule;

import java.util.Map;

/**
 * The maps that ServiceMapper keeps its custom-service mappings in.
 */
public interface ServiceMapperDataHolder {

	/**
	 * Document type name to its duplicate-check service.
	 */
	Map<String, String> getDupCheckSvcDoctypeMap();

	/**
	 * Processing rule to its duplicate-check service.
	 */
	Map<RoutingRule, String> getDupCheckSvcRuleMap();

	/**
	 * Document type name to its attribute transformation services.
	 */
	Map<String, String[]> getAttrXformSvcMap();

	/**
	 * Processing rule name to its custom delivery method.
	 */
	Map<String, String> getCustomDeliveryMethodRuleMap();

	/**
	 * Processing rule name to its custom delivery service.
	 */
	Map<String, String> getCustomDeliverySvcRuleMap();
}
