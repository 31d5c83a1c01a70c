/*
 * Keeps the five mapping tables that ServiceMapperDataHolder asks for, each built once per holder;
 * every getter hands back that same live map, never a copy, so a change one caller makes is seen
 * by every other user of this holder.
 */
package com.wm.app.tn.util.impl;

import com.wm.app.tn.route.RoutingRule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the custom-service mappings in memory of this server, in maps safe for concurrent use.
 */
class LocalServiceMapperDataHolder implements ServiceMapperDataHolder {

	/**
	 * Single gets and puts lock on the map itself, but iterating a key set, values or entries
	 * needs a synchronized block on the returned map.
	 */
	private final Map<String, String> dupCheckSvcDoctypeMap = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<RoutingRule, String> dupCheckSvcRuleMap = Collections.synchronizedMap(new HashMap<RoutingRule, String>());
	private final Map<String, String[]> attrXformSvcMap = Collections.synchronizedMap(new HashMap<String, String[]>());
	private final Map<String, String> customDeliveryMethodRuleMap = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> customDeliverySvcRuleMap = Collections.synchronizedMap(new HashMap<String, String>());

	public Map<String, String> getDupCheckSvcDoctypeMap() {
		return dupCheckSvcDoctypeMap;
	}

	public Map<RoutingRule, String> getDupCheckSvcRuleMap() {
		return dupCheckSvcRuleMap;
	}

	public Map<String, String[]> getAttrXformSvcMap() {
		return attrXformSvcMap;
	}

	public Map<String, String> getCustomDeliveryMethodRuleMap() {
		return customDeliveryMethodRuleMap;
	}

	public Map<String, String> getCustomDeliverySvcRuleMap() {
		return customDeliverySvcRuleMap;
	}
}
