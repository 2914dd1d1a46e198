/*
 * Asks the update server whether newer versions exist for the user's installed units before any p2
 * update is run. hasUpdatesForUser takes the highest installed version of each updatable unit id
 * through P2Util and writes them as a comma-separated id:version path segment. It then builds a
 * GET URL from the metadata repository URL, an MD5-based credential, the product name and the
 * hardware id. The first line of the reply decides the result, and any text containing "true"
 * means updates exist.
 */
package com.quaterio.update;

import com.quaterio.update.exceptions.IncorrectSetupException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ecf.core.util.Base64;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreliminaryUpdateCheck {

	private static final Logger LOGGER = LoggerFactory.getLogger(PreliminaryUpdateCheck.class);
	
	/**
	 * IncorrectSetupException from the installed-unit lookup reaches the caller unchanged; network
	 * problems never do, because the request helper catches them.
	 */
	public static boolean hasUpdatesForUser(IProgressMonitor monitor, String username, String password, int hardwareId,
			String productId, Set<String> updatableUnitIds) throws IncorrectSetupException {
				
		boolean result = false;
		
		// Determine highest installed versions of all updatable units
		Map<String, Version> highestInstalledVersions = getHighestInstalledVersions(monitor, updatableUnitIds);
		String updateableUnitsString = generateUpdateableUnitList(highestInstalledVersions);
		
		String hasUpdatesUrl = generateHasUpdatesUrl(username, password, productId, hardwareId, updateableUnitsString);
						
		// Execute hasUpdates request
		String response = executeHasUpdatesRequest(hasUpdatesUrl);
				
		// An empty answer (null) holds no "true"
		if(response != null && response.contains("true")) {
			result = true;
		}

		return result;
	}

	/**
	 * Generate URL representation of updateable units.<br>
	 * The ".product" and ".feature.group" suffixes are stripped from the IDs,
	 * each unit is written as "id:version" and the units are separated by
	 * commas. If there are no units, "-" is returned.
	 * 
	 * @param highestInstalledVersions
	 *            highest installed version per updatable unit id.
	 * @return String containing updatable units.
	 */
	private static String generateUpdateableUnitList(Map<String, Version> highestInstalledVersions)
	{
		// Generate comma separated list of updateable units
		StringBuilder updateableUnitList = new StringBuilder();
		
		// Entries come out in HashMap iteration order, so the order of units in the list is not
		// fixed between calls.
		for (Entry<String, Version> mapEntry : highestInstalledVersions.entrySet()) {
			
			String id = mapEntry.getKey();
			
			// At most one suffix is removed, and ".product" is checked first, so
			// "a.b.feature.group" becomes "a.b".
			if(id.endsWith(".product")) {
				id = id.substring(0, id.lastIndexOf(".product"));
			}
			else if (id.endsWith(".feature.group")) {
				id = id.substring(0, id.lastIndexOf(".feature.group"));
			}
			
			// For example, id "x.feature.group" at version 1.2.0 adds "x:1.2.0," here.
			updateableUnitList.append(id + ":" + mapEntry.getValue()+ ",");
		}
		
		String updateableUnitsString = updateableUnitList.toString();
				
		if(!updateableUnitsString.isEmpty())
		{
			// Drops the trailing comma, e.g. "a:1.0.0,b:2.0.0," becomes "a:1.0.0,b:2.0.0".
			updateableUnitsString = updateableUnitsString.substring(0, updateableUnitsString.length() - 1);
		}
		else
		{
			// Without this placeholder an empty list would leave "//" in the URL between the
			// hardware id and hasUpdates.
			updateableUnitsString = "-";
		}
		return updateableUnitsString;
	}
	
	
	/**
	 * Keeps only ids listed in updatableUnitIds; ids that are not installed get no entry, so the
	 * map may be empty.
	 */
	private static Map<String, Version> getHighestInstalledVersions(IProgressMonitor monitor, Set<String> updatableUnitIds) throws IncorrectSetupException
	{
				
		Map<String, Version> highestInstalledVersions = new HashMap<>();
		
		Set<IInstallableUnit> allInstalledFeatures = P2Util.getAllInstalledFeatures(monitor);
				
		for(IInstallableUnit installedFeature : allInstalledFeatures)
		{
			if(updatableUnitIds.contains(installedFeature.getId()))
			{
				// The first installed unit seen for an id is stored as is; later ones with the
				// same id only replace it if they are newer.
				if(!highestInstalledVersions.containsKey(installedFeature.getId()))
				{
					highestInstalledVersions.put(installedFeature.getId(), installedFeature.getVersion());
				}
				else
				{
					Version currentVersion = highestInstalledVersions.get(installedFeature.getId());
					
					// With 1.0.0 and 1.2.0 both installed, 1.2.0 is kept whichever arrives first.
					if(installedFeature.getVersion().compareTo(currentVersion) > 0)
					{
						highestInstalledVersions.put(installedFeature.getId(), installedFeature.getVersion());
					}
				}		
			}
		}
		
		return highestInstalledVersions;
		
	}
	
	
	/**
	 * The result has the form base + username + ":" + digest +
	 * "/product/hardwareId/units/hasUpdates", with the base URL concatenated directly, so any
	 * separator before the username must already end the configured URL.
	 */
	private static String generateHasUpdatesUrl(String username, String userPassword, String productName, int hardwareId, String updateableUnitsString) {
		
		String hasUpdatesUrl;
		String metadataRepositoryBaseUri = P2Util.getMetadataRepositoryUrl();
		
		try {
			// Generate MD5 digest as user authentication
			String metadataRepositorySecret = metadataRepositoryBaseUri + userPassword + hardwareId;
			byte[] metadataRepositoryDigest = MessageDigest.getInstance("MD5").digest(metadataRepositorySecret.getBytes());
			String metadataRepositoryDigestBase64 = Base64.encode(metadataRepositoryDigest);
			// An MD5 digest is 16 bytes, which Base64 turns into 24 characters ending in "==";
			// removing "=" leaves 22 characters, and removing "/" keeps the digest from adding
			// path separators.
			metadataRepositoryDigestBase64 = metadataRepositoryDigestBase64.replace("/", "");
			metadataRepositoryDigestBase64 = metadataRepositoryDigestBase64.replace("=", "");			
			hasUpdatesUrl = metadataRepositoryBaseUri + username + ":" + metadataRepositoryDigestBase64;
			hasUpdatesUrl = hasUpdatesUrl + "/" + productName;
			hasUpdatesUrl = hasUpdatesUrl + "/" + hardwareId;
			hasUpdatesUrl = hasUpdatesUrl + "/" + updateableUnitsString;
			hasUpdatesUrl = hasUpdatesUrl + "/hasUpdates";
		} catch (NoSuchAlgorithmException e) {
			// Only reached if the runtime offers no MD5, in which case the caller receives null as
			// the URL.
			hasUpdatesUrl = null;
		}
		
		return hasUpdatesUrl;
	}

	/**
	 * Returns only the first line of the body, and only on HTTP 200; any other status code also
	 * leaves the default "true".
	 */
	private static String executeHasUpdatesRequest(String urlString) {
		
		InputStream in = null;
		BufferedReader reader = null;
		
		// Execute hasUpdates request; assume updates are available if the request fails
		String response = "true";
		URL url;
		
		try {
			url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("GET");
			// The 5000 ms limit applies to waiting for data once connected; no connect timeout is
			// set here.
			connection.setReadTimeout(5000);
			int responseCode = connection.getResponseCode();
			
			if(responseCode == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in));
				// An empty body makes readLine return null, which replaces the default "true", so
				// the caller then reports no updates.
				response = reader.readLine();
			}
						
		} catch (MalformedURLException e) {
			LOGGER.warn("Exception while executing request " + e);
		} catch (IOException e) {
			LOGGER.warn("Exception while executing request " + e);
		}
		finally {
			try {
				if(reader != null) {
					reader.close();
				}
				if(in != null) {
					in.close();
				}
            }
            catch(IOException ex) {
            }
		}
		
		return response;
	}
}
