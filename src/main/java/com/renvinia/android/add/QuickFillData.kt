package com.renvinia.android.add

/**
 * Values entered in the quick-fill form; each app supplies its own subclass.
 */
abstract class QuickFillData
