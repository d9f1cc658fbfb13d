/*
 * Marker type for exit-ad listeners; it declares no callbacks, and the tests pass null.
 */
package com.zeus.sdk.ad.base;

public interface IExitAdListener {
}
