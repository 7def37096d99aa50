/*
 * Opens an HTTP connection on a background thread and hands it to FileNet through static fields.
 * Mode 2 sends Basic authentication built from AppController.phoneNumber and password and records
 * the status code. Any other mode copies the headers, sets the method and publishes a
 * ProgressHttpOutputStream as the last data response. A cancel() that lands before that hand-off
 * makes the thread close the connection instead.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestThread extends java.lang.Thread
{
    String url;
    public ProgressHttpOutputStream response;
    /**
     * Stays -1 unless mode 2 reads a status; set to -2 when a SecurityException is raised.
     */
    public int responseCode=-1;
    public boolean cancelled=false;
    Vector headers;
    String method;
    int mode;
    HttpConnection connection;

    public HttpRequestThread(int mode,String url,Vector headers,String method)
    {
		this.mode=mode;
		this.url=url;
		this.headers=headers;
		this.method=method;
    }

    public void cancel()
    {
		cancelled=true;
    }

    public void run()
    {
		try {
	    	if (this.mode==2) {
				//  Auth 
				this.connection=(HttpConnection)Connector.open(url,Connector.READ,true);
				String authString = AppController.phoneNumber + ":" + AppController.password;

				String encodedString = Base64.encode(authString.getBytes());    

				this.connection.setRequestProperty("authorization", "Basic " + encodedString);

				responseCode=connection.getResponseCode();
				if (!this.cancelled) {
				    FileNet.httpConnection=this.connection;
				} else
				    this.connection.close();
	    	} else {
				this.connection=(HttpConnection)Connector.open(this.url,Connector.READ_WRITE,true);
				String value="";
				
				
				// Headers are applied from last to first, and a null or empty value is sent as
				// "0".
				for (int i=headers.size()-1;i>=0;i--) {
				    Header h=(Header)headers.elementAt(i);
				    value=h.getValue();
				    if (value==null || value.length()<1)
			        	value="0";
				    connection.setRequestProperty(h.getName(), value );
				}
				connection.setRequestMethod(method);
				
				response=new ProgressHttpOutputStream(0,connection);
				if (!cancelled) {
					FileNet.setLastDataResponse(response);
				    FileNet.httpConnection=this.connection;
				} else {
				    connection.close();
				    // A cancelled data request still replaces the published response, with a
				    // placeholder built from -1.
				    FileNet.setLastDataResponse(new ProgressHttpOutputStream(-1));
				}
	 		}
		} catch (IOException ex) {
		 	ex.printStackTrace();
		 	// A connection opened before the failure is not handed on, so it is closed here.
		 	try {
		 		if (connection != null) connection.close();
		 	} catch (IOException e) {
		 	}
		} catch (SecurityException ex) {
		 	responseCode=-2;
		}
    }
}
