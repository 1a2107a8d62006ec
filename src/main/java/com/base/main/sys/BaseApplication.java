/*
 * Abstract Application base with a static instance field that it never assigns itself.
 */
package com.base.main.sys;

import android.app.Application;

abstract
public class BaseApplication extends Application {
	public static Application instance;
}
