/*
 * Tests ServiceMapper's static registry of custom services. It maps dup-check and
 * attribute-transform services by document type name, and dup-check, delivery method and delivery
 * service by routing rule. rule builds a rule with a send-to method, a service and a pre-routing
 * dup-check service. The mappings are static and outlive each test, so all names start with smt.
 */
package com.wm.app.tn.util;

import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingRule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The custom-service mapping registry, kept in the holder that the factory gives.
 */
class ServiceMapperTest {

    private static RoutingRule rule(String name, String sendTo, String service, String dupCheck) {
        RoutingRule r = new RoutingRule();
        r.setName(name);
        r.setSendTo(sendTo);
        r.setServiceName(service);
        PreRoutingFlags f = new PreRoutingFlags();
        f.setDupCheckSvc(dupCheck);
        r.setPreRoutingFlags(f);
        return r;
    }

    @Test
    void mapsServicesByTypeNameAndRemovesOnEmptyValue() {
        ServiceMapper.setDupCheckMapping("smt.type", "smt.svc:dup");
        ServiceMapper.setAttribTransformMapping("smt.type", new String[] { "smt.svc:x1", "smt.svc:x2" });
        assertEquals("smt.svc:dup", ServiceMapper.getDupCheckMapping("smt.type"));
        assertEquals("smt.svc:x2", ServiceMapper.getAttribTransformMapping("smt.type")[1]);
        // A null type name gives null rather than an exception.
        assertNull(ServiceMapper.getDupCheckMapping((String) null));

        // A null dup-check service and an empty transform array both remove their mapping.
        ServiceMapper.setDupCheckMapping("smt.type", null);
        ServiceMapper.setAttribTransformMapping("smt.type", new String[0]);
        assertNull(ServiceMapper.getDupCheckMapping("smt.type"));
        assertNull(ServiceMapper.getAttribTransformMapping("smt.type"));
    }

    @Test
    void mapsRuleServicesByRuleObjectAndByRuleName() {
        RoutingRule r1 = rule("smt.rule", "smt.method", "smt.svc:deliver", "smt.svc:dup");
        // r2 shares r1's name but differs in every other field and has no send-to.
        RoutingRule r2 = rule("smt.rule", null, "smt.svc:other", "smt.svc:dup2");
        ServiceMapper.setDupCheckMapping(r1);
        ServiceMapper.setCustomDeliveryMethod(r1);
        ServiceMapper.setCustomDeliveryService(r1);
        ServiceMapper.setDupCheckMapping(r2);

        // the dup-check service is kept per rule object, the delivery mappings per rule name
        assertEquals("smt.svc:dup", ServiceMapper.getDupCheckMapping(r1));
        assertEquals("smt.svc:dup2", ServiceMapper.getDupCheckMapping(r2));
        // r2 never had a delivery method set, yet it gets r1's, because that mapping is found by
        // rule name.
        assertEquals("smt.method", ServiceMapper.getDeliveryMethodMapping(r2));
        ServiceMapper.setCustomDeliveryService(r2);
        // r1 now reads r2's service, the last one stored under the shared name.
        assertEquals("smt.svc:other", ServiceMapper.getCustomDeliveryServiceMapping(r1));

        ServiceMapper.setCustomDeliveryMethod(r2);
        // Storing r2's null send-to clears the method for the name, so r1 sees none.
        assertNull(ServiceMapper.getDeliveryMethodMapping(r1));
    }
}
