/*
 * Push-message receiver that keeps the library base receiver's behaviour unchanged.
 */
package com.misavik.fashionstory;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {
    
}
