/*
 * Declares a class with no fields or methods.
 */
package com.zendaria.dangjian.utils.dialog;

public class LoadingView {
}
