/*
 * Public fields hold one request's parts; strings start empty, objects null.
 */
package com.evdaro.url.query;

public final class Request2 {
   public String method = "";
   public Headers2 headers;
   public UrlBuilder url;
   public String contentType = "";
   public String body = "";
}
