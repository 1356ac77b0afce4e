/*
 * Orientations an app accepts; the combined value follows the device's current orientation.
 */
package com.tapdaq;

enum OrientationSupport {
    LANDSCAPE, PORTRAIT, LANDSCAPE_AND_PORTRAIT
}
