/*
 * Empty movies subclass that inherits all of AppPermissionsManager's behaviour.
 */
package com.renvinia.android;

public class AppPermissionsManagerMovies extends AppPermissionsManager
{

}
