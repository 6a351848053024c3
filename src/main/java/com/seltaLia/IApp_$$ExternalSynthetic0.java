/*
 * Declares an empty public class with no fields or methods.
 */
package com.seltaLia;

public /* synthetic */ class IApp_$$ExternalSynthetic0 {
}
