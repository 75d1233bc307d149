// Stand-in for the ads SDK (see README): what answered a load.
package com.google.android.gms.ads;

/** Describes the answer to one ad request. */
public final class ResponseInfo {
  private final String mediationAdapterClassName;

  ResponseInfo(String mediationAdapterClassName) {
    this.mediationAdapterClassName = mediationAdapterClassName;
  }

  /** The adapter class whose extras the loaded request carried, or null if it carried none. */
  public String getMediationAdapterClassName() {
    return mediationAdapterClassName;
  }
}
