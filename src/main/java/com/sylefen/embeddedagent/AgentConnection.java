/*
 * Sends JSON over HTTPS and reports the result either as a parsed "data" object or as a success
 * flag. makePostRequest, makePutRequest and makeGetRequest open a connection to the given URL and
 * set the method, with POST also setting JSON content and accept headers. They then pass the
 * connection to makeRequest, which writes the body if there is one, reads the reply on HTTP 200
 * and returns its "data" member. makeRequestWithNoResponse takes a connection the caller has
 * already opened and returns only whether the status was 200. Exceptions and non-200 statuses are
 * logged and turned into null or false.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

abstract class AgentConnection
{
	protected static JSONObject makeRequest( HttpsURLConnection request, JSONObject data )
	{
		try {
			request.setDoInput( true );
			request.setRequestProperty( "User-Agent", "api_version:1.0;");
			
			// With no body, output is turned off and nothing is sent after the headers; otherwise
			// the JSON text is written and flushed before the status is read.
			if( data == null )
			{
				request.setDoOutput( false );
			}
			else
			{
				request.setDoOutput( true );
				OutputStreamWriter writer = new OutputStreamWriter( request.getOutputStream() );
				Log.d("EA", "makeRequest - post data: " + data.toString());
				writer.write( data.toString() );
				writer.flush();
			}

			// getResponseCode sends the request if it has not gone out yet, and waits for the
			// status line.
			int responseCode = request.getResponseCode();
			if( responseCode == HttpsURLConnection.HTTP_OK )
			{
				InputStream responseStream = request.getInputStream();
				String response = AgentStreamHelper.convertStreamToString( responseStream );
				Log.d("EA", "makeRequest - success - data: " + response);
				JSONObject obj = new JSONObject( response );
				// Only the top-level "data" member is returned, so {"data":{"agent_id":"x"}} gives
				// {"agent_id":"x"}; a body without "data" throws JSONException, which becomes null
				// below.
				return obj.getJSONObject( "data" );
			}
			else
			{
				Log.d("EA", "makeRequest - HTTP error: " + responseCode);
				return null;
			}
		}
		catch(Exception e) {
			Log.d("EA", "makeRequest - exception " + e.getMessage());
			return null;
		}
	}
	
	protected static boolean makeRequestWithNoResponse( HttpsURLConnection request, JSONObject data )
	{
		try
		{
			// Input stays on: getResponseCode needs it, though the body is not read.
			request.setDoInput( true );
			request.setRequestProperty( "User-Agent", "api_version:1.0;");
			
			request.setRequestProperty("Content-Type", "application/json");
			
			if( data == null )
			{
				request.setDoOutput( false );
			}
			else
			{
				request.setDoOutput( true );
				OutputStreamWriter writer = new OutputStreamWriter( request.getOutputStream() );
				Log.d( "EA", "makeRequestWithNoResponse - post data: " + data.toString() );
				writer.write( data.toString() );
				writer.flush();
			}

			int responseCode = request.getResponseCode();
			
			// Any other status counts as failure, including other 2xx codes such as 201.
			if( responseCode == HttpsURLConnection.HTTP_OK )
			{
				return true;
			}
			return false;
		}
		catch( Exception e )
		{
			Log.d( "EA", "makeRequestWithNoResponse - exception " + e.getMessage() );
			return false;
		}
	}
	
	protected static JSONObject makePostRequest (String urlString, JSONObject data )
	{
		try {
			// For a plain http URL the cast throws ClassCastException, which the catch turns into
			// null.
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection)(new URL( urlString ).openConnection());
			httpsURLConnection.setRequestMethod( "POST" );
            httpsURLConnection.setRequestProperty( "Content-Type", "application/json") ;
            httpsURLConnection.setRequestProperty("Accept", "application/json");
			return makeRequest( httpsURLConnection, data );
		}
		catch( Exception e ) {
			Log.d("EA", "makePostRequest - exception " + e.getMessage());
			return null;
		}
	}

	protected static JSONObject makePutRequest( String urlString, JSONObject data )
	{
		try
		{
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection)(new URL( urlString ).openConnection());
			httpsURLConnection.setRequestMethod( "PUT" );
			return makeRequest( httpsURLConnection, data );
		}
		catch( Exception e )
		{
			Log.d("EA", "makePutRequest - exception " + e.getMessage());
			return null;
		}
	}
	
	protected static JSONObject makeGetRequest( String urlString )
	{
		try
		{
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection)(new URL( urlString ).openConnection());
			httpsURLConnection.setRequestMethod( "GET" );
			return makeRequest( httpsURLConnection, null );
		}
		catch( Exception e ) {
			Log.d("EA", "makeGetRequest - exception " + e.getMessage());
			return null;
		}
	}
}
