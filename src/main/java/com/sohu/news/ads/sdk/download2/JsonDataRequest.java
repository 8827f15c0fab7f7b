/*
 * Volley request that reads the reply body as text and turns it into a result with a supplied
 * BaseParser over a JSONObject. parseNetworkResponse decodes the bytes in the charset named by the
 * response headers, falling back to UTF-8, and wraps the parsed value with cache entries from
 * HttpHeaderParser.parseCacheHeaders.
 */
package com.sohu.news.ads.sdk.download2;

import com.sohu.adsdk.coreservice.networkservice.SohuADQueryDataRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataRequest<T> extends SohuADQueryDataRequest<T> {
    protected com.sohu.news.ads.sdk.parser.BaseParser<JSONObject, ?> parser;

    public JsonDataRequest(String url, Response.Listener<T> listener,
                           Response.ErrorListener errorListener, com.sohu.news.ads.sdk.parser.BaseParser<JSONObject, ?> parser) {
        super(url, listener, errorListener);
        this.parser = parser;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        T data = null;
        Response<T> result = null;
        // Only an unsupported charset becomes a ParseError; malformed JSON gives null data, which
        // is still delivered as a successful response.
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            String responseEncode = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            data = parseJson(jsonString, responseEncode);
            result = Response.success(data,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    protected T parseJson(String jsonString, String encode) {
        T result = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            Object parsed = parser.parse(json);
            if (parsed != null) {
                // This cast is unchecked, so parser output of the wrong type only fails with a
                // ClassCastException where the listener uses it as T.
                result = (T) parsed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
