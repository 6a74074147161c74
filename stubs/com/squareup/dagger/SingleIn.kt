// Stand-in for Square's dagger scopes library: the application scope and its scope annotation.
package com.squareup.dagger

import javax.inject.Scope
import kotlin.reflect.KClass

abstract class AppScope private constructor()

@Scope
annotation class SingleIn(val scope: KClass<*>)
