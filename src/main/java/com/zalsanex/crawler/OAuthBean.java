/*
 * Sends OAuth-signed GET requests for Camel exchanges to an external service named by a message
 * header. process first calls requireSession, which reuses a consumer cached under the service
 * name and access token or builds a new one from the loaded properties and the request headers.
 * Either way, the consumer must pass a ping through pingConsumer. The outcome is written to the
 * connected flag header, and on success the HttpResponse becomes the result body. The HttpClient,
 * the cache and the properties are shared by all calls.
 */
package com.zalsanex.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.objectml.util.Misc;
import org.objectml.util.ResourceNotFoundException;

public class OAuthBean implements Processor {
	protected static Logger logger = Logger.getLogger(OAuthBean.class);
	HttpClient httpClient;
	/**
	 * Maps "<service>/<accessToken>" to a consumer whose ping succeeded; an entry is removed when
	 * a later ping fails.
	 */
	HashMap<String, CommonsHttpOAuthConsumer> consumerCache;
	Properties props;
	
	public OAuthBean() throws ResourceNotFoundException, IOException {
		this.consumerCache = new HashMap<String,CommonsHttpOAuthConsumer>();
		httpClient = new DefaultHttpClient();
		
		props=new Properties();
		// Per-service keys are read as com.zalsanex.connect.<service>.baseRequest, .pingRequest,
		// .consumerKey and .consumerSecret.
		try (InputStream is = Misc.getResourceStream("externalCredentials.properties")) {
			props.load(is);
		}
	}
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	public void setConsumerCache(HashMap<String, CommonsHttpOAuthConsumer> cache) {
		// Replacing a non-empty cache drops the consumers already stored in it; the new map is
		// used as given.
		if (!this.consumerCache.isEmpty()) logger.warn("Changing consumer cache but original one wasn't empty !!");
		this.consumerCache = cache;
	}
	
	public void process(Exchange exchange) throws Exception {
	    //Calcular mensaje resultado
		Message in=exchange.getIn();
		Message result;
		// For out-capable patterns the reply goes to the out message, seeded with the in headers
		// so they survive; otherwise the in message is changed in place.
		if (exchange.getPattern().isOutCapable()) {			
			result=exchange.getOut();
			result.setHeaders(in.getHeaders());
		} else result=exchange.getIn();
		
	    //Conectarse
	    CommonsHttpOAuthConsumer consumer = requireSession(exchange);
	    if(consumer==null) result.setHeader("oauth.state.connected", false);
	    else {
			result.setHeader("oauth.state.connected", true);    	
			//Obtener servicio especificado
			String serviceName = in.getHeader("oauth.service.name", String.class);
			String basePath=props.getProperty("com.zalsanex.connect." + serviceName + ".baseRequest");
			String requestPath=in.getHeader("oauth.request.location", String.class);		
			
			// With a base path B and a location L the request URI becomes "B/L"; the response
			// entity is left unread for the route to consume.
			HttpGet request = new HttpGet(basePath + "/" + requestPath);
			consumer.sign(request);
			HttpResponse response = httpClient.execute(request);
			result.setBody(response);
	    }
	}

	public CommonsHttpOAuthConsumer requireSession(Exchange exchange) throws Exception {
		Message in=exchange.getIn();
		//Obtener credenciales
		String serviceName = in.getHeader("oauth.service.name", String.class);
		String accessToken = in.getHeader("oauth.access.token", String.class);
		String accessSecret = in.getHeader("oauth.access.secret", String.class);
		// With service "s" and token "t" the key is "s/t"; the secret is not part of the key.
		String cacheKey=serviceName + "/" + accessToken;
		
		CommonsHttpOAuthConsumer consumer=null;
		String pingRequest=props.getProperty("com.zalsanex.connect." + serviceName + ".pingRequest");
		//Buscar en la cache de sesiones
		if (consumerCache.containsKey(cacheKey)) {
			consumer=consumerCache.get(cacheKey);
			// Cached consumers are pinged again on every call, so a token that stops working is
			// evicted and a new consumer is built below.
			if(!pingConsumer(pingRequest,consumer)) {
				consumerCache.remove(cacheKey);
				consumer=null;
			}
		}
		//Crear una nueva sesion
		if (consumer==null) {
			String consumerKey=props.getProperty("com.zalsanex.connect." + serviceName + ".consumerKey");
			String consumerSecret=props.getProperty("com.zalsanex.connect." + serviceName + ".consumerSecret");
			consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
			consumer.setTokenWithSecret(accessToken, accessSecret);
			
			// A consumer that fails its ping is returned as null and is not cached, so the next
			// call builds and pings a new one.
			if(!pingConsumer(pingRequest,consumer)) consumer=null;
			else consumerCache.put(cacheKey, consumer);
		}
		
		return consumer;
	}
	
	public boolean pingConsumer(String requestURI, CommonsHttpOAuthConsumer consumer) {
	    try {
	        HttpGet request = new HttpGet(requestURI);
	        consumer.sign(request);
	        HttpResponse response = httpClient.execute(request);
	        // Only status 200 counts as success; any other status, or an exception while signing
	        // or executing, gives false.
	        boolean ok=(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK);
	        if(!ok) logger.info("Error pinging on authorization:"+response.getStatusLine().toString());
	        // Reading the entity to the end frees the connection in the client before the result
	        // is returned.
	        response.getEntity().consumeContent();
	        return ok;
	    } catch(Exception e) {
	       logger.info(e);
	       return false;
	    }
	}
}
