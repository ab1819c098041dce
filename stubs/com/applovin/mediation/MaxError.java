// Stand-in for the AppLovin MAX SDK (an ad service, not served here): why a load or show failed.
package com.applovin.mediation;

/**
 * An empty class in this stub; the SDK's MaxError is an interface offering getCode and getMessage.
 */
public class MaxError {
}
