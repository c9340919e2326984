package com.renvator.evv.models

/**
 * The "location" of a place's details, {latitude, longitude}: the same value, parser and parcel
 * form as Coordinate.
 */
typealias Location = Coordinate
