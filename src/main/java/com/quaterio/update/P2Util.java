/*
 * Drives p2 provisioning for the running application against one configured repository pair. Each
 * run first makes the agent's metadata and artifact repository managers know only the configured
 * repository, optionally with a per-user path built from an MD5 digest of the base URL, password
 * and hardware code. It then optionally installs group units that the profile lacks, and resolves
 * and runs an update operation. That update is filtered by license flags that the repository
 * writes as properties on each replacement unit. All state is static: the Properties object and
 * two lazily cached repository URLs, which setProperties clears, so configuration should be set
 * before the first URL lookup. Further helpers configure the proxy service for the update server,
 * test the connection, read extension-point settings, patch the About text through reflection and
 * run p2 garbage collection; the agent is fetched from the OSGi service registry on every call.
 */
package com.quaterio.update;

import com.quaterio.network.proxy.ProxyAuthenticationRequiredException;
import com.quaterio.network.proxy.ProxyConfigurationChangedListener;
import com.quaterio.network.proxy.ProxyManager;
import com.quaterio.network.proxy.ProxySetter;
import com.quaterio.network.proxy.ui.AuthenticationDialog;
import com.quaterio.update.exceptions.IncorrectSetupException;
import com.quaterio.update.exceptions.UpdateFailedException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.internal.runtime.Product;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ecf.core.util.Base64;
import org.eclipse.equinox.internal.app.ProductExtensionBranding;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.engine.SimpleProfileRegistry;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.internal.p2.touchpoint.natives.Util;
import org.eclipse.equinox.internal.provisional.configurator.Configurator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * P2 Update utilities
 * 
 */
@SuppressWarnings( "restriction" )
public class P2Util {

    /**
     * The constant names double as unit property keys: getValidity looks up each constant's
     * toString() on the unit and treats the value "true" as the flag being set, so renaming a
     * constant changes the key that is read.
     */
    public static enum Validity {
        VALID_LICENSE,
        UNKOWN_UNIT,
        UNKOWN_USER,
        INCORRECT_SECRET,
        NO_LICENSE_REQUIRED,
        UNLICENSED_FEATURE,
        NO_MAINTANCE,
        UNLICENSED_VERSION
    }

    private static final Logger LOGGER = LoggerFactory.getLogger( P2Util.class );

    /**
     * Each of these keys is looked up first as a JVM system property and then in the properties
     * object, so a system property always overrides the configuration file.
     */
    public static final String METADATA_REPOSITORY_URL_PARAMETER = "metadataRepositoryUrl";
    public static final String ARTIFACT_REPOSITORY_URL_PARAMETER = "artifactRepositoryUrl";
    public static final String USE_AUTHENTICATION = "useAuthentication";
    public static final String PRODUCT_NAME = "productName";

    /**
     * Lazily filled caches of the repository base URLs; null means "not looked up yet or not
     * found", and setProperties resets both so the next getter reads again.
     */
    private static String metadataRepositoryUrl = null;
    private static String artifactRepositoryUrl = null;

    /**
     * Key of a metadata repository property; when its value equals
     * MODIFICATION_DUE_TO_MISSING_LICENSE, prepareOperation adds an INFO status with that text to
     * the operation's resolution result.
     */
    public static final String REPOSITORY_MODIFICATION = "repositoryModification";
    public static final String MODIFICATION_DUE_TO_MISSING_LICENSE = "modified-due-to-missing-license";

    // Configuration properties, used when no system property is set
    private static Properties properties = new Properties();

    /**
     * Returns the live object held in the static field; changes made through it are seen by
     * getProductName and the useAuthentication lookups at once, but not by repository URLs that
     * are already cached.
     */
    public static Properties getProperties() {
        return properties;
    }

    /**
     * Swapping the properties without clearing the caches would leave the old URLs in use, because
     * the getters only read configuration while their cache is null.
     */
    public static void setProperties(Properties properties) {
        P2Util.properties = properties;
        metadataRepositoryUrl = null;
        artifactRepositoryUrl = null;
    }

    /**
     * Same as the four-argument form with a NullProgressMonitor, so no progress is reported and
     * cancelling is not possible from outside.
     */
    public static IStatus update(String username, String password, int hardwareCode) {
        return update(new NullProgressMonitor(), username, password, hardwareCode);
    }

    /**
     * Only getAgent's IncorrectSetupException is caught here; installAndUpdate turns its own
     * checked exceptions into ERROR statuses, so callers always get a status. The status is
     * returned unchanged; the branches below only choose the log message by code and severity.
     */
    public static IStatus update(IProgressMonitor monitor, String username, String password, int hardwareCode) {
        LOGGER.debug("Update process for username " + username + " started");

        try {
            IProvisioningAgent agent = getAgent();

            IStatus status = installAndUpdate(agent, monitor, username, password, hardwareCode);

            if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
                LOGGER.debug("Nothing to update. Perform application startup.");
            } else {
                if (status.getSeverity() != IStatus.ERROR) {
                    LOGGER.debug("Successful software update. Restart application.");
                } else {
                    LOGGER.warn("Update or installation failed with status: " + status);
                }
            }
            return status;
        } catch (IncorrectSetupException e) {
            LOGGER.error("Exception during update", e);
            String message = "Update or installation failed: " + e;
            return new Status(IStatus.ERROR, getPluginId(), message, e);
        }
    }

    /**
     * Runs the optional install step and then the update step against the same freshly configured
     * managers. Setting up the managers removes every repository the agent knew before. The result
     * is Status.OK_STATUS when either step changed something without error; otherwise the install
     * error is preferred over the update error; otherwise an OK status carrying the
     * nothing-to-update code.
     */
    public static IStatus installAndUpdate(IProvisioningAgent agent, IProgressMonitor monitor, String username,
        String password, int hardwareCode) {
        LOGGER.debug("installAndUpdate");

        try {

            IMetadataRepositoryManager metadataManager = getMetadataManager(agent, username, password, hardwareCode);
            IArtifactRepositoryManager artifactManager = getArtifactManager(agent, username, password, hardwareCode);

            IStatus installStatus = null;

            try {
                // Any value of the autoInstall system property enables installation, including
                // "false"; only an absent property skips it.
                if (System.getProperty("autoInstall") != null) {
                    installStatus = installNewSoftware(agent, metadataManager, artifactManager, monitor);
                }

            } catch (UnknownProfileException e) {
                LOGGER.error("Exception during installation", e);
                return new Status(IStatus.ERROR, getPluginId(), "UnknownProfileException", e);
            } catch (ProvisionException e) {
                LOGGER.error("Exception during installation", e);
                return new Status(IStatus.ERROR, getPluginId(), "ProvisioningException", e);
            }

            UpdateOperation updateOperation = prepareOperation(agent, metadataManager, artifactManager, monitor);
            IStatus updateStatus = performUpdate(updateOperation, monitor);

            LOGGER.debug("Update process returned with status " + updateStatus);

            // Example: install returns nothing-to-update and update returns an OK status with
            // another code; the first clause is false, so OK_STATUS is returned. With install
            // ERROR and update nothing-to-update both clauses hold and the install error is
            // returned. With both nothing-to-update, control leaves this block and reaches the
            // final return.
            if (((updateStatus == null) || (updateStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) || (updateStatus.getSeverity() == IStatus.ERROR))
                && ((installStatus == null) || (installStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) || (installStatus.getSeverity() == IStatus.ERROR))) {
                if (installStatus != null && installStatus.getSeverity() == IStatus.ERROR) {
                    return installStatus;
                }
                if (updateStatus != null && updateStatus.getSeverity() == IStatus.ERROR) {
                    return updateStatus;
                }

            } else {
                return Status.OK_STATUS;
            }

        } catch (URISyntaxException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "Critical error: Incorrect update syntax", e);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "Critical error: MD5 hashing function not found", e);
        } catch (ProvisionException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "ProvisioningException", e);
        } catch (ConfigurationException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "ConfigurationException", e);
        } catch (IncorrectSetupException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "ConfigurationException", e);
        } catch (OperationCanceledException e) {
            LOGGER.error("Exception during update", e);
            return new Status(IStatus.ERROR, getPluginId(), "OperationCanceledException", e);
        }

        // OK severity with the STATUS_NOTHING_TO_UPDATE code, which update() tests by code; this
        // status uses the bundle's symbolic name, while the error statuses use getPluginId().
        return new Status(IStatus.OK, Activator.getDefault().getBundle().getSymbolicName(),
            UpdateOperation.STATUS_NOTHING_TO_UPDATE, "", null);
    }

    /**
     * Builds the artifact repository URI and makes it the only repository known to the agent's
     * artifact manager. A missing or empty base URL raises ConfigurationException. Only the exact
     * string "true" for useAuthentication, taken from the system property or else the properties
     * object, selects the credential-bearing URI.
     */
    protected static IArtifactRepositoryManager getArtifactManager(IProvisioningAgent agent, String username,
        String password, int hardwareCode) throws ConfigurationException, NoSuchAlgorithmException, URISyntaxException {
        String artifactRepositoryBaseUri = getArtifactRepositoryUrl();
        if (artifactRepositoryBaseUri == null || artifactRepositoryBaseUri.isEmpty())
            throw new ConfigurationException("Artifact repository URL (key=" + ARTIFACT_REPOSITORY_URL_PARAMETER
                + ") not found in configuration file");

        URI artifactRepositoryUri = null;

        // obtain artifact repository
        String useAuthentication = System.getProperty(USE_AUTHENTICATION);
        if (useAuthentication == null) {
            useAuthentication = properties.getProperty(USE_AUTHENTICATION);
        }
        if ("true".equals(useAuthentication))
            artifactRepositoryUri = prepareArtifactRespository(artifactRepositoryBaseUri, username, password, hardwareCode);
        else
            artifactRepositoryUri = URI.create(artifactRepositoryBaseUri);

        LOGGER.debug("artifactRepositoryUri:" + artifactRepositoryUri);
        IArtifactRepositoryManager artifactManager =
            (IArtifactRepositoryManager) agent.getService(IArtifactRepositoryManager.SERVICE_NAME);

        // clean potential old repositories
        for (URI repositoryUri : artifactManager.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_ALL)) {
            artifactManager.removeRepository(repositoryUri);
        }

        artifactManager.addRepository(artifactRepositoryUri);

        return artifactManager;
    }

    /**
     * Same steps as getArtifactManager for metadata. Leaving exactly one known repository matters
     * more here, because installNewSoftware and prepareOperation take element 0 of
     * getKnownRepositories as the repository to load.
     */
    protected static IMetadataRepositoryManager getMetadataManager(IProvisioningAgent agent, String username,
        String password, int hardwareCode) throws ConfigurationException, NoSuchAlgorithmException, URISyntaxException {
        String metadataRepositoryBaseUri = getMetadataRepositoryUrl();
        if (metadataRepositoryBaseUri == null || metadataRepositoryBaseUri.isEmpty())
            throw new ConfigurationException("Metadata repository URL (key=" + METADATA_REPOSITORY_URL_PARAMETER
                + ") not found in configuration file");

        URI metadataRepositoryUri = null;

        // obtain metadata repository
        String useAuthentication = System.getProperty(USE_AUTHENTICATION);
        if (useAuthentication == null) {
            useAuthentication = properties.getProperty(USE_AUTHENTICATION);
        }
        if ("true".equals(useAuthentication))
            metadataRepositoryUri = prepareMetadataRepository(metadataRepositoryBaseUri, username, password, hardwareCode);
        else
            metadataRepositoryUri = URI.create(metadataRepositoryBaseUri);
        LOGGER.debug("metadataRepositoryUri:" + metadataRepositoryUri);
        IMetadataRepositoryManager metadataManager =
            (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);

        // clean potential old repositories
        for (URI repositoryUri : metadataManager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL)) {
            metadataManager.removeRepository(repositoryUri);
        }
        metadataManager.addRepository(metadataRepositoryUri);

        return metadataManager;
    }

    protected static URI prepareMetadataRepository(String baseURI, String username, String password, int hardwareCode)
        throws NoSuchAlgorithmException, URISyntaxException {
        String metadataRepositorySecret = baseURI + password + hardwareCode;

        // Encodes MD5 digest of secret in Base64 encoding, without '/' and '='
        byte[] metadataRepositoryDigest =
            MessageDigest.getInstance("MD5").digest(metadataRepositorySecret.getBytes());
        // A 16-byte MD5 digest gives 24 standard Base64 characters ending in two '=', so the
        // result is 22 characters less any removed '/'; '+' is kept as is.
        String metadataRepositoryDigestBase64 = Base64.encode(metadataRepositoryDigest).replace("/", "").replace("=", "");

        String metadataRepositoryUri = baseURI + username + ":" + metadataRepositoryDigestBase64;
        String productName = getProductName();
        if (productName != null) {
            metadataRepositoryUri += "/" + productName;
        }
        // A username or product name containing characters a URI cannot hold makes this throw
        // URISyntaxException, which installAndUpdate reports as an incorrect update syntax.
        return new URI(metadataRepositoryUri);
    }

    /**
     * Same construction as prepareMetadataRepository with the artifact base URL; because the base
     * URL is part of the digest input, the two digests differ when the two base URLs differ.
     */
    protected static URI prepareArtifactRespository(String baseURI, String username, String password, int hardwareCode)
        throws NoSuchAlgorithmException, URISyntaxException {
        String artifactRepositorySecret = baseURI + password + hardwareCode;

        // Encodes MD5 digest of secret in Base64 encoding, without '/' and '='
        byte[] artifactRepositoryDigest =
            MessageDigest.getInstance("MD5").digest(artifactRepositorySecret.getBytes());
        String artifactRepositoryDigestBase64 =
            Base64.encode(artifactRepositoryDigest).replace("/", "").replace("=", "");

        String artifactRepositoryUri = baseURI + username + ":" + artifactRepositoryDigestBase64;
        String productName = getProductName();
        if (productName != null) {
            artifactRepositoryUri += "/" + productName;
        }
        return new URI(artifactRepositoryUri);
    }

    /**
     * Installs every group unit in the repository whose id matches no unit in the profile, taking
     * the latest version per id. The planner builds a plan, the engine performs it, the profile is
     * then edited so the requested features become root units, and the configurator activates the
     * new bundles. It returns a nothing-to-update status when nothing is missing, the plan status
     * if that is not OK, the engine status on error or cancel, and otherwise the engine status.
     */
    protected static IStatus installNewSoftware(IProvisioningAgent agent, IMetadataRepositoryManager metadataManager,
        IArtifactRepositoryManager artifactManager, IProgressMonitor monitor) throws ProvisionException,
        OperationCanceledException, UnknownProfileException {
        LOGGER.debug("installNewSoftware");

        IPlanner planner = (IPlanner) agent.getService(IPlanner.SERVICE_NAME);
        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);

        String selfID = System.getProperty("eclipse.p2.profile");
        if (selfID == null)
            selfID = IProfileRegistry.SELF;

        // The profile id comes from the eclipse.p2.profile system property, else SELF; the cast to
        // the internal Profile class is what allows addInstallableUnit and
        // addInstallableUnitProperties below.
        Profile currentProfile = (Profile) profileRegistry.getProfile(selfID);
        if (currentProfile == null)
            throw new UnknownProfileException();

        IProfileChangeRequest changeRequest = planner.createChangeRequest(currentProfile);

        IQueryResult<IInstallableUnit> installedIUs = currentProfile.query(QueryUtil.ALL_UNITS, new NullProgressMonitor());
        // Index 0 is the single repository left by getMetadataManager, so this runs only after
        // that setup.
        IMetadataRepository repo = metadataManager.loadRepository(
            metadataManager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL)[0], monitor);

        // $0 is the group property key and $1 the profile's units; a unit qualifies when its group
        // flag is true and its id matches no installed id, and latest keeps the highest version
        // per id. Example: repository has a 1.0, a 1.1 and b 2.0, the profile has b 1.0; the
        // result is {a 1.1}.
        IQuery<IInstallableUnit> query =
            QueryUtil.createQuery("latest(x | x.properties[$0] == true && $1.all(v | x.id != v.id)) ",
                new Object[]{TYPE_GROUP, installedIUs});
        Set<IInstallableUnit> notInstalledFeatures = repo.query(query, new NullProgressMonitor()).toSet();

        // add all IUs which have been found and are not yet installed to the profile
        if (notInstalledFeatures.isEmpty()) {
            // Nothing to install
            LOGGER.debug("we have nothing to install");
            return new Status(IStatus.OK, Activator.getDefault().getBundle().getSymbolicName(),
                UpdateOperation.STATUS_NOTHING_TO_UPDATE, "", null);
        }

        changeRequest.addAll(notInstalledFeatures);

        // calculate plan
        ProvisioningContext context = new ProvisioningContext(agent);
        context.setMetadataRepositories(metadataManager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL));
        context.setArtifactRepositories(artifactManager.getKnownRepositories(IArtifactRepositoryManager.REPOSITORIES_ALL));
        // The context is limited to the repositories the two managers know, which after setup is
        // one of each.
        IProvisioningPlan plan = planner.getProvisioningPlan(changeRequest, context, monitor);

        IStatus status = plan.getStatus();
        if (!status.isOK()) {
            LOGGER.debug("error, return immediately");
            return status;
        }

        // execute plan
        IEngine engine = (IEngine) agent.getService(IEngine.SERVICE_NAME);
        status = engine.perform(plan, monitor);
        // matches tests the severity against the bitmask, so ERROR or CANCEL stops here while
        // WARNING and INFO go on to the profile edit.
        if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
            LOGGER.debug("installation failed, return immediately");
            return status;
        }

        // set the featured PIUs to be root ius (so they can be visible to update etc)
        ((SimpleProfileRegistry) profileRegistry).lockProfile(currentProfile);
        IQueryable<IInstallableUnit> additions = plan.getAdditions();
        IQueryResult<IInstallableUnit> additionUnits = additions.query(QueryUtil.ALL_UNITS, null);
        for (Iterator<IInstallableUnit> additionIterator = additionUnits.iterator(); additionIterator.hasNext();) {
            IInstallableUnit iu = additionIterator.next();

            currentProfile.addInstallableUnit(iu);

            // Matching is by id only, so any added unit sharing a requested feature's id is marked
            // as root regardless of version.
            for (IInstallableUnit feature : notInstalledFeatures) {
                if (iu.getId().equals(feature.getId())) {
                    Map<String, String> props = new HashMap<String, String>();
                    props.put(IProfile.PROP_PROFILE_ROOT_IU, "true");
                    currentProfile.addInstallableUnitProperties(iu, props);
                }
            }

        }
        ((SimpleProfileRegistry) profileRegistry).updateProfile(currentProfile);
        ((SimpleProfileRegistry) profileRegistry).unlockProfile(currentProfile);

        // apply the configuration so the newly installed bundles get activated
        BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
        // Applying the configuration loads the bundles the engine installed; an IOException is
        // only logged, and the engine status is still returned as success.
        Configurator configurator =
            (Configurator) ServiceHelper.getService(bundleContext, Configurator.class.getName());

        try {
            configurator.applyConfiguration();
        } catch (IOException e) {
            LOGGER.error("Exception during new software installation", e);
        }

        return status;
    }

    /**
     * Builds an UpdateOperation limited to the installed group units after refreshing the
     * repository, then replaces its selection. The selection is the union of the latest fully
     * licensed update per id and the latest update per id ignoring license. Example: x has 1.1
     * with a valid license and 1.2 flagged unlicensed; the union holds both, and performUpdate
     * later drops 1.2. ProvisionException is rethrown with a context message;
     * IncorrectSetupException from the profile lookup propagates.
     */
    protected static UpdateOperation prepareOperation(IProvisioningAgent agent,
        IMetadataRepositoryManager metadataManager, IArtifactRepositoryManager artifactManager,
        IProgressMonitor monitor) throws ProvisionException, IncorrectSetupException {
        UpdateOperation operation = null;
        try {

            // create an update operation from a session
            ProvisioningSession session = new ProvisioningSession(agent);

            URI[] knownRepositories = metadataManager.getKnownRepositories(IMetadataRepositoryManager.REPOSITORIES_ALL);
            URI repoUri = knownRepositories[0];
            IMetadataRepository repo = null;
            // A repository the manager already holds is refreshed so its current units and
            // properties are read; otherwise it is loaded.
            if (metadataManager.contains(repoUri)) {
                repo = metadataManager.refreshRepository(repoUri, monitor);
            } else {
                repo = metadataManager.loadRepository(repoUri, monitor);
            }

            Set<IInstallableUnit> allInstalledFeatures = getAllInstalledFeatures(monitor);
            for (IInstallableUnit feature : allInstalledFeatures)
                LOGGER.debug("Currently installed: " + feature.getId() + " " + feature.getVersion());

            // Passing the installed features restricts the operation to updates of those units
            // instead of the whole profile.
            operation = new UpdateOperation(session, allInstalledFeatures);

            // resolve the operation
            SubMonitor sub = SubMonitor.convert(monitor, "Checking for application updates...", 200);
            operation.resolveModal(sub.newChild(100));

            Update[] possibleUpdates = operation.getPossibleUpdates();
            LOGGER.debug("Possible Updates: ");
            for (Update update : operation.getPossibleUpdates()) {
                LOGGER.debug("P> " + update.toString());
            }

            Set<Update> updatesForInstalled = new HashSet<Update>();
            for (Update update : possibleUpdates) {
                updatesForInstalled.add(update);
            }

            // The first call keeps only VALID_LICENSE updates, the second all updates; addAll
            // merges them, so one id can end up with two selected updates of different versions.
            Set<Update> selectedUpdates = removeRedundantUpdates(updatesForInstalled, true);
            selectedUpdates.addAll(removeRedundantUpdates(updatesForInstalled, false));

            Update[] selectedUpdatesArray = selectedUpdates.toArray(new Update[0]);
            operation.setSelectedUpdates(selectedUpdatesArray);
            LOGGER.debug("Selected Updates:");
            for (Update u : selectedUpdatesArray) {
                // Validity is only used for logging here; the license filtering happens in
                // removeRedundantUpdates and again in performUpdate.
                Validity validity = getValidity(u.replacement);
                LOGGER.debug("S> " + u
                    + ((validity == Validity.VALID_LICENSE || validity == Validity.NO_LICENSE_REQUIRED) ? ""
                        : " (*unlicensed: " + validity.toString() + "*)"));
            }

            // Mark the resolution result as modified due to a missing license
            // when the repository says it was modified for that reason
            Map<String, String> properties = repo.getProperties();
            if (properties != null && MODIFICATION_DUE_TO_MISSING_LICENSE.equals(properties.get(REPOSITORY_MODIFICATION))) {

                Status summaryStatus = new Status(IStatus.INFO, getPluginId(), MODIFICATION_DUE_TO_MISSING_LICENSE);
                IStatus resolutionResult = operation.getResolutionResult();
                if (resolutionResult != null) {
                    // Only a MultiStatus can take a child, so a plain resolution result gets no
                    // note, and a null result is skipped.
                    if (resolutionResult instanceof MultiStatus) {
                        MultiStatus multiStatus = (MultiStatus) resolutionResult;
                        multiStatus.add(summaryStatus);
                    }
                }

            }
        } catch (ProvisionException e) {
            String errorMessage = "Exception during preparation of update operation";
            LOGGER.error(errorMessage, e);
            // The caught exception becomes the cause of the new one, so the original detail stays
            // reachable by callers that unwrap it.
            throw new ProvisionException(errorMessage, e);
        }
        return operation;
    }

    /**
     * Keeps updates whose unit to update matches an installed unit by id and by the original
     * version text; null entries are skipped. Because the textual form is compared, "1.0" and
     * "1.0.0" count as different versions. The updates dropped are logged with prefix "R>".
     */
    protected static Set<Update> removeUninstalledUnits(Set<IInstallableUnit> allInstalledFeatures,
        Update[] possibleUpdates) {
        Set<Update> selectedUpdates = new HashSet<Update>();
        LOGGER.debug("Removing Updates because not in profile: ");
        for (Update possibleUpdate : possibleUpdates) {
            if (possibleUpdate != null) {
                boolean found = false;
                for (IInstallableUnit iu : allInstalledFeatures) {
                    if (possibleUpdate.toUpdate.getId().equals(iu.getId())
                        && possibleUpdate.toUpdate.getVersion().getOriginal().equals(iu.getVersion().getOriginal())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    selectedUpdates.add(possibleUpdate);
                } else {
                    LOGGER.debug("R> " + possibleUpdate.toUpdate.getId() + " " + possibleUpdate.toUpdate.getVersion());
                }
            }
        }
        return selectedUpdates;
    }

    /**
     * Keeps one update per id of the unit being replaced: the highest replacement version among
     * updates that pass the filter. With licenseRequired true only VALID_LICENSE passes, so
     * NO_LICENSE_REQUIRED units are dropped in that pass. A rejected update never becomes the
     * stored entry, so the outcome does not depend on HashSet iteration order except on ties,
     * where the first seen is kept. The input set is not modified.
     */
    protected static Set<Update> removeRedundantUpdates(Set<Update> possibleUpdates, final boolean licenseRequired) {
        HashMap<String, Update> latestVersions = new HashMap<String, Update>();

        for (Update update : possibleUpdates) {
            String key = update.toUpdate.getId();
            Update latestUpdate = latestVersions.get(key);
            IInstallableUnit latestIU = latestUpdate == null ? null : latestUpdate.replacement;

            // These standard-output prints report each property key and decision; they do not
            // affect the result.
            for (String s : update.replacement.getProperties().keySet()) {
                System.out.println("*" + update + "   " + s);
            }
            Validity validity = getValidity(update.replacement);
            System.out.println(update + "   " + validity);
            // Comparison is against the currently stored entry for the id; "<= 0" means an equal
            // version does not replace it. Example: 1.2 stored, 1.1 then 1.3 arrive; 1.1 is
            // skipped and 1.3 replaces 1.2.
            if ((latestIU != null && update.replacement.getVersion().compareTo(latestIU.getVersion()) <= 0)
                || (licenseRequired && validity != Validity.VALID_LICENSE)) {
                System.out.println("Remove " + update);
            } else {
                latestVersions.put(key, update);
                System.out.println("Add " + update);
            }
        }
        return new HashSet<Update>(latestVersions.values());
    }

    /**
     * Filters the selected updates once more, resolves them with half of a 200-tick monitor and
     * runs the provisioning job with the other half. It returns the resolution status on error or
     * nothing-to-update, an ERROR status when no job can be built, and otherwise the job status. A
     * cancel in resolution or in the job is thrown as OperationCanceledException, which
     * installAndUpdate turns into an ERROR status.
     */
    public static IStatus performUpdate(UpdateOperation operation, IProgressMonitor monitor) {

        // Select updates
        Set<Update> selectedUpdates = new HashSet<Update>();
        for (Update update : operation.getSelectedUpdates()) {
            Validity validity = getValidity(update.replacement);

            // Keeps VALID_LICENSE and NO_LICENSE_REQUIRED updates; any unit whose id contains the
            // fixed JRE id fragment is dropped whatever its license.
            if ((validity == Validity.VALID_LICENSE || validity == Validity.NO_LICENSE_REQUIRED)
                && !update.toUpdate.getId().contains("com.in2soft.jre")) {
                // Do not update the JRE
                selectedUpdates.add(update);
            } else {
                LOGGER.debug("Removing update due to missing license: " + update);
            }
        }

        // Changing the selection invalidates the earlier resolution, which is why resolveModal is
        // called again right after.
        operation.setSelectedUpdates(selectedUpdates.toArray(new Update[selectedUpdates.size()]));

        SubMonitor sub = SubMonitor.convert(monitor, "Installing updates...", 200);
        IStatus status = operation.resolveModal(sub.newChild(100));

        for (Update update : selectedUpdates) {

            LOGGER.debug("Installing: " + update);
        }

        // failed to resolve updates (e.g. no connection)
        if (status.getSeverity() == IStatus.ERROR) {
            LOGGER.warn("Update error: " + operation.getResolutionDetails());
            return status;
        }

        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            // nothing to update
            LOGGER.debug("No updates available");
            return status;
        }

        // canceled
        if (status.getSeverity() == IStatus.CANCEL) {
            LOGGER.debug("Update canceled");
            throw new OperationCanceledException();
        }

        // A null job is turned into an ERROR status instead of an exception, so the caller sees it
        // like any other failed update.
        ProvisioningJob provisioningJob = operation.getProvisioningJob(monitor);
        // updates cannot run from within Eclipse IDE!!!
        if (provisioningJob == null) {
            return new Status(IStatus.ERROR, getPluginId(),
                "ProvisioningJob could not be created - does this application support p2 software installation?");
        }

        status = provisioningJob.runModal(sub.newChild(100));
        LOGGER.debug("Updates status: " + status);

        // A cancel during the job is raised as an exception rather than returned, matching the
        // cancel handling of the resolution step.
        if (status.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }

        return status;
    }

    /**
     * Property key that p2 sets to true on group (feature) units; both profile and repository
     * queries in this class select on it.
     */
    protected static final String TYPE_GROUP = "org.eclipse.equinox.p2.type.group";

    /**
     * Returns every group unit in the local profile, all versions present; a missing profile
     * raises IncorrectSetupException with a setup message rather than returning an empty set.
     */
    public static Set<IInstallableUnit> getAllInstalledFeatures(IProgressMonitor monitor)
        throws IncorrectSetupException {

        IProfile currentProfile = getLocalProfile();

        if (currentProfile == null) {
            throw new IncorrectSetupException("System is not configured for updates");
        } else {
            IQuery<IInstallableUnit> query =
                QueryUtil.createQuery("select( x |x.properties[$0] == true)", new Object[]{TYPE_GROUP});

            return currentProfile.query(query, monitor).toSet();
        }
    }

    /**
     * Checks and installs updates using only the repositories the agent already knows, without the
     * credential URIs, repository reset or license filtering of the main path. Missing agent is
     * logged through Activator and yields null. A nothing-to-update or error resolution is
     * returned without running a job; a cancel in either step is thrown.
     */
    public static IStatus test(IProgressMonitor monitor) {

        BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
        ServiceReference<?> reference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);
        if (reference == null) {
            Activator.log(new Status(IStatus.ERROR, getPluginId(),
                "No provisioning agent found.  This application is not set up for updates."));
            return null;
        }
        // obtain the provisioning agent
        IProvisioningAgent agent = (IProvisioningAgent) bundleContext.getService(reference);

        // create an update operation from a session
        ProvisioningSession session = new ProvisioningSession(agent);
        UpdateOperation operation = new UpdateOperation(session);

        // resolve the operation
        SubMonitor sub = SubMonitor.convert(monitor, "Checking for application updates...", 200);
        IStatus status = operation.resolveModal(sub.newChild(100));
        if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
            return status;
        }

        // canceled
        if (status.getSeverity() == IStatus.CANCEL) {
            throw new OperationCanceledException();
        }

        if (status.getSeverity() != IStatus.ERROR) {
            ProvisioningJob job = operation.getProvisioningJob(null);
            if (job == null) {
                return new Status(IStatus.ERROR, getPluginId(),
                    "ProvisioningJob could not be created - does this application support p2 software installation?");
            }

            status = job.runModal(sub.newChild(100));
            // canceled
            if (status.getSeverity() == IStatus.CANCEL) {
                throw new OperationCanceledException();
            }
        }
        return status;
    }

    /**
     * Runs getAvailableUpdates inside a forked, cancellable ProgressMonitorDialog with no parent
     * shell. The one-element array carries the result out of the anonymous runnable, which can
     * only capture final variables. It returns null when the lookup threw, since those exceptions
     * are only printed, or when the dialog was interrupted.
     */
    public static String[] getAvailableUpdateNames(final String username, final String password, final int hardwareCode) {

        // holder for the result of the runnable
        final String[][] updates = new String[1][];
        ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(null);
        try {
            progressDialog.run(true, true, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        Update[] availableUpdates = getAvailableUpdates(monitor, username, password, hardwareCode);
                        updates[0] = new String[availableUpdates.length];
                        for (int i = 0; i < updates[0].length; ++i) {
                            updates[0][i] = availableUpdates[i].toUpdate.getId();
                        }
                    } catch (IncorrectSetupException e) {

                        e.printStackTrace();
                    } catch (UpdateFailedException e) {

                        e.printStackTrace();
                    }
                }
            });
        } catch (InvocationTargetException e) {
            LOGGER.debug("Exception during update name retrieval", e);
        } catch (InterruptedException e) {
            LOGGER.debug("Exception during update name retrieval", e);
        }
        return updates[0];
    }

    /**
     * Non-UI variant: exceptions propagate, and each selected update is mapped to the id of the
     * unit it would replace, so two selected versions of one unit give the same id twice.
     */
    public static String[] getAvailableUpdateNames(IProgressMonitor monitor, String username, String password,
        int hardwareCode) throws IncorrectSetupException, UpdateFailedException {
        Update[] availableUpdates = getAvailableUpdates(monitor, username, password, hardwareCode);
        String[] updates = new String[availableUpdates.length];
        for (int i = 0; i < updates.length; ++i) {
            updates[i] = availableUpdates[i].toUpdate.getId();
        }
        return updates;
    }

    /**
     * Same as the monitor form with a NullProgressMonitor.
     */
    public static Update[] getAvailableUpdates(String username, String password, int hardwareCode)
        throws IncorrectSetupException, UpdateFailedException {
        return getAvailableUpdates(new NullProgressMonitor(), username, password, hardwareCode);
    }

    /**
     * Uses a lightweight, preliminary check for available updates to determine
     * whether a certain user has any updates available.
     * The complete update check is implemented in method
     * {@link #getAvailableUpdateNames(IProgressMonitor, String, String, int)}, which
     * is used by the UI.
     */
    public static boolean updatesAvailableForUser(String username, String password, int hardwareCode, IProgressMonitor monitor) {
        // Product id and unit ids are read from the extension registry on every call and handed to
        // PreliminaryUpdateCheck. An IncorrectSetupException is logged and leaves the result
        // false, so a setup problem reports no updates. Start, end and elapsed milliseconds are
        // logged for timing.
        long start = System.currentTimeMillis();
        LOGGER.debug("*****  Performance ***** - Preliminary check for updates START: " + start + "ms");

        boolean hasUpdates = false;
        String productId = getUpdateableProductIdFromExtensionpoint();
        Set<String> ius = getUpdateableUnitsFromExtensionpoint();
        try {
            hasUpdates = PreliminaryUpdateCheck.hasUpdatesForUser(monitor, username, password, hardwareCode, productId, ius);
        } catch (IncorrectSetupException e) {
            LOGGER.warn("Exception in preliminary update check");
        }
        LOGGER.info("Updates available for user: " + hasUpdates);

        long end = System.currentTimeMillis();
        LOGGER.debug("*****  Performance ***** - Preliminary check for updates END: " + end + "ms");
        long totalTime = end - start;
        LOGGER.debug("*****  Performance ***** - Preliminary check for updates SUM: " + totalTime + "ms");

        return hasUpdates;
    }

    /**
     * Id of the extension point and the element and attribute names read from its contributions by
     * the two lookup methods below.
     */
    private static final String EXTENSION_POINT_ID = "com.quaterio.update";
    private static final String EXTENSION_POINT_PRODUCT_ELEMENT = "UpdateableProduct";
    private static final String EXTENSION_POINT_UNIT_ELEMENT = "UpdateableUnit";
    private static final String EXTENSION_POINT_PRODUCT_ID_ATTR = "productId";
    private static final String EXTENSION_POINT_UNIT_ID_ATTR = "id";

    /**
     * Gets all installable units from the extension point.
     */
    private static Set<String> getUpdateableUnitsFromExtensionpoint() {
        // Collects the id attribute of every UpdateableUnit element across all contributions;
        // elements without an id are skipped, duplicates collapse in the set, and a missing
        // registry gives an empty set.
        Set<String> updateableUnitIds = new HashSet<String>();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null) {
            LOGGER.debug("Cannot get the extension registry.");
            return updateableUnitIds;
        }

        IConfigurationElement[] configurations = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        for (IConfigurationElement configuration : configurations) {
            LOGGER.debug("Found extension for extension point " + EXTENSION_POINT_ID);
            if (EXTENSION_POINT_UNIT_ELEMENT.equals(configuration.getName())) {

                String updateableUnitId = configuration.getAttribute(EXTENSION_POINT_UNIT_ID_ATTR);
                if (updateableUnitId != null) {
                    updateableUnitIds.add(updateableUnitId);
                }
            }
        }

        return updateableUnitIds;

    }
    
    /**
     * Gets the updateable Product ID from extension point.
     */
    private static String getUpdateableProductIdFromExtensionpoint() {
        // Starts as an empty string, which is what callers get when there is no registry or no
        // UpdateableProduct element. With several such elements the last one in registry order
        // wins, and an element without productId sets the result to null.
        String updateableProductId = "";

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null) {
            LOGGER.debug("Cannot get the extension registry.");
            return updateableProductId;
        }

        IConfigurationElement[] configurations = registry.getConfigurationElementsFor(EXTENSION_POINT_ID);
        for (IConfigurationElement configuration : configurations) {
            LOGGER.debug("Found extension for extension point " + EXTENSION_POINT_ID);
            if (EXTENSION_POINT_PRODUCT_ELEMENT.equals(configuration.getName())) {

                updateableProductId = configuration.getAttribute(EXTENSION_POINT_PRODUCT_ID_ATTR);
            }
        }
        return updateableProductId;
    }

    /**
     * Prepares the repositories and the update operation and maps checked exceptions: algorithm,
     * configuration and URI syntax problems become IncorrectSetupException, provisioning failures
     * become UpdateFailedException. When no possible updates were found the download cache is
     * emptied after the operation is built, so this call's result is not affected by the clearing.
     */
    public static UpdateOperation getUpdateOperation(IProgressMonitor monitor, String username, String password, int hardwareCode)
        throws IncorrectSetupException, UpdateFailedException {
        try {
            IProvisioningAgent agent = getAgent();

            IMetadataRepositoryManager metadataManager = getMetadataManager(agent, username, password, hardwareCode);
            IArtifactRepositoryManager artifactManager = getArtifactManager(agent, username, password, hardwareCode);

            UpdateOperation updateOperation = prepareOperation(agent, metadataManager, artifactManager, monitor);

            if (updateOperation.getPossibleUpdates().length == 0) {
                // no updates looks suspicious---.clean cache
                LOGGER.debug("Clear p2 cache");
                clearP2Cache();
            }

            return updateOperation;
        } catch (NoSuchAlgorithmException e) {
            throw new IncorrectSetupException(e);
        } catch (ConfigurationException e) {
            throw new IncorrectSetupException(e);
        } catch (URISyntaxException e) {
            throw new IncorrectSetupException(e);
        } catch (ProvisionException e) {
            throw new UpdateFailedException(e);
        }
    }

    /**
     * Empties the agent's download cache repository of artifacts. Failures getting the agent or
     * the cache are printed and not rethrown.
     */
    public static void clearP2Cache() {
        IProvisioningAgent agent = null;
        try {
            agent = P2Util.getAgent();
        } catch (IncorrectSetupException e) {
            e.printStackTrace();
        }

        try {
            IFileArtifactRepository cacheRepository = Util.getDownloadCacheRepo(agent);
            LOGGER.info("Deleteing cache repository " + cacheRepository.getLocation());
            cacheRepository.removeAll(new NullProgressMonitor());
        } catch (ProvisionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the operation's selected updates, i.e. the union chosen in prepareOperation, not the
     * possible updates; the license filter of performUpdate has not been applied, so flagged
     * versions can be included.
     */
    public static Update[] getAvailableUpdates(IProgressMonitor monitor, String username, String password,
        int hardwareCode) throws IncorrectSetupException, UpdateFailedException {

        UpdateOperation updateOperation = getUpdateOperation(monitor, username, password, hardwareCode);

        return updateOperation.getSelectedUpdates();
    }

    /***
     * Configures the proxy information: determines the proxy configuration for the update server,
     * sets it in the system and tests the connection.
     */
    public static void proxySetup(Shell parent, String username, String password) {

        // Order of steps: build the credential test URL, get the proxy configuration for it from
        // ProxyManager and pass it to ProxySetter, blank the HTTP and HTTPS entries of the proxy
        // service, test the connection (opening an authentication dialog if the proxy demands it),
        // then write back host, port and ProxyManager's username and password and enable proxies.
        // When no configuration was found, both proxies and system proxies are disabled. An
        // unbuildable test URL ends the method before any change.
        BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
        ServiceReference serviceReference =
            bundleContext.getServiceReference(IProxyService.class.getName());
        IProxyService proxyService = (IProxyService) bundleContext.getService(serviceReference);

        URL metadataRepositoryUrl = getConnectionTestURL(username, password);
        if (metadataRepositoryUrl == null)
            return;

        ProxyConfigurationChangedListener.ProxyConfiguration proxyConfiguration = null;
        try {
            // A URISyntaxException leaves the configuration null, which leads to the disabling
            // branch at the end.
            proxyConfiguration =
                ProxyManager.INSTANCE.getProxyConfiguration(metadataRepositoryUrl.toURI(), new NullProgressMonitor());
        } catch (URISyntaxException e) {
            LOGGER.warn("Incorrect license manager url " + getMetadataRepositoryUrl());
        }

        ProxySetter.INSTANCE.setProxyConfiguration(proxyConfiguration);

        // Only entries of type HTTP and HTTPS are cleared; other proxy types keep their settings.
        IProxyData[] proxyData = proxyService.getProxyData();
        for (IProxyData data : proxyData) {
            if (data.getType().equals("HTTP") || data.getType().equals("HTTPS")) {
                data.setHost(null);
                data.setPort(-1);
                data.setUserid(null);
                data.setPassword(null);
            }
        }

        try {
            proxyService.setProxyData(proxyData);
        } catch (CoreException e) {
            e.printStackTrace();
        }

        try {
            ProxyManager.INSTANCE.testConnection(metadataRepositoryUrl, new NullProgressMonitor());
        } catch (MalformedURLException e) {
            LOGGER.debug("Invalid update url " + getMetadataRepositoryUrl(), e);
        } catch (ProxyAuthenticationRequiredException e) {
            AuthenticationDialog dialog = new AuthenticationDialog(parent, metadataRepositoryUrl);
            dialog.open();
        }
        // Credentials are read after the connection test and dialog, so values entered in the
        // authentication dialog are the ones stored.
        String proxyUsername = ProxyManager.INSTANCE.getUsername();
        String proxyPassword = ProxyManager.INSTANCE.getPassword();
        if (proxyConfiguration != null) {

            proxyData = proxyService.getProxyData();
            for (IProxyData data : proxyData) {
                if (data.getType().equals("HTTP") || data.getType().equals("HTTPS")) {
                    data.setHost(proxyConfiguration.host);
                    data.setPort(proxyConfiguration.port);
                    data.setUserid(proxyUsername);
                    data.setPassword(proxyPassword);
                }
            }
            try {
                proxyService.setProxyData(proxyData);
            } catch (CoreException e) {
                e.printStackTrace();
            }

            proxyService.setProxiesEnabled(true);
        } else {
            proxyService.setProxiesEnabled(false);
            proxyService.setSystemProxiesEnabled(false);
        }
    }

    /***
     * Tests network connection to the update server Also sets current proxy access
     * information
     * 
     * @param parent
     * @return
     */
    public static boolean testConnection(Shell parent) {

        // Tests the plain metadata base URL, without the credential path used by proxySetup. A
        // malformed URL gives false. canConnect starts true, so after the proxy authentication
        // dialog closes the method returns true.
        String metadataRepositoryBaseUri = getMetadataRepositoryUrl();

        boolean canConnect = true;
        URL metadataRepositoryUrl = null;
        try {
            metadataRepositoryUrl = new URL(metadataRepositoryBaseUri);
        } catch (MalformedURLException e) {
            LOGGER.warn(String.format("Incorrect update url [%s]", metadataRepositoryBaseUri));
            return false;
        }

        try {
            canConnect = ProxyManager.INSTANCE.testConnection(metadataRepositoryUrl, new NullProgressMonitor());
        } catch (MalformedURLException e) {
            return false;
        } catch (ProxyAuthenticationRequiredException e) {
            LOGGER.warn(String.format("Proxy authentication error for update server url [%s]", metadataRepositoryBaseUri));
            AuthenticationDialog dialog = new AuthenticationDialog(parent, metadataRepositoryUrl);
            dialog.open();
        }

        return canConnect;
    }

    /**
     * Writes "aboutText" into the private properties map of the running product's branding object,
     * reaching it through the private fields "branding" of Product and "properties" of
     * ProductExtensionBranding. It only has an effect when the product object is of these internal
     * classes; any cast, missing-field or access failure is logged as a warning and ignored.
     */
    public static void setAboutText(String text) {
        Product product = (Product) Platform.getProduct();
        try {
            Field brandingField = Product.class.getDeclaredField("branding");
            brandingField.setAccessible(true);
            ProductExtensionBranding branding = (ProductExtensionBranding) brandingField.get(product);
            Field propertiesField = ProductExtensionBranding.class.getDeclaredField("properties");
            propertiesField.setAccessible(true);
            @SuppressWarnings( "unchecked" )
            HashMap<String, String> properties = (HashMap) propertiesField.get(branding);
            properties.put("aboutText", text);
        } catch (Exception e) {

            LOGGER.warn("Error while setting about Text", e);
        }

    }

    /**
     * Obtains agent used for Provisioning/Updating system
     * 
     * @return Provisioning Agent
     */
    protected static IProvisioningAgent getAgent() throws IncorrectSetupException {
        // Walks activator, bundle, context, service reference and service in order and throws
        // IncorrectSetupException naming the first missing link, so callers never receive a null
        // agent.
        IProvisioningAgent agent = null;
        Bundle bundle = null;
        BundleContext bundleContext = null;
        Activator activator = Activator.getDefault();
        if (activator == null) {
            throw new IncorrectSetupException("Activator must not be null");
        }
        bundle = activator.getBundle();
        if (bundle == null) {
            throw new IncorrectSetupException("Bundle must not be null");
        }
        bundleContext = bundle.getBundleContext();
        if (bundleContext == null) {
            throw new IncorrectSetupException("Bundle context must not be null");
        }
        ServiceReference<?> reference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);

        if (reference == null) {
            String message = "No provisioning agent found.  This application is not set up for updates.";
            LOGGER.error(message);
            throw new IncorrectSetupException(message);
        }
        agent = (IProvisioningAgent) bundleContext.getService(reference);
        if (agent == null) {
            String message = "No provisioning agent found.  This application is not set up for updates.";
            LOGGER.error(message);
            throw new IncorrectSetupException(message);
        }
        return agent;
    }

    /**
     * Checks the flags in a fixed priority: UNKOWN_UNIT, NO_LICENSE_REQUIRED, UNKOWN_USER,
     * INCORRECT_SECRET, UNLICENSED_FEATURE, UNLICENSED_VERSION, NO_MAINTANCE; the first property
     * equal to "true" wins. Example: a unit with both NO_LICENSE_REQUIRED and UNLICENSED_FEATURE
     * set gives NO_LICENSE_REQUIRED. A unit with none of these properties counts as VALID_LICENSE.
     */
    public static Validity getValidity(IInstallableUnit iu) {
        if ("true".equals(iu.getProperty(Validity.UNKOWN_UNIT.toString()))) {
            return Validity.UNKOWN_UNIT;
        }
        if ("true".equals(iu.getProperty(Validity.NO_LICENSE_REQUIRED.toString()))) {
            return Validity.NO_LICENSE_REQUIRED;
        }
        if ("true".equals(iu.getProperty(Validity.UNKOWN_USER.toString()))) {
            return Validity.UNKOWN_USER;
        }
        if ("true".equals(iu.getProperty(Validity.INCORRECT_SECRET.toString()))) {
            return Validity.INCORRECT_SECRET;
        }
        if ("true".equals(iu.getProperty(Validity.UNLICENSED_FEATURE.toString()))) {
            return Validity.UNLICENSED_FEATURE;
        }
        if ("true".equals(iu.getProperty(Validity.UNLICENSED_VERSION.toString()))) {
            return Validity.UNLICENSED_VERSION;
        }
        if ("true".equals(iu.getProperty(Validity.NO_MAINTANCE.toString()))) {
            return Validity.NO_MAINTANCE;
        }
        return Validity.VALID_LICENSE;
    }

    /**
     * System property first, then the properties object; null when neither is set, in which case
     * the repository URIs get no product segment.
     */
    protected static String getProductName() {
        String productName = System.getProperty(PRODUCT_NAME);
        if (productName == null) {
            productName = properties.getProperty(PRODUCT_NAME);
        }
        return productName;
    }

    /**
     * Fixed plugin id used in the ERROR statuses; it differs from the bundle symbolic name used in
     * the nothing-to-update statuses.
     */
    protected static String getPluginId() {
        return "com.in2soft.update.p2.utils";
    }

    /**
     * The cache is only filled with a non-null value; when neither source has the key the result
     * stays null and both are read again on the next call. An empty string is cached like any
     * other value.
     */
    public static String getMetadataRepositoryUrl() {
        // check system property first, then the properties
        if (metadataRepositoryUrl == null) {

            metadataRepositoryUrl = System.getProperty(METADATA_REPOSITORY_URL_PARAMETER);
            LOGGER.debug("System METADATA_REPOSITORY_URL_PARAMETER = " + metadataRepositoryUrl);
            if (metadataRepositoryUrl == null) {
                metadataRepositoryUrl = properties.getProperty(METADATA_REPOSITORY_URL_PARAMETER);
                LOGGER.debug("Properties METADATA_REPOSITORY_URL_PARAMETER = " + metadataRepositoryUrl);
            }
        }
        return metadataRepositoryUrl;
    }

    /**
     * Same lookup and caching as getMetadataRepositoryUrl, without the debug logging.
     */
    public static String getArtifactRepositoryUrl() {
        if (artifactRepositoryUrl == null) {
            artifactRepositoryUrl = System.getProperty(ARTIFACT_REPOSITORY_URL_PARAMETER);
            if (artifactRepositoryUrl == null) {
                artifactRepositoryUrl = properties.getProperty(ARTIFACT_REPOSITORY_URL_PARAMETER);
            }
        }

        return artifactRepositoryUrl;
    }

    /**
     * Appends username + ":" + password + "/p2.index" to the metadata base URL, with the password
     * as given rather than the digest. With no base URL the string begins with "null", the URL
     * constructor fails for lack of a protocol, and null is returned, which makes proxySetup
     * return early.
     */
    public static URL getConnectionTestURL(final String username, final String password) {
        String urlString = getMetadataRepositoryUrl();
        urlString += username + ":" + password + "/p2.index";
        URL testURL = null;
        try {
            testURL = new URL(urlString);
        } catch (MalformedURLException e) {
            LOGGER.debug("Incorrect test URL for update url " + getMetadataRepositoryUrl());
        }
        return testURL;
    }

    /***
     * This function removes unused bundles.
     */
    public static IStatus removeUnusedBundles(IProgressMonitor monitor) throws IncorrectSetupException {
        // Runs p2's garbage collector on the local profile, which removes artifacts the profile no
        // longer references; the agent is looked up here and again inside getLocalProfile, and the
        // result is always OK_STATUS.
        IProvisioningAgent agent = getAgent();
        Profile currentProfile = getLocalProfile();

        GarbageCollector gc = (GarbageCollector) agent.getService(GarbageCollector.SERVICE_NAME);
        gc.runGC(currentProfile);

        return Status.OK_STATUS;
    }

    /**
     * Resolves the profile id as installNewSoftware does, from the eclipse.p2.profile system
     * property or SELF; returns null when the registry has no such profile, which
     * getAllInstalledFeatures turns into an IncorrectSetupException.
     */
    private static Profile getLocalProfile() throws IncorrectSetupException {
        IProvisioningAgent agent = getAgent();
        IProfileRegistry profileRegistry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);

        String selfID = System.getProperty("eclipse.p2.profile");
        if (selfID == null)
            selfID = IProfileRegistry.SELF;

        return (Profile) profileRegistry.getProfile(selfID);
    }
}
