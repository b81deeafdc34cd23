/* Stand-in for the ad service's load error (see AdView.java); the stand-in never raises one. */
package com.google.android.gms.ads;

public class LoadAdError {
}
