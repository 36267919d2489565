/*
 * Top-level default container ID for Layout, reachable from Java through LayoutKt.
 */
@file:JvmName("LayoutKt")

package com.evdaro.w.installer.model.db

var CONTAINER_DESKTOP: Long = -100
