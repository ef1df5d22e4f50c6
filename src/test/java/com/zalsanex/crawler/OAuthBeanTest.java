/*
 * Runs OAuthBean through the direct:oauth route against a local provider on port 8089. Each test
 * gets a fresh bean wired to this instance's consumer cache and to an HTTP client that records
 * every request URI. The tests send exchanges with a fixed token and location, then check the
 * connected header, the response text, the recorded requests and what the cache holds.
 */
package com.zalsanex.crawler;

import static org.junit.Assert.*;

import java.util.*;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.camel.*;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.*;

import provider.OAuthProvider;

public class OAuthBeanTest {
	DefaultCamelContext context;
	HashMap<String, CommonsHttpOAuthConsumer> cache = new HashMap<>();
	List<String> sent = new ArrayList<>();
	/**
	 * content() joins the status code and the provider's body; the provider echoes only the path,
	 * so location people/42?count=5 must reach it as /api/people/42 with the query dropped.
	 */
	static final String OK = "200 path=/api/people/42 token=token1";

	@BeforeClass
	public static void startProvider() throws Exception {
		// The provider accepts only these consumer and token credentials, so a successful call
		// proves the bean signed with them for service demo.
		OAuthProvider.start(8089, "demoKey", "demoSecret", "token1", "secret1");
	}

	@Before
	public void startRoute() throws Exception {
		OAuthBean bean = new OAuthBean();
		bean.setConsumerCache(cache);
		DefaultHttpClient client = new DefaultHttpClient();
		// Each outgoing request line's URI is appended to sent, which refusedSessionIsNotConnected
		// inspects.
		client.addRequestInterceptor((r, c) -> sent.add(r.getRequestLine().getUri()));
		bean.setHttpClient(client);
		context = Main.start(bean);
	}

	Exchange send(ExchangePattern pattern, String service, String secret) {
		// The extra x header lets a test check that unrelated headers are carried through to the
		// reply.
		return context.createProducerTemplate().send("direct:oauth", pattern, e -> e.getIn().setHeaders(new HashMap<>(Map.of("oauth.service.name", service,
				"oauth.access.token", "token1", "oauth.access.secret", secret, "oauth.request.location", "people/42?count=5", "x", "y"))));
	}

	String content(Message m) throws Exception {
		HttpResponse response = m.getBody(HttpResponse.class);
		return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
	}

	@Test
	public void signedGetRepliesWithResponse() throws Exception {
		Message reply = send(ExchangePattern.InOut, "demo", "secret1").getMessage();
		assertEquals(true, reply.getHeader("oauth.state.connected"));
		assertEquals("y", reply.getHeader("x"));
		assertEquals(OK, content(reply));
	}

	@Test
	public void inOnlyResultLandsOnIn() throws Exception {
		// With InOnly there is no separate reply, so the connected header and response must be
		// read from the In message.
		Exchange exchange = send(ExchangePattern.InOnly, "demo", "secret1");
		assertEquals(true, exchange.getIn().getHeader("oauth.state.connected"));
		assertEquals(OK, content(exchange.getIn()));
	}

	@Test
	public void refusedSessionIsNotConnected() {
		assertEquals(false, send(ExchangePattern.InOut, "demo", "wrong").getMessage().getHeader("oauth.state.connected"));
		assertEquals(false, send(ExchangePattern.InOut, "unknown", "secret1").getMessage().getHeader("oauth.state.connected"));
		// Two refusals produced a single recorded request, to /ping, so neither refusal sent a
		// request for the location.
		assertEquals(List.of("/ping"), sent);
		// A refused session must not leave a consumer behind in the cache.
		assertTrue(cache.isEmpty());
	}

	@Test
	public void sessionIsReusedAndRefusedOneReplaced() throws Exception {
		content(send(ExchangePattern.InOut, "demo", "secret1").getMessage());
		// Consumers are cached under service name, a slash, then the token.
		CommonsHttpOAuthConsumer consumer = cache.get("demo/token1");
		content(send(ExchangePattern.InOut, "demo", "secret1").getMessage());
		assertEquals(1, cache.size());
		assertSame(consumer, cache.get("demo/token1"));
		// A consumer signing with the wrong token secret is planted under the same key; the next
		// call must still succeed, and the cache must then hold a different consumer, so a refused
		// cached session is replaced.
		CommonsHttpOAuthConsumer stale = new CommonsHttpOAuthConsumer("demoKey", "demoSecret");
		stale.setTokenWithSecret("token1", "wrong");
		cache.put("demo/token1", stale);
		assertEquals(OK, content(send(ExchangePattern.InOut, "demo", "secret1").getMessage()));
		assertNotSame(stale, cache.get("demo/token1"));
	}
}
