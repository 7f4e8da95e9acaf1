/*
 * Names four onboarding steps; their ordinals follow declaration order, starting with WELCOME.
 */
package com.calnovan.ledgerpro.ui

enum class OnboardingPage { WELCOME, NOTIFICATION, BUDGET, STORAGE }
