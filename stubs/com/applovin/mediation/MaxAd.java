// Stand-in for the AppLovin MAX SDK (an ad service, not served here): one ad that was loaded.
package com.applovin.mediation;

/**
 * An empty class in this stub; the SDK's MaxAd is an interface with getters such as getAdUnitId.
 */
public class MaxAd {
}
