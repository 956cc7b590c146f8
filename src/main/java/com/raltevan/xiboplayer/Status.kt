/*
 * Lists the four states the player can be in when it is not showing content.
 */
package com.raltevan.xiboplayer

enum class Status { CONNECTING, OFFLINE, NOT_ACTIVE, WAITING }
