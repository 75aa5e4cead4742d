/*
 * Lists the camera lifecycle states, from idle through previewing to stopped or error.
 */
package com.elvano.smartscale.sdk

enum class CameraState { IDLE, OPENING, PREVIEWING, STOPPED, ERROR }
