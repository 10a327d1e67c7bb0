/*
 * Stand-in for the ad library's AdRequest: ads are not served here, so it carries nothing.
 */
package com.google.ads;

public class AdRequest {
}
