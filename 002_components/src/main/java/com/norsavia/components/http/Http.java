package com.norsavia.components.http;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IProvideLiveDisplayVariables;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.apache.logging.log4j.Logger;

/**
 * A design component that makes one HTTP request each time its input fires, then fires Continue on
 * a 2xx status or Failure otherwise.
 */
public class Http extends AbstractGAppBean implements IProvideLiveDisplayVariables, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * The stored httpMethod value. triggerIn sends GET for 0 and sends 1 to 3 to
	 * doPutOrPostOrDelete.
	 */
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	public static final int HTTP_PUT = 2;
	public static final int HTTP_DELETE = 3;

	/* The Http client is transient - we will create one per instance on the fly as necessary.
	 * When an instance is restored, the httpClient will be null and will be automatically
	 * re-initialized on demand */
	private transient CloseableHttpClient httpClient;
	
	/* Shared connection pool for all Http client instances.
	 * Created lazily on first use, and closed on JVM exit.
	 * Thread-safe across multiple Http objects.
	 */
	private static volatile PoolingHttpClientConnectionManager sharedConnectionManager;

	public Http() {
		TriggerInput inPort = new TriggerInput("Make HTTP Call", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Continue");
		TriggerOutput badPort = new TriggerOutput("Failure");

		// Output order is relied on: triggerIn fires index 0 (Continue) on success and index 1
		// (Failure) on any error.
		setTriggerInputs(new TriggerInput[] { inPort });
		setTriggerOutputs(new TriggerOutput[] { outPort, badPort });
	}

	public void triggerIn(TriggerContext context) throws Exception {
		try {
			switch (httpMethod) {
			case HTTP_GET:
				doGet(context.getLogger());
				break;
			case HTTP_PUT:
			case HTTP_POST:
			case HTTP_DELETE:
				doPutOrPostOrDelete(context.getLogger());
				break;
			}
			// Continue fires only after the status check and any response handling have finished
			// without throwing.
			getTriggerOutputs()[0].processTrigger(this, context);
		} catch (HttpStatusException ex) {
			// A bad status means the connection itself worked, so the client is kept and only the
			// message is logged.
			context.getLogger().error("HTTP component {}: {}", getName(), ex.getMessage());
			getTriggerOutputs()[1].processTrigger(this, context);
		} catch (Exception ex) {
			// Any other error drops the client. The next trigger builds a fresh one, and the
			// shared pool stays open.
			closeClient();
			context.getLogger().error(ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	/**
	 * Closes the HTTP client when the application ends
	 */
	@Override
	public void applicationEnding() throws Exception {
		// Only the per-instance client is closed here. The shared pool is closed by the shutdown
		// hook.
		closeClient();
		super.applicationEnding();
	}

	@Override
	public void applicationPreRefresh() throws Exception {
		// Dropping the client makes the next call rebuild it, picking up the current username and
		// password.
		closeClient();
		super.applicationPreRefresh();
	}

	private static final Object connectionManagerLock = new Object();

	private static final int MAX_TOTAL_CONNECTIONS = 200;

	private static final int MAX_CONNECTIONS_PER_ROUTE = 20;

	private static final int CONNECT_TIMEOUT_SECONDS = 15;

	private static final int RESPONSE_TIMEOUT_SECONDS = 60;

	/**
	 * Get or create the shared connection manager
	 * Thread-safe: uses double-check locking pattern
	 * 
	 * @return shared PoolingHttpClientConnectionManager instance
	 */
	private static PoolingHttpClientConnectionManager getSharedConnectionManager() {
		// Double-checked locking. The field is volatile so a thread that skips the lock sees a
		// fully configured manager.
		if (sharedConnectionManager == null) {
			synchronized (connectionManagerLock) {
				if (sharedConnectionManager == null) {
					sharedConnectionManager = new PoolingHttpClientConnectionManager();
					// Up to 200 pooled connections in total and 20 per host, so ten hosts can be
					// fully busy before callers wait.
					sharedConnectionManager.setMaxTotal(MAX_TOTAL_CONNECTIONS);
					sharedConnectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

					// Register shutdown hook to close pool on JVM exit
					Runtime.getRuntime().addShutdownHook(new Thread(() -> {
						synchronized (connectionManagerLock) {
							if (sharedConnectionManager != null) {
								try {
									sharedConnectionManager.close();
								} catch (Exception ex) {
									// Best effort cleanup
								}
								sharedConnectionManager = null;
							}
						}
					}, "Http-ConnectionManager-Shutdown"));
				}
			}
		}
		return sharedConnectionManager;
	}

	/**
	 * Close the HTTP client (the shared connection pool stays open)
	 */
	private void closeClient() {
		if (httpClient != null) {
			try {
				httpClient.close();
			} catch (IOException ex) {
				// ignore, we're closing the instance anyway
			}
			// Null tells getHttpClient to build a new client on the next request.
			httpClient = null;
		}
	}

	/**
	 * If username is specified, return a provider that has the provided user and password
	 * @return the credentialsProvider to use with the client
	 */
	private CredentialsProvider getCredentialsProvider() {
		CredentialsProvider credsProvider;
		// An empty username means no credentials provider, so no basic credentials are offered.
		if (!username.isEmpty()) {
			BasicCredentialsProvider basicProvider = new BasicCredentialsProvider();
			// A null host and port -1 make the credentials apply to any host and port.
			basicProvider.setCredentials(new AuthScope(null, -1),
					new UsernamePasswordCredentials(getUsername(), getPassword().toCharArray()));
			credsProvider = basicProvider;
		} else {
			credsProvider = null;
		}
		return credsProvider;
	}

	/**
	 * Get the default request configuration with timeouts
	 * @return RequestConfig with timeout settings
	 */
	public static RequestConfig getDefaultRequestConfig() {
		// Waits up to 15 s for a pooled connection, 15 s to connect, and 60 s for response data.
		return RequestConfig.custom()
				.setConnectionRequestTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT_SECONDS))
				.setConnectTimeout(Timeout.ofSeconds(CONNECT_TIMEOUT_SECONDS))
				.setResponseTimeout(Timeout.ofSeconds(RESPONSE_TIMEOUT_SECONDS))
				.build();
	}

	/**
	 * Lazily initialize the HTTP client as necessary. Uses the connection pool
	 * shared across all Http component instances.
	 * 
	 * @return the HTTP client
	 */
	private CloseableHttpClient getHttpClient() {
		// The client is built once per instance. Credentials are captured here, so later setter
		// changes apply only after closeClient.
		if (httpClient == null) {
			CredentialsProvider credProvider = getCredentialsProvider();

			PoolingHttpClientConnectionManager connectionManager = getSharedConnectionManager();

			HttpClientBuilder builder = HttpClients.custom()
					.setConnectionManager(connectionManager)
					.setConnectionManagerShared(true) // Share connection pool across all Http objects
					.setDefaultRequestConfig(getDefaultRequestConfig());

			if (credProvider != null) {
				builder.setDefaultCredentialsProvider(credProvider);
			}

			httpClient = builder.build();
		}
		return httpClient;
	}

	/* The processed URL will resolve all variables into values. We don't want to serialize it,
	 * so it is transient. It is created lazily on first use. */
	transient IMessageWithVariables processedUrl;

	/**
	 * Get the URL, with all variables replaced with their values
	 * @return the processed URL
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException
	 */
	private URI getProcessedUrl() throws URISyntaxException, UnsupportedEncodingException {
		// The URL template is created and resolved on the first call after the URL is set or
		// changed.
		if (processedUrl == null) {
			processedUrl = IMessageWithVariables.create(url);
			processedUrl.resolve(getDesign());
		}
		URIBuilder urlBuilder = new URIBuilder(processedUrl.getResolvedMessage());
		for( QueryParameter qp : queryParameters) {
			urlBuilder.addParameter(qp.getProcessedName(getDesign()), qp.getProcessedValue(getDesign()));
		}
		return urlBuilder.build();
	}

	/**
	 * Perform an HTTP GET
	 * 
	 * @param logger
	 * @throws Exception
	 */
	private void doGet(Logger logger) throws Exception {
		HttpGet request = new HttpGet(getProcessedUrl());

		CloseableHttpResponse response = null;
		try {
			response = getHttpClient().execute(request);
			checkStatus(response);
			// The body is read or consumed in either branch so the connection can go back to the
			// pool for reuse.
			if (responseVariables.length > 0) {
				processResponse(response, logger);
			} else if (response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/* The processed postContent will resolve all variables into values. We don't want to serialize it,
	 * so it is transient. It is created lazily on first use. */
	transient IMessageWithVariables processedPostContent;

	private String getProcessedPostContent() {
		if (processedPostContent == null) {
			processedPostContent = IMessageWithVariables.create(postContent);
			processedPostContent.resolve(getDesign());
		}
		return processedPostContent.getResolvedMessage();
	}

	/**
	 * For HTTP Put, Post, or Delete
	 * 
	 * @param logger
	 * @throws Exception
	 */
	private void doPutOrPostOrDelete(Logger logger) throws Exception {
		ClassicHttpRequest request;
		switch (httpMethod) {
		case HTTP_POST:
			request = new HttpPost(getProcessedUrl());
			// POST and PUT send the resolved postContent as application/json in UTF-8.
			StringEntity entity = new StringEntity(getProcessedPostContent(), ContentType.APPLICATION_JSON);
			((HttpUriRequestBase)request).setEntity(entity);
			break;

		case HTTP_PUT:
			request = new HttpPut(getProcessedUrl());
			entity = new StringEntity(getProcessedPostContent(), ContentType.APPLICATION_JSON);
			((HttpUriRequestBase)request).setEntity(entity);
			break;

		case HTTP_DELETE:
		default:
			// Any method value other than POST or PUT sends a DELETE with no body.
			request = new HttpDelete(getProcessedUrl());
		}

		((HttpUriRequestBase)request).setHeader("Accept", "application/json");
		((HttpUriRequestBase)request).setHeader("Content-type", "application/json");

		CloseableHttpResponse response = null;
		try {
			response = getHttpClient().execute(request);
			checkStatus(response);
			if (responseVariables.length > 0) {
				processResponse(response, logger);
			} else if (response.getEntity() != null) {
				EntityUtils.consume(response.getEntity());
			}
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Exception to throw when a service returns a status that is not
	 * between 200 and 299
	 */
	private static class HttpStatusException extends Exception {
		private static final long serialVersionUID = 1L;

		HttpStatusException(String message) {
			super(message);
		}
	}

	/**
	 * Check status to make sure it is 200 to 299
	 * if not, throw an exception with the status and response body
	 * 
	 * @param response
	 * @throws HttpStatusException 
	 */
	private void checkStatus(CloseableHttpResponse response) throws HttpStatusException {
		int status = response.getCode();
		// Only 200 to 299 count as success.
		if (status < 200 || status > 299) {
			StringBuilder message = new StringBuilder("The server returned status ").append(status);
			if (response.getReasonPhrase() != null && !response.getReasonPhrase().isEmpty()) {
				message.append(" ").append(response.getReasonPhrase());
			}
			try {
				// Reading the body also consumes it, so the connection is released before the
				// exception is thrown.
				String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
				if (body != null && !body.trim().isEmpty()) {
					body = body.trim();
					// The body is trimmed first, then cut to 500 characters. A 600-character body
					// logs its first 500 characters followed by "...".
					if (body.length() > MAX_LOGGED_BODY_LENGTH) {
						body = body.substring(0, MAX_LOGGED_BODY_LENGTH) + "...";
					}
					message.append(": ").append(body);
				}
			} catch (Exception ex) {
				// ignore failures reading the body; the status alone is reported
			}
			// triggerIn catches this type separately so that the client is not closed.
			throw new HttpStatusException(message.toString());
		}
	}

	/* Parses the JSON response body and updates each response variable from it */
	private void processResponse(CloseableHttpResponse response, Logger logger) throws Exception {
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			logger.warn("HTTP component {}: the response has no content. The response variables were not updated.", getName());
			return;
		}
		
		String responseBody = null;
		
		try {
			responseBody = EntityUtils.toString(entity);
			if (responseBody == null || responseBody.isEmpty()) {
				logger.warn("HTTP component {}: the response has no content. The response variables were not updated.", getName());
				return;
			}
			
			// The body is parsed once and shared by all response variables. A parse error reaches
			// triggerIn and fires Failure.
			Object parsedBody = ResponseVariable.parseJson(responseBody);
			for (ResponseVariable var : responseVariables) {
				try {
					// A failure on one variable is logged and does not stop the others, and
					// Continue still fires.
					var.updateVariableFromParsedJson(parsedBody);
				} catch (Exception ex) {
					logger.error("Error processing HTTP component {}: {}", getName(), ex.getMessage());
				}
			}
		} catch (Exception ex) {
			// rethrow
			throw ex;
		} finally {
			try {
				// Runs even when reading or parsing failed, so the stream is released.
				EntityUtils.consume(entity);
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	/**
	 * Update Http parameters that contain variable names with this component name to match the new user-supplied name
	 */
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		super.designComponentNameChanged(oldName, newName);

		// Rewrites references to the renamed component inside the URL, body and query parameters.
		// Response variables are not changed here.
		url = IMessageWithVariables.updateComponentName(url, oldName, newName);
		postContent = IMessageWithVariables.updateComponentName(postContent, oldName, newName);
		processedUrl = null;
		processedPostContent = null;

		for (QueryParameter param : queryParameters) {
			param.designComponentNameChanged(oldName, newName);
		}
	}

	private int httpMethod;

	public int getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
	}

	private String url = "";

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
		processedUrl = null;
	}

	private String username = "";

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@GriffinSecret
	private String password = "";

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private QueryParameter queryParameters[] = new QueryParameter[0];

	public QueryParameter[] getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(QueryParameter[] queryParameters) {
		this.queryParameters = queryParameters;
	}

	private String postContent = "";

	public String getPostContent() {
		return this.postContent;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
		processedPostContent = null;
	}

	private ResponseVariable responseVariables[] = new ResponseVariable[0];

	public ResponseVariable[] getResponseVariables() {
		return responseVariables;
	}

	public void setResponseVariables(ResponseVariable[] responseVariables) {
		this.responseVariables = responseVariables;
		// Replacing the response variables also rebuilds the design variables the component
		// exposes.
		updateDesignVariables();
	}

	public void updateDesignVariables() {
		if (responseVariables == null) {
			setDesignVariables(new DesignVariable[0]);
			return;
		}

		// vars[i] matches responseVariables[i] index for index. The bean is set before each
		// variable is created.
		DesignVariable vars[] = new DesignVariable[responseVariables.length];
		for (int i = 0; i < vars.length; i++) {
			responseVariables[i].setBean(this);
			responseVariables[i].createVariable();
			vars[i] = responseVariables[i].getVariable();
		}
		setDesignVariables(vars);
	}

	/**
	 * Upon changing properties, we have to update the design variables
	 */
	public void postPropertiesUpdate() {
		updateDesignVariables();
	}

	/**
	 * If there is no URL, the properties are not configured.
	 */
	public boolean isConfigured() {
		// Configured only when the URL is non-blank and the URL, the body and every query
		// parameter validate against the design.
		if (url.trim().isEmpty()) {
			return false;
		}

		if (!IMessageWithVariables.create(url).validateMessage(getDesign()))
			return false;

		if (!IMessageWithVariables.create(postContent).validateMessage(getDesign()))
			return false;

		for (QueryParameter param : queryParameters) {
			if (!param.validate(getDesign()))
				return false;
		}

		return true;
	}

	/**
	 * Persist variable values across a signature change
	 * @param from properties from the bean that is being replaced
	 */
	@Override
	public void copyTransientProperties(GAppBean from) {
		// Assumes the replaced bean is also an Http.
		Http fromBean = (Http) from;

		for (int i = 0; i < responseVariables.length; i++) {
			for (ResponseVariable fromVar : fromBean.responseVariables) {
				// A match needs the same name, ignoring case, and the same type code. The first
				// matching old variable wins.
				if (!fromVar.getVariableName().equalsIgnoreCase(responseVariables[i].getVariableName())) {
					continue;
				}
				if (fromVar.getVariableType() != responseVariables[i].getVariableType()) {
					continue;
				}
				// Values are copied into the existing variable objects. A type code outside 1 to 4
				// copies nothing but still ends the search.
				try {
					switch (responseVariables[i].getVariableType()) {
					case 1: // number
						((NumberVariable) responseVariables[i].getVariable())
								.setData(((NumberVariable) fromVar.getVariable()).getData());
						break;
					case 2: // string
						((StringVariable) responseVariables[i].getVariable()).setStringValue(
								((StringVariable) fromVar.getVariable()).getStringValue());
						break;
					case 3: // number array
						((NumberArrayVariable) responseVariables[i].getVariable())
								.setData(((NumberArrayVariable) fromVar.getVariable()).getData());
						break;
					case 4: // string array
						((StringArrayVariable) responseVariables[i].getVariable()).setStringValue(
								((StringArrayVariable) fromVar.getVariable()).getStringValue());
						break;
					}
				} catch (Exception ex) {
					// ignore any errors copying data over.
				}
				// We copied the value over, if we got there. Move to the next variable
				break;
			}
		}
	}

	/**
	 * @return a list of keywords associated with this component
	 */
	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();

		words.addAll(Arrays.asList(super.getSearchKeywords()));

		// The raw templates are indexed, not their resolved values.
		words.add(url);

		for (QueryParameter param : queryParameters) {
			words.add(param.getName());
			words.add(param.getValue());
		}

		for (ResponseVariable var : responseVariables) {
			words.add(var.getVariableName());
			words.add(var.getFieldPath());
		}

		words.add(postContent);

		return words.toArray(new String[words.size()]);
	}

	/**
	 * The maximum length of a response body included in error messages.
	 */
	private static final int MAX_LOGGED_BODY_LENGTH = 500;
}
