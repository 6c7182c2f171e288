/*
 * Sends commands to a host as HTTP GET or POST requests and returns the response body as text.
 * sendCommand builds the URL from the host, an optional port and the command, and takes the method
 * from the first extra argument. For POST, the remaining extra arguments become form fields.
 * readFromUrl and doPost run the request through one lazily built static client and read the body
 * with convertStreamToString. connect and disconnect keep no state, so setConnectionData is the
 * only call needed before sending, and any failure ends as a null result.
 */
package com.cydero.remot.wifi.generic;

import com.cydero.remot.wifi.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class GenericHttp implements GenericProtocol{

    private String host;
    private int port;

    @Override
    public void setConnectionData(String hostname, int port) {
        // hostname must not be null; surrounding spaces are dropped so they never reach the URL.
        host = hostname.trim();
        this.port = port;
    }

    @Override
    public boolean connect() {
        // No connection is held here; each request gets its connection from the shared client.
        return true;
    }

    @Override
    public String sendCommand(String command, String... extraData){
        String response = null;
        // With no extra data the command is sent as a GET.
        String method = "get";
        if(extraData.length>0)
            method = extraData [0];

        method = method.toLowerCase().trim();

        HashMap<String, String> params = new HashMap<>();
        // Arguments after the method are read as key, value pairs, so their count must be even:
        // {"post","a","1","b","2"} gives a=1 and b=2. A repeated key keeps its last value, and
        // field order is not kept.
        if(extraData.length>1 && method.equals("post")){
            for(int i=1; i<extraData.length; i+=2){
                params.put(extraData[i], extraData[i+1]);
            }
        }

        String url = "http://"+host+"/"+command;

        if(port != 80 && port != 0) {
            url = "http://" + host + ":" + port + "/" + command;
        }

        Debug.d("GenericHttp", "send command, method: " + method);

        // A method other than get or post leaves response null.
        if(method.equals("get")) {
            try {
                 response = readFromUrl(url);
            } catch (Exception e) {
                if(Debug.isOn())e.printStackTrace();
            }
        }
        else
            if(method.equals("post")) {
                try {
                    response = doPost(params, url);
                } catch (Exception e) {
                    if(Debug.isOn())e.printStackTrace();
                }
            }
        return response;

    }


    /**
     * The terminator is ignored and the command is sent as a GET, because no extra data is passed.
     */
    @Override
    public String sendCommandWithResponse(String command, String responseTerminator) {
        return sendCommand(command);
    }


    /**
     * Shared by every instance and created once by getClient; the synchronized getter stops two
     * threads from each building one.
     */
    static DefaultHttpClient client;
    public static synchronized DefaultHttpClient getClient(){

        if(client == null) {
            HttpParams params = new BasicHttpParams();
            // Allows up to 100 pooled connections and waits at most 15 s to connect; the
            // thread-safe manager lets concurrent requests share the client.
            ConnManagerParams.setMaxTotalConnections(params, 100);
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
            client = new DefaultHttpClient(cm, params);
        }

        return client;
    }

    public String readFromUrl(String url) throws Exception {

		HttpGet gm = new HttpGet(url.trim());

        Debug.d("GenericHttp url GET", url);


        // The site root is sent as Referer unless the URL is exactly that root, as with an empty
        // command on the default port.
        String ref = "http://"+host+"/";
        if(!ref.equals(url)){
            gm.addHeader("Referer", ref);
        }

        gm.addHeader("X-Requested-With", "XMLHttpRequest");

        try {
            HttpResponse resp = getClient().execute(gm);

            resp.getAllHeaders();
            String response = convertStreamToString(resp.getEntity().getContent());

            Debug.d("GenericHttp response(GET)", response);

            return response;
        } catch ( Exception e ) {
            Debug.d("GenericHttp exception(GET)", e.getMessage());
            if(Debug.isOn()) e.printStackTrace();
            // Rethrown after logging so that sendCommand turns the failure into a null result.
            throw e;
        }
	}

	/**
	 * Reads line by line and appends "\n" to each line, so "\r\n" endings come back as "\n" and a
	 * last line without an ending gains one. If a read fails, the text read so far is returned,
	 * and the stream is closed in every case.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader read = new BufferedReader(new InputStreamReader(is));
		StringBuilder buff = new StringBuilder();
		String line;
		try {
			while ((line = read.readLine()) != null) {
                buff.append(line + "\n");
			}
		} catch (IOException e) {
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return buff.toString();
	}


	/**
	 * Sends the fields URL-encoded as UTF-8. Unlike readFromUrl, it returns null on failure
	 * instead of throwing.
	 */
	public static String doPost(HashMap<String, String> params, String url) {
        HttpPost httpost = new HttpPost(url);
        List<NameValuePair> nvps = new ArrayList<>();
        Set<Map.Entry<String, String>> entryset = params.entrySet();
        for (Iterator<Map.Entry<String, String>> iterator = entryset.iterator(); iterator
                .hasNext();) {
            Map.Entry<String, String> mapentry = iterator
                    .next();
            String key = mapentry.getKey().toString();
            String value= mapentry.getValue();
            nvps.add(new BasicNameValuePair(key,value));
        }
        String body;

        Debug.d("GenericHttp url POST", url);


        try {
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = getClient().execute(httpost);
            HttpEntity entity = response.getEntity();
            body = convertStreamToString(entity.getContent());
            Debug.d("GenericHttp response (POST)", body);
            return body;
        } catch (Exception e) {
            Debug.d("GenericHttp exception(POST)", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Nothing to release, since no connection is held between requests.
     */
    @Override
    public void disconnect() {
    }
}
