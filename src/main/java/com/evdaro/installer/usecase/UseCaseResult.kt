/*
 * Sealed base of the stateless result classes, which lets when checks over them be exhaustive.
 */
package com.evdaro.installer.usecase

sealed class UseCaseResult
