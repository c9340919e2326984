package com.renvator.evv.managers

/**
 * The base of Cloud2.Auth, whose requests (GetNetworkRequest) answer in more than one form.
 */
open class MixedContentFileManager
