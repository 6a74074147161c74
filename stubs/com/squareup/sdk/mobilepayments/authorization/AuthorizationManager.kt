// Stand-in for Square's Mobile Payments SDK sign-in: the host hands in its AuthorizationManager.
package com.squareup.sdk.mobilepayments.authorization

interface AuthorizationManager {
  fun getAuthorizationState(): AuthorizationState
}

class AuthorizationState(val isAuthorized: Boolean)
