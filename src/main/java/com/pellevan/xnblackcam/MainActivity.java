/*
 * Adds nothing to MainBaseActivity; it inherits all of its behaviour.
 */
package com.pellevan.xnblackcam;

public class MainActivity extends MainBaseActivity {
}
