/*
 * Stateless UseCaseResult subtype that carries no data and is told apart only by type.
 */
package com.evdaro.installer.usecase

class UseCaseCancelled : UseCaseResult()
