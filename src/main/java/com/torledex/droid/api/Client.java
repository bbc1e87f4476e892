/*
 * Builds, signs and sends HTTP GET and POST requests with the Apache HttpClient, and wraps each
 * reply in a Response that reads its body lazily. The get and post overloads all lead into
 * request. It builds the URL or form body, lets an optional Authenticator first rewrite the URI
 * and then add headers, and executes with the one shared HttpContext. postWithAttachment follows
 * the same steps with a multipart entity. The single StringBuilder sb is reused both for building
 * URLs and by streamToString, so calls on one Client must not overlap. Failures are logged rather
 * than thrown, and the caller gets its Response back with httpResponse null when nothing was
 * received.
 */
package com.torledex.droid.api;

import android.net.Uri;
import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.util.Base64Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Client {
    protected static final String TAG = "API Client";

	/**
	 * Method selectors for request; any other value builds no request, so the returned Response
	 * has a null httpResponse and reports isNotConnected.
	 */
	public static int GET = 1;
    public static int POST = 2;

    /**
     * One context is passed to every execute call made by this Client, while the HttpClient itself
     * is new for each request.
     */
    protected BasicHttpContext httpContext;
    /**
     * Scratch buffer shared by request, postWithAttachment and streamToString; each use first
     * resets it with setLength(0), which discards whatever the previous use left.
     */
    protected StringBuilder sb;

    protected Client() {
        httpContext = new BasicHttpContext();
        sb = new StringBuilder();
    }

    /**
     * Sent as the User-Agent header by request and postWithAttachment.
     */
    protected static String userAgent() {
        return "TorleDex Android";
    }

    //////////////////////////////////////////////////////////////
    // API Methods
    //////////////////////////////////////////////////////////////

    protected Response get(String baseUri, String path, Map<String, String> params, Response response) {
        // The overloads without an authenticator pass null, so request neither rewrites the URI
        // nor adds a signature.
        return request(Client.GET, baseUri, path, params, response, null);
    }

    protected Response post(String baseUri, String path, Map<String, String> params, Response response) {
        return request(Client.POST, baseUri, path, params, response, null);
    }

    protected Response get(String baseUri, String path, Map<String, String> params, Response response, Authenticator authenticator) {
        return request(Client.GET, baseUri, path, params, response, authenticator);
    }

    protected Response post(String baseUri, String path, Map<String, String> params, Response response, Authenticator authenticator) {
        return request(Client.POST, baseUri, path, params, response, authenticator);
    }

    //////////////////////////////////////////////////////////////
    // Request
    //////////////////////////////////////////////////////////////

    protected HttpClient getHttpClient() {
        // A new client is made for each call; subclasses can override this to supply a different
        // HttpClient.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        return httpClient;
    }

    /**
     * Fills in and returns the given response. Its httpResponse stays null when the method is
     * neither GET nor POST, when the URI cannot be parsed, or when execution fails. A null params
     * map is treated like an empty one.
     */
    protected Response request(int method, String baseUri, String path, Map<String, String> params, Response response, Authenticator authenticator) {
        try {
       		// Get an HttpClient.
            HttpClient httpClient = getHttpClient();

            URI uri = null;
            String requestUriWithoutParameters = null;
            HttpUriRequest httpRequest = null;

         	// Set the response to a default value.
            response.httpResponse = null;

            if (method == Client.GET) {
                sb.setLength(0);
                sb.append(baseUri);
                sb.append(path);
                // Captured before any query is appended; it is the only form of the URL that is
                // logged, and it is the base URI handed to the authenticator for signing.
                requestUriWithoutParameters = sb.toString();

            	if (params != null && !params.isEmpty()) {
            		// A path that already carries '?' gets no second one; the parameters follow its
            		// query after an '&'.
            		sb.append(path.contains("?") ? "&" : "?");
                    // Keys and values are URL-encoded and each pair ends in '&', in the map's
                    // iteration order. For example, path "me/home" with {limit=5} gives baseUri +
                    // "me/home?limit=5&", and the trailing '&' is then removed.
                    for (String key : params.keySet()) {
                        sb.append(URLEncoder.encode(key));
                        sb.append("=");
                        sb.append(URLEncoder.encode(params.get(key)));
                        sb.append("&");
					}
					// params is known to be non-empty here, so this always drops the final '&'.
					if (params.size() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
				}
            	// A URISyntaxException from illegal characters in baseUri or path goes to the
            	// outer catch, and the request is never sent.
            	uri = new URI(sb.toString());

            	if (authenticator != null) {
            		// Receives the full URI with its query, the bare URI and the params; OAuth2
            		// appends its access_token here.
            		uri = authenticator.authenticatifyURI(uri, requestUriWithoutParameters, params);
            	}
                httpRequest = new HttpGet(uri);

                // Only the URI without parameters is logged, as the query may carry tokens or secrets.
                if (Globals.debug) Log.i(Client.TAG, "GET " + requestUriWithoutParameters);
            } else if (method == Client.POST) {
                sb.setLength(0);
                sb.append(baseUri);
                sb.append(path);
            	uri = new URI(sb.toString());
                // For POST the parameters travel in the body, so this equals the URI string
                // itself.
                requestUriWithoutParameters = sb.toString();

            	if (authenticator != null) {
            		uri = authenticator.authenticatifyURI(uri, requestUriWithoutParameters, params);
            	}
                HttpPost httpPost = new HttpPost(uri);
                httpRequest = httpPost;

                if (Globals.debug) Log.i(Client.TAG, "POST " + requestUriWithoutParameters);

                // Add a custom identifier to the User-Agent.
                httpPost.addHeader("User-Agent", Client.userAgent());

                // Add application/x-www-form-urlencoded to the Content-Type.
                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

				// Disable the "Expect: 100-continue" handshake.
				httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

                // Add our parameters to the request.
                if (params != null && !params.isEmpty()) {
                    // Form fields are sent as a UTF-8 url-encoded entity; with no params the POST
                    // has no body.
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    for (String key : params.keySet()) {
                        nvps.add(new BasicNameValuePair(key, params.get(key)));
					}
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				}
            }

            // Null only when method matched neither GET nor POST.
            if (httpRequest != null) {
                // Add a custom identifier to the User-Agent.
                httpRequest.addHeader("User-Agent", userAgent());

				// Sign the request if an authenticator is client side (OAuth, Basic Auth, ...).
				if (authenticator != null) {
					// Signing runs after the URI, headers and entity are set. For OAuth, the query
					// or form params passed here become part of the signature base string.
					authenticator.authenticatify(httpRequest, requestUriWithoutParameters, params);
				}

                try {
                    // A NoHttpResponseException is only logged here. Any other IOException reaches
                    // the outer catch; both leave httpResponse null.
                    response.httpResponse = httpClient.execute(httpRequest, httpContext);
                } catch (NoHttpResponseException e) {
                    Log.e(Client.TAG, "No HTTP Response for "+requestUriWithoutParameters);
                }
            }

            if (response.httpResponse != null) {
                if (Globals.debug) Log.i(Client.TAG, "RESPONSE: " + response.httpResponse.getStatusLine() + " for "+requestUriWithoutParameters);
                // Reading the body here caches it in the Response, so callers can still call
                // body() afterwards.
                if (Globals.verboseDebug) Log.i(Client.TAG, "BODY: " + response.body());
            }
        } catch (Exception e) {
        	// Catches every Exception from building, signing or executing, so callers must check
        	// isNotConnected or status instead of expecting an exception.
        	Log.e(TAG, "Failed request for " + baseUri + path, e);
        }

        return response;
    }

    /**
     * Multipart variant of POST. The URI gets no query, the signature is computed without params,
     * and the fields plus the attachment go into a MIMEFileUploadEntity.
     */
    protected Response postWithAttachment(String baseUri, String path, Map<String, String> params, String attachementName, Uri attachementData, Response response, Authenticator authenticator) {
        try {
       		// Get an HttpClient.
            HttpClient httpClient = getHttpClient();
            URI uri;

	        // Set the response to a default value.
            response.httpResponse = null;

   			sb.setLength(0);
            sb.append(baseUri);
            sb.append(path);
        	uri = new URI(sb.toString());

        	if (authenticator != null) {
        		// The signing base passed here is baseUri + path, the same string the URI was
        		// built from.
        		uri = authenticator.authenticatifyURI(uri, baseUri + path, params);
        	}

            // POST DATA with attachment
            if (Globals.debug) Log.i(Client.TAG, "POST WITH ATTACHMENT " + uri.toString());

            HttpPost httpPost = new HttpPost(uri);

			// Add a custom identifier to the User-Agent.
            httpPost.addHeader("User-Agent", Client.userAgent());

			// Disable the "Expect: 100-continue" handshake.
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            // Add our parameters and attachement to the request.
            if (params != null && !params.isEmpty()) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (String key : params.keySet()) {
                    nvps.add(new BasicNameValuePair(key, params.get(key)));
				}
                // The entity is only set when params is non-empty, so with no params neither the
                // fields nor the attachment are sent.
                httpPost.setEntity(new MIMEFileUploadEntity(nvps, attachementName, attachementData));
			}

            if (httpPost != null) {
                // Add a custom identifier to the User-Agent.
                httpPost.addHeader("User-Agent", userAgent());

				// Sign the request if an authenticator is client side (OAuth, Basic Auth, ...).
				if (authenticator != null) {
					// Multipart parts are not signed, so OAuth gets no parameters here.
					authenticator.authenticatify(httpPost, baseUri + path, null);
				}

                // Unlike request, a NoHttpResponseException is not caught separately here; it
                // reaches the outer catch and is logged as a failed request.
                response.httpResponse = httpClient.execute(httpPost, httpContext);
            }

            if (response.httpResponse != null) {
                if (Globals.debug) Log.i(Client.TAG, "RESPONSE: " + response.httpResponse.getStatusLine() + " for "+uri.toString());
                if (Globals.verboseDebug) Log.i(Client.TAG, "BODY: " + response.body());
            }
        } catch (Exception e) {
        	Log.e(TAG, "Failed request for " + baseUri, e);
        }

        return response;
    }

    //////////////////////////////////////////////////////////////
    // Authenticators
    //////////////////////////////////////////////////////////////

    public static class Authenticator {
        /**
         * Default hooks do nothing. request calls authenticatifyURI before the HttpRequest exists,
         * and calls authenticatify just before execution.
         */
        public void authenticatify(HttpRequest httpRequest, String baseUri, Map<String,String> params) {
            // no-op by default
        }

        public URI authenticatifyURI(URI uri, String baseUri, Map<String, String> params) {
            return uri;
        }
    }

    public static class BasicAuth extends Authenticator {
        protected String login;
        protected String password;

        public BasicAuth(String login, String password) {
            this.login = login;
            this.password = password;
        }

        @Override
        public void authenticatify(HttpRequest httpRequest, String baseUri, Map<String,String> params) {
            // Adds the header "Basic " followed by Base64Encoder.encode of "login:password"; for
            // login "ann" and password "pw" the encoded text is "ann:pw". Every call adds a new
            // header.
            httpRequest.addHeader("Authorization", "Basic " + Base64Encoder.encode(login + ":" + password));
        }
    }

    /**
     * OAuth 1.0 signer: it puts an HMAC-SHA1 signed Authorization header on each request and
     * leaves the URI unchanged.
     */
    public static class OAuth extends Authenticator {
        /**
         * Shared by all instances; it supplies the oauth_nonce values.
         */
        private static Random random = new Random();

        protected String consumerToken;
        protected String consumerSecret;
        protected String accessToken;
        protected String accessSecret;

        /**
         * When null, the realm in the header is the request's base URI.
         */
        protected String realm;

        public OAuth(String consumerToken, String consumerSecret, String accessToken, String accessSecret) {
            this.consumerToken = consumerToken;
            this.consumerSecret = consumerSecret;
            this.accessToken = accessToken;
            this.accessSecret = accessSecret;
            realm = null;
        }

        public OAuth(String realm, String consumerToken, String consumerSecret, String accessToken, String accessSecret) {
            this.consumerToken = consumerToken;
            this.consumerSecret = consumerSecret;
            this.accessToken = accessToken;
            this.accessSecret = accessSecret;
            this.realm = realm;
        }

        @Override
        public void authenticatify(HttpRequest httpRequest, String baseUri, Map<String,String> parameters) {
            // The method name comes from the request line, so the signature base string uses the
            // verb actually sent, GET or POST.
            signOAuthRequest(httpRequest, httpRequest.getRequestLine().getMethod(), "Authorization", baseUri, parameters);
        }

        /**
         * Builds the header text and the signature base string side by side. The header carries
         * the realm and the oauth_* values. The base string is
         * METHOD&encoded(baseUri)&encoded(sorted params), and it is signed with
         * consumerSecret&accessSecret. The result is added under headerName.
         */
        public void signOAuthRequest(HttpRequest httpRequest, String method, String headerName, String baseUri, Map<String,String> parameters) {
			Map<String, String> oauthParams = new HashMap<String, String>();

			// The UTF-8 string representing the complete Authorization header
			// that needs to be generated.
			StringBuffer header = new StringBuffer();
			header.append("OAuth ");
			if (realm == null) {
				header.append("realm=\"" + baseUri + "\", ");
			} else {
				header.append("realm=\"" + realm + "\", ");
			}			

			// The number of seconds since January 1, 1970 00:00:00 GMT at the time
			// of the Authorization header construction.
			long seconds = System.currentTimeMillis() / 1000;

			// A random integral value, made non-negative, converted to a string.
			long nonce = Math.abs(random.nextInt());

			// Construction of OAuth base parameters
			oauthParams.put("oauth_consumer_key", consumerToken);
			oauthParams.put("oauth_signature_method", "HMAC-SHA1");
			oauthParams.put("oauth_version", "1.0");
			oauthParams.put("oauth_timestamp", Long.toString(seconds));
			oauthParams.put("oauth_nonce", Long.toString(nonce));
			// A missing or empty access token is still sent, as an empty oauth_token.
			if (accessToken != null && accessToken.length() > 0) {
				oauthParams.put("oauth_token", accessToken);
            } else {
				oauthParams.put("oauth_token", "");
            }

			// Header parameters appear in HashMap order; only the signature base string needs
			// sorted order. Each entry ends in ", ", and oauth_signature is appended last without
			// a trailing separator.
			for(String pkey : oauthParams.keySet()) {
				header.append(pkey + "=\"" + oauthEncode(oauthParams.get(pkey)) + "\", ");
			}

			StringBuffer text = new StringBuffer();
			text.append(method);
			text.append("&");
			text.append(oauthEncode(baseUri.toString()));
			text.append("&");

			// POST Parameters and other oauth_* parameters
			Map<String,String> extendedParams = new HashMap<String, String>();
			// Request parameters are merged first, so an oauth_* name that is also in parameters
			// is overwritten by the generated value.
			if (parameters != null) {
				extendedParams.putAll(parameters);
            }
			extendedParams.putAll(oauthParams);

			// Params need to be alphabetically sorted before signing
			ArrayList<String> orderedKeys = new ArrayList<String>(extendedParams.keySet());
			// Keys are sorted in String.compareTo order before encoding.
			Collections.sort(orderedKeys);

			// Cat the 'key=value' pairs using &
			StringBuffer normalizedParams = new StringBuffer();
			for (String key : orderedKeys) {
				normalizedParams.append(oauthEncode(key));
                normalizedParams.append("=");
                normalizedParams.append(oauthEncode(extendedParams.get(key)));
                normalizedParams.append("&");
			}
			// extendedParams always holds the six oauth_* entries, so there is always a trailing
			// '&' to remove.
			normalizedParams.deleteCharAt(normalizedParams.length() - 1);
			// The joined pairs are encoded again as one string, so '=' becomes %3D and '&' becomes
			// %26 inside the third part of the base string.
			text.append(oauthEncode(normalizedParams.toString()));

            try {
                // Generating signature
                final String HMAC_SHA1 = "HmacSHA1";
                Mac mac = Mac.getInstance(HMAC_SHA1);
                // The key is both secrets, each encoded and joined by '&'. A null access secret
                // gives a key ending in '&'.
                String key = oauthEncode(consumerSecret) + "&" + oauthEncode(accessSecret != null ? accessSecret : "");
                SecretKeySpec secret = new SecretKeySpec(key.getBytes(), HMAC_SHA1);
                mac.init(secret);
                // getBytes() uses the platform default charset for both the key and the text.
                String signature = Base64Encoder.encode(mac.doFinal(text.toString().getBytes()));

                header.append("oauth_signature=\"" + oauthEncode(signature) + "\"");
            } catch (Exception e) {
                // If signing fails, the header is still added, but without an oauth_signature
                // entry.
                Log.e(TAG, "Exception while generating OAuth signature", e);
            }

			httpRequest.addHeader(headerName, header.toString());
        }

		/** Encodes an OAuth parameter as defined in the OAuth 1.0 specification. */
		protected static String oauthEncode(String param) {
            String encoded = null;
			try {
				// UTF-8 is a charset every Java platform must support.
				encoded = URLEncoder.encode(param, "UTF-8");
			} catch (UnsupportedEncodingException e) { }

            // Adjust URLEncoder output: '*' becomes %2A, '+' becomes %20 and %7E becomes '~'.
            StringBuffer buf = new StringBuffer(encoded.length());
            // Example: URLEncoder turns "a b*~" into "a+b*%7E", and this loop turns that into
            // "a%20b%2A~".
            for (int i = 0; i < encoded.length(); i++) {
              char focus = encoded.charAt(i);
              if (focus == '*') {
                buf.append("%2A");
              } else if (focus == '+') {
                buf.append("%20");
              } else if (focus == '%' && (i + 1) < encoded.length()
                         && encoded.charAt(i + 1) == '7' && encoded.charAt(i + 2) == 'E') {
                 buf.append('~');
                 // Skips the "7E" that follows the '%', since the three characters were replaced
                 // by one '~'.
                 i += 2;
              } else {
                 buf.append(focus);
              }
            }
			return buf.toString();
		}
    }

    /**
     * Puts the access token into the URI as access_token instead of adding a header; the consumer
     * values are stored but not used by these methods.
     */
    public static class OAuth2 extends Authenticator {
        protected String consumerToken;
        protected String consumerSecret;
        protected String accessToken;
        protected String accessSecret;

        public OAuth2(String consumerToken, String consumerSecret, String accessToken) {
            this.consumerToken = consumerToken;
            this.consumerSecret = consumerSecret;
            this.accessToken = accessToken;
        }

        @Override
        public void authenticatify(HttpRequest httpRequest, String baseUri, Map<String,String> params) {
            // no-op, the access token is added to the URI instead
        }

        @Override
        public URI authenticatifyURI(URI origin, String baseUri, Map<String, String> params) {
        	URI uri = origin;
    		// With a null or empty token, the URI is returned unchanged.
    		if (accessToken != null && !accessToken.equals("")) {

    			String strUri = uri.toString();
    			try {
                    // Example: ".../me?limit=5" becomes ".../me?limit=5&access_token=<encoded
                    // token>", and ".../me" becomes ".../me?access_token=<encoded token>".
                    if (strUri.indexOf("?") > 0) {
    				uri = new URI(strUri + "&access_token=" + URLEncoder.encode(accessToken));
                    } else {
    				uri = new URI(strUri + "?access_token=" + URLEncoder.encode(accessToken));
                    }
    			} catch (URISyntaxException e) {
                    // On a parse failure the original URI is returned.
                    Log.e(TAG, "Error parsing URI " + strUri, e);
    			}
            }
    		return uri;
        }
    }

    /**
     * OAuth Echo: the signature is for a GET on echoUri, not for the request being sent, and it
     * goes under the configured headerName.
     */
    public static class OAuthEcho extends OAuth {
        protected String consumerToken;
        protected String consumerSecret;
        protected String accessToken;
        protected String accessSecret;

    	protected String headerName;
    	protected String echoUri;

        public OAuthEcho(String realm, String headerName, String echoUri, String consumerToken, String consumerSecret, String accessToken, String accessSecret) {
	        super(realm, consumerToken, consumerSecret, accessToken, accessSecret);
            this.headerName = headerName;
            this.echoUri = echoUri;
        }

        @Override
        public void authenticatify(HttpRequest httpRequest, String baseUri, Map<String,String> parameters) {
            // Ignores the request's own method, URI and parameters; it always signs "GET" against
            // echoUri with no extra params.
            signOAuthRequest(httpRequest, "GET", headerName, echoUri, null);
        }
    }


	//////////////////////////////////////////////////////////////
	// Streams
	//////////////////////////////////////////////////////////////

	/**
	 * @param is The InputStream to read from.
	 * @return A String with the whole InputStream content.
	 */
	public String streamToString(InputStream is) {
		// Create a reader on the inputStream.
  		InputStreamReader inputStreamReader = new InputStreamReader(is);

  		// Reset the StringBuilder.
  		sb.setLength(0);

  		// Create a buffer to read chunks of data.
  		char[] buffer = new char[8192 * 4];

  		// Receive all data from the server, wait until there is no more
  		// data to be received.
  		int n;
  		
  		int totalBytesReceived = 0;

  		try {
			// Reads chunks of up to 32768 chars until read returns -1 at end of stream. An
			// IOException keeps whatever was read before it.
			while ((n = inputStreamReader.read(buffer)) > 0) {
				// Append the buffer to the StringBuilder.
  				sb.append(buffer, 0, n);
  				
  				totalBytesReceived += n;
  			}
		} catch (IOException e) {
			Log.e(TAG, "Error in streamToString", e);
		}

  		// The text lives only in this returned String; the next use of sb overwrites the buffer.
  		return sb.toString();
	}

    //////////////////////////////////////////////////////////////
    // Response
    //////////////////////////////////////////////////////////////

	public class Response {
		/**
		 * Null means no reply was received; request and postWithAttachment clear it before each
		 * attempt.
		 */
		HttpResponse httpResponse = null;
		/**
		 * -1 marks a status that has not been read yet; it stays -1 while httpResponse is null.
		 */
		int status = -1;
		/**
		 * Cached on first read, because the entity's content stream is read through only once.
		 */
		String body = null;

		/**
		 * Reads and caches the entity through the owning Client's streamToString, then calls
		 * consumeContent. It returns null when there is no response or no entity, or when reading
		 * failed before anything was cached.
		 */
		public String body() {
			if (body == null && httpResponse != null && httpResponse.getEntity() != null) {
                HttpEntity entity = httpResponse.getEntity();
				try {
                    body = streamToString(entity.getContent());
                    entity.consumeContent();
				} catch (IllegalStateException e) {
                    Log.e(TAG, "Error streaming response body", e);
				} catch (IOException e) {
                    Log.e(TAG, "Error streaming response body", e);
				}
			}
			return body;
		}

        /**
         * Any parse exception, including one caused by a missing body, yields an empty JSONObject,
         * so an empty reply and a failed one look the same.
         */
        public JSONObject asJSONObject() {
            JSONObject json;
            try {
                json = new JSONObject(body());
            } catch (Exception e) {
                json = new JSONObject();
            }
            return json;
        }

        /**
         * Works like asJSONObject: any exception yields an empty JSONArray.
         */
        public JSONArray asJSONArray() {
            JSONArray json;
            try {
                json = new JSONArray(body());
            } catch (Exception e) {
                json = new JSONArray();
            }
            return json;
        }

		/**
		 * Reads the code once from the status line and caches it.
		 */
		public int status() {
			if (status == -1 && httpResponse != null) {
				status = httpResponse.getStatusLine().getStatusCode();
			}
			return status;
		}

        public boolean isNotConnected() {
            return httpResponse == null;
        }

		/**
		 * With no response the status is -1, so this and every range check below return false.
		 */
		public boolean isSuccessful() {
			return status() >= 200 && status() <= 299;
		}

		public boolean isOk() {
			return status() == 200;
		}

		public boolean isRedirection() {
			return status() >= 300 && status() <= 399;
		}

		public boolean isBadRequest() {
			// Covers the whole 4xx range, so it is also true for 401, 403 and 404.
			return status() >= 400 && status() <= 499;
		}

		public boolean isUnauthorized() {
			return status() == 401;
		}

		public boolean isForbidden() {
			return status() == 403;
		}

		public boolean isNotFound() {
			return status() == 404;
		}

		public boolean isServerError() {
			return status() >= 500 && status() <= 599;
		}
	}
}
