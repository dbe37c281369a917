/*
 * Builds a WebView page around an HTML fragment inserted as is, with device-width scaling, images
 * shrunk to fit and long words wrapped.
 */
package com.albetix.phone.utils;

public class CommonUtil {

    /**
     * Wraps an HTML fragment in a page that fits the WebView's width.
     */
    public static String getHtmlData(String bodyHTML) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
                + "<style>img{max-width:100%;height:auto;}body{margin:0;word-wrap:break-word;}</style>"
                + "</head><body>" + bodyHTML + "</body></html>";
    }
}
