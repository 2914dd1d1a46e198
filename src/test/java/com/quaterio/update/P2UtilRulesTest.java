/*
 * Checks P2Util's rules on hand-made installable units and on the test repositories. It covers
 * validity read from unit properties, filtering of redundant updates per unit id, and the combined
 * install-and-update status across repository changes.
 */
package com.quaterio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quaterio.update.example.Host;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.junit.jupiter.api.Test;

/** The rules the headless update rests on. */
class P2UtilRulesTest extends HostTestBase {

	@Test
	void validityComesFromTheUnitsProperties() {
		// A unit without properties is VALID_LICENSE; every other constant's name set as a
		// property with the value "true" gives that constant.
		assertEquals(P2Util.Validity.VALID_LICENSE, P2Util.getValidity(unit("a", "1.0.0", null)));
		for (P2Util.Validity validity : P2Util.Validity.values()) {
			if (validity != P2Util.Validity.VALID_LICENSE) {
				assertEquals(validity, P2Util.getValidity(unit("a", "1.0.0", validity.toString())));
			}
		}
	}

	@Test
	void redundantUpdatesKeepTheNewestPerUnitAndTheLicensedPassOnlyValidOnes() {
		IInstallableUnit installed = unit("a", "1.0.0", null);
		Set<Update> updates = new HashSet<>();
		updates.add(new Update(installed, unit("a", "1.5.0", null)));
		updates.add(new Update(installed, unit("a", "2.0.0", null)));
		updates.add(new Update(installed, unit("a", "3.0.0", "UNLICENSED_FEATURE")));
		updates.add(new Update(installed, unit("a", "4.0.0", "NO_LICENSE_REQUIRED")));
		IInstallableUnit other = unit("b", "1.0.0", null);
		updates.add(new Update(other, unit("b", "1.1.0", null)));

		// With true only VALID_LICENSE replacements count, so a keeps 2.0.0 over the newer 3.0.0
		// and 4.0.0. With false the newest of any validity, 4.0.0, wins, and b keeps its only
		// update 1.1.0 either way.
		assertEquals(Set.of("a 2.0.0", "b 1.1.0"), names(P2Util.removeRedundantUpdates(updates, true)));
		assertEquals(Set.of("a 4.0.0", "b 1.1.0"), names(P2Util.removeRedundantUpdates(updates, false)));
	}

	@Test
	void installAndUpdateCombinesInstallAndUpdateResults() throws Exception {
		IProvisioningAgent agent = Host.service(IProvisioningAgent.class);
		System.setProperty("autoInstall", "true");
		try {
			configure(repo("v1"));
			// The calls share one profile, so order matters: v1 first installs, a repeat finds
			// nothing to update, v2 updates, and a missing repository fails.
			IStatus installedOnly = P2Util.installAndUpdate(agent, new NullProgressMonitor(), USER, PASSWORD, HARDWARE);
			IStatus neither = P2Util.installAndUpdate(agent, new NullProgressMonitor(), USER, PASSWORD, HARDWARE);
			configure(repo("v2"));
			IStatus updatedOnly = P2Util.installAndUpdate(agent, new NullProgressMonitor(), USER, PASSWORD, HARDWARE);
			configure(repo("missing"));
			IStatus failed = P2Util.installAndUpdate(agent, new NullProgressMonitor(), USER, PASSWORD, HARDWARE);

			assertEquals(IStatus.OK, installedOnly.getSeverity());
			assertEquals(UpdateOperation.STATUS_NOTHING_TO_UPDATE, neither.getCode());
			assertEquals(IStatus.OK, updatedOnly.getSeverity());
			assertEquals(0, updatedOnly.getCode());
			assertEquals(IStatus.ERROR, failed.getSeverity());
		} finally {
			System.clearProperty("autoInstall");
		}
		// The failed call against the missing repository leaves the 2.0.0 update installed.
		assertEquals(Map.of("demo.feature.group", "2.0.0"), installed());
	}

	private static IInstallableUnit unit(String id, String version, String property) {
		InstallableUnitDescription description = new InstallableUnitDescription();
		description.setId(id);
		description.setVersion(Version.create(version));
		if (property != null) {
			// The property value is always "true"; only the key selects the validity.
			description.setProperty(property, "true");
		}
		return MetadataFactory.createInstallableUnit(description);
	}

	private static Set<String> names(Set<Update> updates) {
		Set<String> names = new HashSet<>();
		for (Update update : updates) {
			names.add(update.replacement.getId() + " " + update.replacement.getVersion());
		}
		return names;
	}
}
