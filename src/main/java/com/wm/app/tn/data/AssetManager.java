package com.wm.app.tn.data;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.tpa.TPA;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Picks assets out of import data, to import or export only some of them. An asset is chosen by
 * the id that the import page lists it under: the type key of a binary, contact or external id
 * type and of a field group, the group id of a profile group, the field id, partner id, queue name,
 * attribute id, document type id, rule id, TPA id, DLS rule id, functional privilege id or archive
 * schedule name. A partner brings its extended fields and security data along.
 */
public class AssetManager {

	/**
	 * The part of the import data that the filters select.
	 *
	 * @param filters one a kind of asset: {assetType, all ("true" for every asset of the kind) or ids}
	 */
	public static IData createPartialData(IData data, IData[] filters) {
		IData out = IDataFactory.create();
		if (data == null || filters == null) {
			return out;
		}
		for (IData filter : filters) {
			String assetType = ValuesEmulator.getString(filter, "assetType");
			Set<String> ids = "true".equals(ValuesEmulator.getString(filter, "all")) ? null
					: toSet((String[]) ValuesEmulator.get(filter, "ids"));
			select(assetType, data, out, ids);
		}
		return out;
	}

	/**
	 * Copies the binary types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterBinaryTypes(IData data, IData out, String[] ids, IData dependencies) {
		select("binarytype", data, out, toSet(ids));
	}

	/**
	 * Copies the contact types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterContactTypes(IData data, IData out, String[] ids, IData dependencies) {
		select("contacttype", data, out, toSet(ids));
	}

	/**
	 * Copies the external id types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterExternalIds(IData data, IData out, String[] ids, IData dependencies) {
		select("externalidtype", data, out, toSet(ids));
	}

	/**
	 * Copies the field groups with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFieldGroupData(IData data, IData out, String[] ids, IData dependencies) {
		select("fieldgroup", data, out, toSet(ids));
	}

	/**
	 * Copies the profile groups with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterProfileGroupData(IData data, IData out, String[] ids, IData dependencies) {
		select("profilegroup", data, out, toSet(ids));
	}

	/**
	 * Copies the field definitions with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFieldDefs(IData data, IData out, String[] ids, IData dependencies) {
		select("fielddefinition", data, out, toSet(ids));
	}

	/**
	 * Copies the partner profiles with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterPartners(IData data, IData out, String[] ids, IData dependencies) {
		select("partner", data, out, toSet(ids));
	}

	/**
	 * Copies the queues with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterQueues(IData data, IData out, String[] ids, IData dependencies) {
		select("queue", data, out, toSet(ids));
	}

	/**
	 * Copies the document attributes with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterAttributes(IData data, IData out, String[] ids, IData dependencies) {
		select("documentattribute", data, out, toSet(ids));
	}

	/**
	 * Copies the document types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterDocTypes(IData data, IData out, String[] ids, IData dependencies) {
		select("documenttype", data, out, toSet(ids));
	}

	/**
	 * Copies the processing rules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterRules(IData data, IData out, String[] ids, IData dependencies) {
		select("processingrule", data, out, toSet(ids));
	}

	/**
	 * Copies the TPAs with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterTPAs(IData data, IData out, String[] ids, IData dependencies) {
		select("tpa", data, out, toSet(ids));
	}

	/**
	 * Copies the data level security rules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterDls(IData data, IData out, String[] ids, IData dependencies) {
		select("dls", data, out, toSet(ids));
	}

	/**
	 * Copies the functional permissions with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFPs(IData data, IData out, String[] ids, IData dependencies) {
		select("functionalpermission", data, out, toSet(ids));
	}

	/**
	 * Copies the archive schedules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterArchiveSchedules(IData data, IData out, String[] ids, IData dependencies) {
		select("archiveschedule", data, out, toSet(ids));
	}

	/**
	 * Copies the assets of the kind that ids names (null: every one) from data into out, adding to
	 * the sections out already has.
	 */
	private static void select(String assetType, IData data, IData out, Set<String> ids) {
		if ("binarytype".equals(assetType)) {
			keyed(data, out, "binaryTypes", ids, (key, value) -> value.toString());
		} else if ("contacttype".equals(assetType)) {
			keyed(data, out, "contactTypes", ids, (key, value) -> value.toString());
		} else if ("externalidtype".equals(assetType)) {
			keyed(data, out, "idTypes", ids, (key, value) -> value.toString());
		} else if ("fieldgroup".equals(assetType)) {
			keyed(data, out, "fldgrps", ids, (key, value) -> value.toString());
		} else if ("profilegroup".equals(assetType)) {
			keyed(data, out, "profileGroups", ids, (key, value) -> value.toString());
		} else if ("fielddefinition".equals(assetType)) {
			listed(data, out, "flddefs", ids, f -> ((ProfileFieldMetaData) f).getFieldID(), Vector::new);
		} else if ("partner".equals(assetType)) {
			listed(data, out, "profiles", ids, p -> ((Profile) p).getCorporation().getPartnerID(), Vector::new);
			listed(data, out, "extflds", ids, f -> ((ExtendedProfileField) f).getPartnerID(), Vector::new);
			keyed(data, out, "securityData", ids, (key, value) -> key);
		} else if ("queue".equals(assetType)) {
			keyed(data, out, "queues", ids, (key, value) -> {
				DeliveryQueue q = new DeliveryQueue();
				q.setIData((IData) value);
				return q.getQueueName();
			});
		} else if ("documentattribute".equals(assetType)) {
			keyed(data, out, "attribs", ids, (key, value) -> key);
		} else if ("documenttype".equals(assetType)) {
			keyed(data, out, "types", ids, (key, value) -> key);
		} else if ("processingrule".equals(assetType)) {
			listed(data, out, "rules", ids, r -> ((RoutingRule) r).getID(), RoutingRuleList::new);
		} else if ("tpa".equals(assetType)) {
			listed(data, out, "tpas", ids, t -> ((TPA) t).getTPAID(), Vector::new);
		} else if ("dls".equals(assetType)) {
			array(data, out, "dls", ids, "RuleID");
		} else if ("functionalpermission".equals(assetType)) {
			array(data, out, "fp", ids, "FunctionalPrivilageID");
		} else if ("archiveschedule".equals(assetType)) {
			listed(data, out, "archSvcs", ids, a -> ((ScheduledArchivalService) a).getName(), Vector::new);
		}
	}

	/**
	 * The ids as a set; no ids choose none.
	 */
	private static Set<String> toSet(String[] ids) {
		return ids == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(ids));
	}

	/**
	 * Copies the chosen entries of a section that is an IData of key to asset.
	 */
	private static void keyed(IData data, IData out, String section, Set<String> ids,
			BiFunction<String, Object, String> idOf) {
		IData from = (IData) ValuesEmulator.get(data, section);
		if (from == null) {
			return;
		}
		IDataCursor cur = from.getCursor();
		while (cur.next()) {
			if (ids == null || ids.contains(idOf.apply(cur.getKey(), cur.getValue()))) {
				IData to = (IData) ValuesEmulator.get(out, section);
				if (to == null) {
					to = IDataFactory.create();
					ValuesEmulator.put(out, section, to);
				}
				ValuesEmulator.put(to, cur.getKey(), cur.getValue());
			}
		}
		cur.destroy();
	}

	/**
	 * Copies the chosen elements of a section that is a Vector of assets.
	 */
	@SuppressWarnings("unchecked")
	private static void listed(IData data, IData out, String section, Set<String> ids, Function<Object, String> idOf,
			Supplier<? extends Vector> create) {
		Vector<Object> from = (Vector<Object>) ValuesEmulator.get(data, section);
		if (from == null) {
			return;
		}
		for (Object asset : from) {
			if (ids == null || ids.contains(idOf.apply(asset))) {
				Vector<Object> to = (Vector<Object>) ValuesEmulator.get(out, section);
				if (to == null) {
					to = create.get();
					ValuesEmulator.put(out, section, to);
				}
				if (!to.contains(asset)) {
					to.add(asset);
				}
			}
		}
	}

	/**
	 * Copies the chosen documents of a section that is an IData[], each naming its id under idKey.
	 */
	private static void array(IData data, IData out, String section, Set<String> ids, String idKey) {
		IData[] from = (IData[]) ValuesEmulator.get(data, section);
		if (from == null) {
			return;
		}
		IData[] to = (IData[]) ValuesEmulator.get(out, section);
		List<IData> chosen = new ArrayList<IData>(to == null ? new ArrayList<IData>() : Arrays.asList(to));
		for (IData asset : from) {
			if ((ids == null || ids.contains(ValuesEmulator.getString(asset, idKey))) && !chosen.contains(asset)) {
				chosen.add(asset);
			}
		}
		if (!chosen.isEmpty()) {
			ValuesEmulator.put(out, section, chosen.toArray(new IData[chosen.size()]));
		}
	}
}
