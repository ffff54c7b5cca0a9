package com.renvinia.android.entity;

/**
 * Person a collectible is lent to, kept as a look-up item by display name.
 */
public class LoanerBase extends LookUpItem {
}
