package com.renlerex.webbrowser;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for browser.
 */
public class BrowserUtils {

	private static final Logger LOG = LoggerFactory.getLogger(BrowserUtils.class);

	/**
	 * Extracts URL parameters as String values
	 * 
	 * @param urlStr
	 *            the url to read
	 * @return the parameters as name1=value1&amp;name2=value2, or an empty string
	 */
	public static String extractParametersAsString(final String urlStr) {
		try {
			URIBuilder ub = new URIBuilder(urlStr);
			List<NameValuePair> list = ub.getQueryParams();

			StringBuilder sb = new StringBuilder();
			for (NameValuePair nvp : list) {
				sb.append(nvp.getName() + "=" + nvp.getValue() + "&");
			}

			if (sb.length() > 0) {
				// Drops the trailing "&".
				return sb.substring(0, sb.length() - 1);
			}
		} catch (URISyntaxException e) {
			LOG.warn("Could not extract parameters from url.");
		}
		return "";
	}

	/**
	 * Determines whether a URL has parameters.
	 * 
	 * @param urlStr
	 *            the url to check
	 * 
	 * @return true if the url has query parameters and false otherwise
	 */
	public static boolean hasParameters(final String urlStr) {
		try {
			URIBuilder ub = new URIBuilder(urlStr);
			List<NameValuePair> list = ub.getQueryParams();

			// A url that cannot be parsed counts as having no parameters.
			if (list == null || list.isEmpty()) {
				return false;
			}
			return true;
		} catch (URISyntaxException e) {
			LOG.warn("Could not determine if url has parameters.");
			return false;
		}
	}

	/**
	 * Extracts the plain URL without the query parameters.
	 * 
	 * @param urlStr
	 *            the url to read
	 * @return scheme, host and path of the url, or null if the url cannot be parsed
	 */
	public static String extractPlainUrl(final String urlStr) {
		String plainUrl = null;
		try {
			URIBuilder ub = new URIBuilder(urlStr);
			plainUrl = ub.getScheme() + "://" + ub.getHost() + ub.getPath();
		} catch (URISyntaxException e) {
			LOG.warn("Could not extract plain url from url.");
		}
		return plainUrl;
	}

	/**
	 * Adds a parameter with the given name and a value to the given URL.
	 * 
	 * @param urlStr
	 *            the url to extend
	 * @param parameterName
	 *            the parameter name
	 * @param parameterValue
	 *            the parameter value
	 * @return the extended url, or the given url if it cannot be parsed
	 */
	public static String addParameter(final String urlStr, final String parameterName,
			final String parameterValue) {
		try {
			URIBuilder ub = new URIBuilder(urlStr);
			// Appends even if a parameter with that name already exists.
			ub.addParameter(parameterName, parameterValue);
			return ub.build().toString();
		} catch (URISyntaxException e) {
			LOG.warn("Could not add parameter to url.");
		}
		return urlStr;
	}

	/**
	 * Adds the given parameters as string to the given URL.
	 * 
	 * @param url
	 *            the url to extend
	 * @param parameters
	 *            must follow name1=value1&name2=value2
	 * @return the extended url, or the given url if nothing could be added
	 */
	public static String addParametersAsString(final String url, final String parameters) {
		if (parameters != null && !parameters.isEmpty()) {
			try {
				URIBuilder ub = new URIBuilder(url);
				// Pieces without exactly one "=" are skipped: "a=1&b=&c=2=3" adds only a=1.
				String[] parameterList = parameters.split("&");
				for (String p : parameterList) {
					String[] pair = p.split("=");
					if (pair != null && pair.length == 2) {
						ub.addParameter(pair[0], pair[1]);
					}
				}
				return ub.build().toString();
			} catch (URISyntaxException e) {
				LOG.warn("Could not add parameter as string to url.");
			}
		}
		return url;
	}

	/**
	 * Test a given url to check if it responds
	 * 
	 * @param url
	 *            the url to test
	 * @return true if url is active (200) and false otherwise
	 */
	public static boolean testUrl(String url) {
		// A new client is made for each call and closed in finally. Any status other than 200, or
		// an I/O failure, counts as unreachable; so does no connection or no answer within ten seconds.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpHead method = new HttpHead(url);
		method.setConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).build());

		try {
			HttpResponse response = httpclient.execute(method);
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				return true;
			}
		} catch (IOException e) {
			LOG.warn("Could not open " + url + ".");
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				LOG.warn("Could not close httpclient.");
			}
		}
		return false;
	}

}
