/*
 * Keeps in-memory lookups from document types and routing rules to the services that do duplicate
 * checking, attribute transformation and custom delivery, all inside one static data holder chosen
 * by server install mode. The map setters and getters share those maps: a setter ignores a null
 * key, deletes the entry when no service is given and otherwise stores it, and a getter reads the
 * same map back, returning null when nothing is mapped. Profile-based mappings are accepted but
 * never stored.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.util.impl.ServiceMapperDataHolder;
import com.wm.app.tn.util.impl.ServiceMapperDataHolderFactory;

/**
 * Helps map custom services including Form and Content-Transform services
 * against the service-callout event points including Routing Rules and
 * Trading Partner Profiles
 */
public class ServiceMapper {

	/**
	 * The holder is chosen by ServerManager.getInstallMode() when the class loads, and every
	 * mapping method reads or writes its maps, so all callers share one set of mappings.
	 */
	private static ServiceMapperDataHolder serviceMapperDataHolder;
	static {
		serviceMapperDataHolder = ServiceMapperDataHolderFactory
									.getServiceMapperDataHolder(ServerManager.getInstallMode());
	}


	// public methods to populate mappings

	public static void setDupCheckMapping(String typeName, String svcName) {
		if (typeName == null) {
			return;
		}
		if (svcName == null) {
			serviceMapperDataHolder.getDupCheckSvcDoctypeMap().remove(typeName);
		} else {
			serviceMapperDataHolder.getDupCheckSvcDoctypeMap().put(typeName, svcName);
		}
	}

	public static void setDupCheckMapping(RoutingRule rule) {
		if (rule == null) {
			return;
		}

		// Keyed by the rule object itself, not its name; only a null service removes the entry, so
		// an empty name is stored as given.
		String svcName = rule.getPreRoutingFlags().getDupCheckSvc();

		if (svcName == null) {
			serviceMapperDataHolder.getDupCheckSvcRuleMap().remove(rule);
		} else {
			serviceMapperDataHolder.getDupCheckSvcRuleMap().put(rule, svcName);
		}
	}

	public static void setAttribTransformMapping(String typeName, String[] svcName) {
		if (typeName == null) {
			return;
		}
		// An empty array is treated like null and removes the type's entry.
		if ((svcName == null) || (svcName.length == 0)) {
			serviceMapperDataHolder.getAttrXformSvcMap().remove(typeName);
		} else {
			serviceMapperDataHolder.getAttrXformSvcMap().put(typeName, svcName);
		}
	}

	public static void setCustomDeliveryMethod(RoutingRule rule) {

		// Keyed by rule name and taking the rule's send-to value, whereas setCustomDeliveryService
		// uses the service name; the two maps are separate, so a rule can have both.
		String typeName = rule.getName();
		String svcName = rule.getSendTo();

		if (typeName == null) {
			return;
		}

		if ((svcName == null) || (svcName.length() == 0)) {
			serviceMapperDataHolder.getCustomDeliveryMethodRuleMap().remove(typeName);
		} else {
			serviceMapperDataHolder.getCustomDeliveryMethodRuleMap().put(typeName, svcName);
		}

	}

	public static void setCustomDeliveryService(RoutingRule rule) {

		String typeName = rule.getName();
		String svcName = rule.getServiceName();

		if (typeName == null) {
			return;
		}

		if ((svcName == null) || (svcName.length() == 0)) {
			serviceMapperDataHolder.getCustomDeliverySvcRuleMap().remove(typeName);
		} else {
			serviceMapperDataHolder.getCustomDeliverySvcRuleMap().put(typeName, svcName);
		}

	}

	public static void setCustomDeliveryService(Profile profile) {
		// Profile-based delivery service mappings are not kept
	}


	// public methods to retrieve mappings

	public static String getDupCheckMapping(String typeName) {
		return
			serviceMapperDataHolder.getDupCheckSvcDoctypeMap().get(typeName);
	}

	public static String getDupCheckMapping(RoutingRule rule) {
		return
			serviceMapperDataHolder.getDupCheckSvcRuleMap().get(rule);
	}

	public static String[] getAttribTransformMapping(String typeName) {
		return
			serviceMapperDataHolder.getAttrXformSvcMap().get(typeName);
	}

	public static String getCustomDeliveryServiceMapping(RoutingRule rule) {

		String typeName = rule.getName();
		return serviceMapperDataHolder.getCustomDeliverySvcRuleMap().get(typeName);
	}

	public static String getDeliveryMethodMapping(RoutingRule rule) {

		String typeName = rule.getName();
		return
			serviceMapperDataHolder.getCustomDeliveryMethodRuleMap().get(typeName);

	}

	public static String getCustomDeliverySvcMapping(Profile profile) {

		// Profile-based delivery service mappings are not kept

		return null;
	}

}
