package com.quadarix.mapssdk;

/**
 * A source of locations shown on the map.
 */
public interface MPLocationSource {
}
