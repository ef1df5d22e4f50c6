/*
 * Builds a Camel context whose route hands each direct:oauth exchange to an OAuthBean, sends one
 * request-reply exchange built from four command-line arguments, and prints the connected header
 * and, when the reply body is an HttpResponse, its status line and entity text.
 */
package com.zalsanex.crawler;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Starts OAuthBean on direct:oauth and sends it one request: service, token, secret and location.
 */
public class Main {
	/**
	 * The tests reuse this with a bean carrying their own cache and client; the caller owns the
	 * started context and must stop it.
	 */
	static DefaultCamelContext start(OAuthBean bean) throws Exception {
		DefaultCamelContext context = new DefaultCamelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() {
				from("direct:oauth").process(bean);
			}
		});
		context.start();
		return context;
	}

	public static void main(String[] args) throws Exception {
		DefaultCamelContext context = start(new OAuthBean());
		// args must hold service, token, secret and location in that order; fewer than four throws
		// before any request is sent.
		Exchange reply = context.createProducerTemplate().request("direct:oauth", e -> e.getIn().setHeaders(Map.of(
				"oauth.service.name", args[0], "oauth.access.token", args[1], "oauth.access.secret", args[2], "oauth.request.location", args[3])));
		System.out.println("connected: " + reply.getMessage().getHeader("oauth.state.connected"));
		if (reply.getMessage().getBody() instanceof HttpResponse response)
			System.out.println(response.getStatusLine() + "\n" + EntityUtils.toString(response.getEntity()));
		context.stop();
	}
}
