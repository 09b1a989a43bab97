/*
 * An Android Activity subclass that declares no members of its own.
 */
package com.melviria;

import android.app.Activity;

public class RBActivity extends Activity
{
}
