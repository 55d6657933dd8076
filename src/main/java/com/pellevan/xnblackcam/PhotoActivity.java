/*
 * Reuses PhotoBaseActivity unchanged under its own activity class name.
 */
package com.pellevan.xnblackcam;

public class PhotoActivity extends PhotoBaseActivity {
}
