/*
 * With v1 installed and the configuration pointed at v2, checks that every offered update replaces
 * demo.feature.group 1.0.0. It also checks that both the licensed 2.0.0 and the unlicensed 3.0.0
 * replacements are listed, each with the validity its properties give.
 */
package com.quaterio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.equinox.p2.operations.Update;
import org.junit.jupiter.api.Test;

class AvailableUpdatesTest extends HostTestBase {

	@Test
	void listsNewestLicensedAndUnlicensedUpdateOfInstalledFeature() throws Exception {
		install(repo("v1"));
		configure(repo("v2"));

		// Keyed by the replacement's version, so the final comparison does not depend on the order
		// updates arrive in.
		Map<String, P2Util.Validity> updates = new TreeMap<>();
		for (Update update : UpdateManager.INSTANCE.getAvailableUpdates(USER, PASSWORD, HARDWARE)) {
			assertEquals("demo.feature.group 1.0.0", update.toUpdate.getId() + " " + update.toUpdate.getVersion());
			updates.put(update.replacement.getVersion().toString(), P2Util.getValidity(update.replacement));
		}
		assertEquals(Map.of("2.0.0", P2Util.Validity.VALID_LICENSE, "3.0.0", P2Util.Validity.UNLICENSED_FEATURE), updates);
	}
}
