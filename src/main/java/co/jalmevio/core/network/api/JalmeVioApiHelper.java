/*
 * Process-wide holder of the one Retrofit adapter and service used for API calls. The constructor
 * builds an Apache HTTP client with 30-second connect and read timeouts and a hostname check that
 * records failures, then builds the adapter. getService creates the service proxy on first use.
 * Every request passes through the interceptor, which adds the access token, app version and auth
 * type headers. HTTP work shares a single-thread executor, so calls run one at a time in
 * submission order.
 */
package co.jalmevio.core.network.api;

import co.jalmevio.core.JalmeVioCore;
import co.jalmevio.core.auth.TokenManager;
import co.jalmevio.utils.VersionManager;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.ApacheClient;
import retrofit.client.Client;
import retrofit.converter.GsonConverter;

/**
 *  Singleton used to help making api calls (to jalmevio) using retrofit.
 */
public enum JalmeVioApiHelper {
	INSTANCE;
	private static final int SO_TIMEOUT = 30000;
	private static final int CONNECTION_TIMEOUT = 30000;
	private final static String AUTHORIZATION_HEADER = "Authorization";
	private static final String AUTHORIZATION_TYPE = "X-AUTH-TYPE";
	private static final String TAG = JalmeVioApiHelper.class.getSimpleName();
	
	/**
	 * This is the only worker thread, and getApiExecuter exposes it too, so requester tasks and
	 * Retrofit's HTTP calls queue behind each other.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private RestAdapter jalmevioRestAdapter;
	private JalmeVioApiService api;
	private Client client;
	
	JalmeVioApiHelper() {
		
		jalmevioRestAdapter =  null;
		
        BasicHttpParams params = new BasicHttpParams();
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        // Wraps the default host check so that a mismatch is recorded with JalmeVioCore before the
        // handshake fails.
        sf.setHostnameVerifier(new AbstractVerifier() {
			@Override
			public void verify(String host, String[] cns, String[] subjectAlts)
					throws SSLException {
				String reason = "Hosts:\n";
				for(String c: cns){
					reason += c + "\n";
				}
				try{
					// Passing false selects non-strict subdomain matching, where a wildcard name
					// may cover more than one subdomain level.
					super .verify(host, cns, subjectAlts, false);
				}
				catch(SSLException e){
					Writer sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					String stackTrace = sw.toString(); // stack trace as a string
					
					JalmeVioCore.getInstance().storeReasonForBadNetwork(reason + stackTrace);
					// The exception is rethrown so the connection still fails after the reason has
					// been stored.
					throw e;
				}
			}
		});
        registry.register(new Scheme("https", sf, 443));


        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);


        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient (ccm,params);
        client = new ApacheClient(httpclient);
        
		jalmevioRestAdapter = initRestAdapter();
	}
	
	public void cancellApiCalls() {
	}
	
	private RestAdapter initRestAdapter() {
		// The system property jalmevio.api.endpoint overrides the base URL. Passing null as the
		// callback executor makes Retrofit run callbacks on the HTTP thread itself.
		return new RestAdapter.Builder()
				.setEndpoint(System.getProperty("jalmevio.api.endpoint", "https://api.example/"))
				.setClient(client)
				.setConverter(new GsonConverter(new Gson()))
				.setExecutors(executor, null)
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestInterceptor.RequestFacade request) {
						// If no token is held, a refresh is requested first and the header takes
						// whatever the manager returns afterwards.
						if(TokenManager.INSTANCE.getAccessToken() != null){
							request.addHeader(AUTHORIZATION_HEADER, TokenManager.INSTANCE.getAccessToken());
						}
						else {
							TokenManager.INSTANCE.refreshAccessToken();
							request.addHeader(AUTHORIZATION_HEADER, TokenManager.INSTANCE.getAccessToken());
						}	
						request.addHeader("JalmeVioVersion", VersionManager.INSTANCE.getVersionCode());
						request.addHeader(AUTHORIZATION_TYPE, TokenManager.INSTANCE.getAccessType().accessTypeName);
					}
				})
				.build();
	}
	
	public Client getClient() {
		return client;
	}
	
	public JalmeVioApiService getService() {
		// The proxy is created on the first call and reused after that.
		if (api == null) {
			api = jalmevioRestAdapter.create(JalmeVioApiService.class);				
		}
	    return api;
	  }

	public Executor getApiExecuter() {
		return executor;
	}
}
