/*
 * Names which WelcomeActivity subclass a caller wants to open.
 */
package com.renvinia.android.freemode

data class WelcomeActivityInput(
  val welcomeActivityClass: Class<out WelcomeActivity>
)
