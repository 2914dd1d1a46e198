package com.quaterio.update;

/**
 * Update related configuration.
 * 
 */
public class Configuration {

	/**
	 * Specifies if authentication against update site should be used.<br>
	 * Default value is <code>true</code>.
	 */
	public Boolean USE_AUTHENTICATION = Boolean.valueOf(true);

	/**
	 * Number of days after which mandatory update is forced.<br>
	 * Default value is <code>30</code>.
	 */
	public Integer DAYS_2_MANDATORY_UPDATE = 30;

	/**
	 * Number of days after which user is asked to perform update and can
	 * cancel/reschedule it.<br>
	 * Default value is <code>14</code>.
	 */
	public Integer DAYS_2_REQUEST_UPDATE = 14;

	/**
	 * Number of days after which user is asked to perform update and skip
	 * installation.<br>
	 * Default value is <code>7</code>.
	 */
	public Integer DAYS_2_REQUEST_UPDATE_ALLOW_SKIP = 7;

	/**
	 * Url of metadata repository.
	 */
	public String METADATA_REPOSITORY_URL;

	/**
	 * Url of artifact repository.
	 */
	public String ARTIFACT_REPOSITORY_URL;

	/**
	 * Name of product for which update is checked.
	 */
	public String PRODUCT_NAME;

}
