// Stand-in for the consent SDK's form error: the app reads nothing of it.
package com.google.android.ump;

public class FormError {
}
