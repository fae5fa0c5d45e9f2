/*
 * Holds four composable lambdas, each created once when the object first loads and then reused, so
 * the screen passes the same instances on every composition instead of allocating new ones.
 */
package com.renmefen.mobile.ui.expenses

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the expenses list screen.
object ExpensesListScreenSlots {
  /**
   * These first two take a LazyItemScope receiver, so they fit as lazy-list item content; the cast
   * gives the returned lambda its Function3 type.
   */
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
    composableLambdaInstance(326936619, false, `ComposableSingletons$ExpensesListScreenKt$1`.INSTANCE)
      as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
    composableLambdaInstance(126151636, false, `ComposableSingletons$ExpensesListScreenKt$2`.INSTANCE)
      as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * These two take no receiver, so they suit plain composable content slots.
   */
  internal val lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-529220622, false, `ComposableSingletons$ExpensesListScreenKt$3`.INSTANCE)
      as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-2026462865, false, `ComposableSingletons$ExpensesListScreenKt$4`.INSTANCE)
      as Function2<Composer, Int, Unit>
}
