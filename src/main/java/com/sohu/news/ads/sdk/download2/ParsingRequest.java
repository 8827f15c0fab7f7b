/*
 * Turns a network response into a typed result. It decodes the body to text using the charset
 * named in the response headers, or UTF-8 if none is named. It then re-encodes that text to bytes
 * and hands the stream to the configured parser.
 */
package com.sohu.news.ads.sdk.download2;

import com.sohu.adsdk.coreservice.networkservice.SohuADQueryDataRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class ParsingRequest<T> extends SohuADQueryDataRequest<T> {

	protected com.sohu.news.ads.sdk.parser.BaseParser<java.io.InputStream, ?> parser;
	
	public ParsingRequest(String url,
			Response.Listener<T> listener, Response.ErrorListener errorListener, com.sohu.news.ads.sdk.parser.BaseParser<java.io.InputStream, ?> parser) {
		 super(url, listener, errorListener);
		 this.parser = parser;
	}
	@Override
	protected Response< T > parseNetworkResponse( NetworkResponse response )
    {
        String parsed;
        Response<T> result;
        try
        {  
            parsed = new String( response.data, HttpHeaderParser.parseCharset( response.headers, "utf-8" ) );
            // The parsed object is returned with cache metadata taken from the response headers;
            // only an unsupported charset produces an error response.
            result = Response.success( parseBody( parsed, HttpHeaderParser.parseCharset( response.headers, "utf-8" ) ), HttpHeaderParser.parseCacheHeaders( response ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            result = Response.error( new ParseError( e ) );
        }
        return result;
    }    
    protected T parseBody(String response, String charsetName) { 
    	T t = null;
		ByteArrayInputStream stream = null;
		try {
			stream = new ByteArrayInputStream(response.getBytes(charsetName));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	// The result stays null when encoding failed, no parser was given, or the parser returned
    	// null.
    	if(stream != null && parser != null)
    	{
    		Object object =  parser.parse(stream);
    		if(object != null)
    		{
    			// The cast is unchecked at runtime, so the parser must produce the type the
    			// listener expects.
    			t = (T)object;
    		}
    	}
    	return t;
    } 
}
