/*
 * Holds what every API request shares: the HTTP method, the app settings and optional Basic-auth
 * credentials. Subclasses supply the URL, parameters, headers and body, and parse the response
 * body into a ResponseBase. getOutputToFile returns null unless a subclass overrides it.
 */
package com.meldenex.common.api.model.requests;

import android.text.TextUtils;
import android.util.Base64;

import com.meldenex.common.IAppSettings;
import com.meldenex.common.api.model.responses.ResponseBase;

import java.io.File;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.HashMap;

import org.json.JSONException;

public abstract class RequestBase {

  public static final String BLOBS = "blobs";
  private final String method;
  private IAppSettings appSettings;

  private String login;
  private String password;

  public RequestBase(String method, IAppSettings appSettings) {
    this.method = method;
    this.appSettings = appSettings;
  }

  public abstract String getHTTPBody();

  public abstract HashMap<String, String> getHTTPHeaders();

  public abstract HashMap<String, String> getHTTPParams();

  public String getMethod() {
    return method;
  }

  public IAppSettings getAppSettings() {
    return appSettings;
  }

  public File getOutputToFile() {
    return null;
  }

  public abstract String getURL();

  public abstract ResponseBase parseResponse(String body) throws JSONException;

  public void setLoginAndPassword(String login, String password) {
    this.login = login;
    this.password = password;
  }

  /**
   * Returns null unless both login and password are non-empty, so a half-set pair sends no header.
   */
  public String getAuthorizationHeader() {
    if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
      return null;
    } else {
      return createAuthorizationString(login, password);
    }
  }

  /**
   * Joins login:password, splits accented letters with NFD and strips every non-ASCII char, so é
   * becomes e before Base64 encoding. NO_WRAP keeps the encoded value on one header line.
   */
  private String createAuthorizationString(String login, String password) {
    String str = String.format("%s:%s", login, password);
    str = Normalizer.normalize(str, Normalizer.Form.NFD);
    str = str.replaceAll("[^\\p{ASCII}]", "");
    byte[] credentials = str.getBytes(Charset.forName("UTF-8"));
    return String.format("Basic %s", Base64.encodeToString(credentials, Base64.NO_WRAP));
  }

}
