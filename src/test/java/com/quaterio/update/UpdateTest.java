/*
 * Runs UpdateManager's and P2Util's non-interactive update calls against file and HTTP
 * repositories. Each test checks the resulting profile, the stored dates and flags, and the
 * cleanup of bundles and of the download cache. The repositories form a ladder used throughout. v1
 * installs 1.0.0; v2 offers a licensed 2.0.0 and an unlicensed 3.0.0. v3 offers a 4.0.0 marked as
 * needing no license but lacks the 1.0.0 and 2.0.0 bundles, which is how the failing installs are
 * built.
 */
package com.quaterio.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaterio.update.example.Host;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.equinox.internal.p2.touchpoint.natives.Util;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.junit.jupiter.api.Test;

class UpdateTest extends HostTestBase {

	@Test
	void updateInstallsNewestLicensedVersionOverHttpAndRecordsItsDate() throws Exception {
		assertNull(UpdateManager.INSTANCE.getLastUpdateDate());
		install(repo("v1"));
		assertEquals(Map.of("demo.feature.group", "1.0.0"), installed());

		configure(http("v2"));
		IStatus status = UpdateManager.INSTANCE.update(new NullProgressMonitor(), USER, PASSWORD, HARDWARE);

		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(status), String.valueOf(status));
		assertEquals(Map.of("demo.feature.group", "2.0.0"), installed());
		assertNotNull(UpdateManager.INSTANCE.getLastUpdateDate());
		// the application's policy on unsigned content stays in force
		assertNull(System.getProperty("eclipse.p2.unsignedPolicy"));
		// With 2.0.0 installed, the only newer version is the unlicensed 3.0.0, so a second run
		// finds nothing.
		assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE)));
	}

	@Test
	void nothingNewerTouchesTheCheckDateButNotTheUpdateDate() {
		install(repo("v1"));
		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").remove("last-update");
		// The update date is removed and the check date set to 0, so the assertions below prove
		// which of the two the run wrote.
		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").put("last-update-check", "0");

		assertEquals(Status.Code.NO_UPDATES_AVAILABLE, code(UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE)));
		assertTrue(UpdateManager.INSTANCE.getLastUpdateCheckDate().getTime() > 0);
		assertNull(UpdateManager.INSTANCE.getLastUpdateDate());
	}

	@Test
	void unreachableRepositoryGivesErrorStatus() {
		configure("http://127.0.0.1:1/none/");
		IStatus status = UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE);
		assertEquals(IStatus.ERROR, status.getSeverity());
		// Nothing was installed before, and the failed search leaves the profile empty.
		assertEquals(Map.of(), installed());
	}

	@Test
	void failedInstallLeavesTheProfileUnchanged() {
		// the metadata offers 1.0.0, but the artifact repository lacks its bundle
		Configuration configuration = configure(repo("v1"));
		configuration.ARTIFACT_REPOSITORY_URL = repo("v3");
		UpdateManager.INSTANCE.setConfiguration(configuration);
		// The call runs with autoInstall set and nothing installed; its install of 1.0.0 fails on
		// the missing bundle and the profile stays empty.
		System.setProperty("autoInstall", "true");
		assertEquals(IStatus.ERROR, UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE).getSeverity());
		assertEquals(Map.of(), installed());
	}

	@Test
	void updateMarkedNoLicenseRequiredIsInstalled() {
		install(repo("v1"));
		configure(repo("v3"));
		assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE)));
		// v3's 4.0.0 is installed although the user has no license for it.
		assertEquals(Map.of("demo.feature.group", "4.0.0"), installed());
	}

	@Test
	void systemPropertiesOverrideTheConfiguration() {
		install(repo("v1"));
		// Both repository properties win over the v2 configuration made below: only v3 offers
		// 4.0.0. They are cleared in finally so later tests read their own configuration again.
		System.setProperty(P2Util.METADATA_REPOSITORY_URL_PARAMETER, repo("v3"));
		System.setProperty(P2Util.ARTIFACT_REPOSITORY_URL_PARAMETER, repo("v3"));
		try {
			configure(repo("v2"));
			assertEquals(Status.Code.APPLICATION_UPDATED_SUCCESSFUL, code(UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE)));
		} finally {
			System.clearProperty(P2Util.METADATA_REPOSITORY_URL_PARAMETER);
			System.clearProperty(P2Util.ARTIFACT_REPOSITORY_URL_PARAMETER);
		}
		assertEquals(Map.of("demo.feature.group", "4.0.0"), installed());
	}

	@Test
	void p2TestUpdatesTheProfileFromTheKnownRepositories() throws Exception {
		install(repo("v1"));
		configure(repo("v2"));
		// Its result is unused; the call brings v2 into p2's known repositories for P2Util.test.
		UpdateManager.INSTANCE.getAvailableUpdates(USER, PASSWORD, HARDWARE);

		assertTrue(P2Util.test(new NullProgressMonitor()).isOK());
		// P2Util.test installs 3.0.0, the newest version, which the licensed update path refuses.
		assertEquals(Map.of("demo.feature.group", "3.0.0"), installed());
	}

	@Test
	void installedFeaturesDatesAndFlags() {
		install(repo("v1"));
		assertEquals("1.0.0", UpdateManager.INSTANCE.getFeatureByName("demo.feature.group").getVersion().toString());
		assertNull(UpdateManager.INSTANCE.getFeatureByName("unknown.feature.group"));

		ConfigurationScope.INSTANCE.getNode("com.in2soft.update").remove("last-update-check");
		// With no stored check date, the getter returns a date and also stores it, as milliseconds
		// in a string.
		Date first = UpdateManager.INSTANCE.getLastUpdateCheckDate();
		assertEquals(String.valueOf(first.getTime()), ConfigurationScope.INSTANCE.getNode("com.in2soft.update").get("last-update-check", null));

		UpdateManager.INSTANCE.setSkipUpdateRequested(true);
		assertTrue(ConfigurationScope.INSTANCE.getNode("com.in2soft.update").getBoolean("skip-update-enabled", false));
		assertTrue(UpdateManager.INSTANCE.isSkipUpdateRequested());
		UpdateManager.INSTANCE.setUpdatePerformed(true);
		assertTrue(UpdateManager.INSTANCE.isUpdatePerformed());
		UpdateManager.INSTANCE.setUpdatePerformed(false);
		assertFalse(UpdateManager.INSTANCE.isUpdatePerformed());
	}

	@Test
	void removeUnusedBundlesDropsTheReplacedArtifact() throws Exception {
		// p2 collects after every commit unless switched off, which would hide the effect
		ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector").putBoolean("gc_enabled", false);
		try {
			install(repo("v1"));
			configure(repo("v2"));
			UpdateManager.INSTANCE.update(USER, PASSWORD, HARDWARE);
		} finally {
			// Removed in finally so later tests run with p2's default collection again.
			ConfigurationScope.INSTANCE.getNode("org.eclipse.equinox.p2.garbagecollector").remove("gc_enabled");
		}
		File plugins = new File("target/test-host/installation/plugins");
		// With collection off, the replaced 1.0.0 jar is still on disk after the update.
		assertTrue(new File(plugins, "demo.bundle_1.0.0.jar").exists());

		assertTrue(UpdateManager.INSTANCE.removeUnusedBundles(new NullProgressMonitor()).isOK());

		assertFalse(new File(plugins, "demo.bundle_1.0.0.jar").exists());
		assertTrue(new File(plugins, "demo.bundle_2.0.0.jar").exists());
	}

	@Test
	void clearP2CacheEmptiesTheDownloadCache() throws Exception {
		// One artifact of one byte is written into p2's download cache to give clearP2Cache
		// something to remove.
		IFileArtifactRepository cache = Util.getDownloadCacheRepo(Host.service(IProvisioningAgent.class));
		IArtifactKey key = new ArtifactKey("osgi.bundle", "cached.bundle", Version.create("1.0.0"));
		try (OutputStream out = cache.getOutputStream(new ArtifactDescriptor(key))) {
			out.write(1);
		}
		assertTrue(cache.contains(key));

		P2Util.clearP2Cache();

		// Every key is queried, so this checks that the cache is empty, not just that the one key
		// was removed.
		assertTrue(cache.query(ArtifactKeyQuery.ALL_KEYS, null).isEmpty());
	}
}
