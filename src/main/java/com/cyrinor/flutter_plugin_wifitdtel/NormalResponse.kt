/*
 * Carries one integer status; equal statuses make equal objects.
 */
package com.cyrinor.flutter_plugin_wifitdtel

data class NormalResponse(val status: Int)
