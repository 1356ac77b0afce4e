/*
 * The two orientations interstitials are fetched, queued and shown for.
 */
package com.tapdaq;

enum Orientation {
    PORTRAIT, LANDSCAPE
}
