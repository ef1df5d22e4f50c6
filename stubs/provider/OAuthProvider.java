// Stand-in for the OAuth 1.0a protected service that OAuthBean calls: checks each request's
// consumer key, token and HMAC-SHA1 signature, and answers 200 with the path and token, else 401.
package provider;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.client.methods.HttpGet;

public class OAuthProvider {
	public static void start(int port, String key, String secret, String token, String tokenSecret) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			String body = "unauthorized";
			int code = 401;
			try {
				String url = "http://localhost:" + port + ex.getRequestURI();
				HttpParameters params = OAuth.oauthHeaderToParamsMap(ex.getRequestHeaders().getFirst("Authorization"));
				String query = ex.getRequestURI().getRawQuery();
				if (query != null) params.putAll(OAuth.decodeForm(query), true);
				HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
				signer.setConsumerSecret(secret);
				signer.setTokenSecret(tokenSecret);
				// Only the consumer key, token and signature are compared; oauth_timestamp and
				// oauth_nonce are never checked, unlike the replay checks OAuth 1.0a describes for
				// providers.
				if (key.equals(params.getFirst("oauth_consumer_key", true)) && token.equals(params.getFirst("oauth_token", true))
						&& signer.sign(new HttpRequestAdapter(new HttpGet(url)), params).equals(params.getFirst("oauth_signature", true))) {
					body = "path=" + ex.getRequestURI().getPath() + " token=" + token;
					code = 200;
				}
			} catch (Exception e) {
			}
			ex.sendResponseHeaders(code, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		System.out.println("OAuth provider listening on localhost:" + args[0]);
	}
}
