// Stand-in for the ads SDK (see README): the targeting a load asks for.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The immutable targeting of one ad request; made with its {@link Builder}. */
public final class AdRequest {
  private final Map<Class<?>, Bundle> networkExtras;
  private final Set<String> keywords;
  private final String contentUrl;
  private final List<String> neighboringContentUrls;
  private final String requestAgent;
  private final String adString;

  private AdRequest(Builder builder) {
    networkExtras = Collections.unmodifiableMap(new LinkedHashMap<>(builder.networkExtras));
    keywords = Collections.unmodifiableSet(new LinkedHashSet<>(builder.keywords));
    contentUrl = builder.contentUrl;
    neighboringContentUrls =
        builder.neighboringContentUrls == null
            ? null
            : Collections.unmodifiableList(new ArrayList<>(builder.neighboringContentUrls));
    requestAgent = builder.requestAgent;
    adString = builder.adString;
  }

  /** The extras bundle added for this adapter class, or null. */
  public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
    return networkExtras.get(adapterClass);
  }

  Set<Class<?>> getNetworkExtrasAdapters() {
    return networkExtras.keySet();
  }

  public Set<String> getKeywords() {
    return keywords;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  public List<String> getNeighboringContentUrls() {
    return neighboringContentUrls;
  }

  public String getRequestAgent() {
    return requestAgent;
  }

  public String getAdString() {
    return adString;
  }

  /** Collects the targeting of an {@link AdRequest}. */
  public static final class Builder {
    private final Map<Class<?>, Bundle> networkExtras = new LinkedHashMap<>();
    private final Set<String> keywords = new LinkedHashSet<>();
    private String contentUrl;
    private List<String> neighboringContentUrls;
    private String requestAgent;
    private String adString;

    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
      this.networkExtras.put(adapterClass, networkExtras);
      return this;
    }

    public Builder addKeyword(String keyword) {
      keywords.add(keyword);
      return this;
    }

    /**
     * The SDK's builder rejects a null, empty or overlong content URL; this stub stores any value.
     */
    public Builder setContentUrl(String contentUrl) {
      this.contentUrl = contentUrl;
      return this;
    }

    public Builder setNeighboringContentUrls(List<String> neighboringContentUrls) {
      this.neighboringContentUrls = neighboringContentUrls;
      return this;
    }

    public Builder setRequestAgent(String requestAgent) {
      this.requestAgent = requestAgent;
      return this;
    }

    public Builder setAdString(String adString) {
      this.adString = adString;
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
